package com.torterex.appagrapha.plugin.commands;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * Base for each plugin command. Each subclass shown first sends NO_RESULT with keepCallback so the
 * JavaScript callback stays open for a later success or error. Most return true even while work is
 * still queued or after it failed.
 */
public abstract class CommandExecutor {
    final String TAG = "PluginCommand";

    /**
     * CommandExecutor runs the given command Not necessary to do this in a separate thread, although
     * it is allowed.
     * @param cordova CordovaInterface which allows us to do things involved with the Cordova activity
     * like running in a thread pool.
     * @param action The action (name) of the given command that the calling component ahem, commanded.
     * @param args The arguments to pass to the command
     * @param callbackContext The context to run calls back against. Most related to Cordova Javascript
     * land.
     * @return boolean True if the action was found & executed, false if not found.
     */
    public abstract boolean execute(CordovaInterface cordova, AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext);
}
