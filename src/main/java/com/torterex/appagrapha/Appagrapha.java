/*
 * Loads the Cordova start page and keeps a reference to the bound AppagraphaService for the
 * activity's lifetime. onCreate loads the page first, then binds with BIND_AUTO_CREATE, which
 * creates the service if it is not yet running. The connection fills appagraphaService some time
 * after onCreate returns and clears it when the service goes away. onDestroy unbinds before the
 * superclass teardown.
 */
package com.torterex.appagrapha;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torterex.appagrapha.plugin.AppagraphaService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;

/**
 * The launcher activity. It loads the Cordova page and binds AppagraphaService; the plugin waits
 * until appagraphaService is set by the connection below.
 */
public class Appagrapha extends CordovaActivity {
    final String TAG = "Appagrapha";

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected, so callers
     * must check it before use.
     */
    public AppagraphaService appagraphaService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            appagraphaService = ((AppagraphaService.AppagraphaServiceBinder) service).getService();
            Log.v(TAG, "Connected to the service");
        }

        public void onServiceDisconnected(ComponentName className) {
            appagraphaService = null;
            Log.v(TAG, "Disconnected from the service");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        // Binding is asynchronous, so appagraphaService is still null when onCreate returns.
        bindService(new Intent(this, AppagraphaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Must pass the same connection object given to bindService, or the unbind does not match
        // the binding.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public CordovaInterface getInterface() {
        return cordovaInterface;
    }
}
