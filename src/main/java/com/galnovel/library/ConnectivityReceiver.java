/*
 * Forwards connectivity broadcasts to one listener. Each broadcast checks the network again
 * through Utality and reports the result.
 */
package com.galnovel.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnovel.pagewerkz.utils.Utality;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares one listener, and a later setter call replaces the
     * earlier one.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    public void setConnectivityReceiverListener(ConnectivityReceiverListener listener) {
        connectivityReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent arg1) {
        if (connectivityReceiverListener != null) {
            // The intent is not read; the state is queried anew on each broadcast.
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {
        return Utality.isNetworkAvailable();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
