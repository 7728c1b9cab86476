package com.melnetor.me852c90dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops the stream through the connection error path when the device is left with no network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        // The extra defaults to false, so a change that still leaves a network does nothing. So
        // does any change while not playing.
        if (config.isPlaying && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            config.connectionError();
        }
    }
}
