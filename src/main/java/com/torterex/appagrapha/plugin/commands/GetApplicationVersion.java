/*
 * Looks up the app's own package through the service's application and returns its versionName
 * string to the caller, replying on the calling thread rather than a worker.
 */
package com.torterex.appagrapha.plugin.commands;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class GetApplicationVersion extends CommandExecutor {
    @Override
    public boolean execute(CordovaInterface cordova, AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        try {
            // Flag 0 asks for basic package info only, and the package name is the running app's
            // own.
            PackageInfo pInfo = service.getApplication().getPackageManager().getPackageInfo(service.getApplication().getPackageName(), 0);
            String version = pInfo.versionName;
            callbackContext.success(version);
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.error("Could not resolve application name!");
        }

        // Returns true even when the lookup failed, since the error callback has already been
        // sent.
        return true;
    }
}
