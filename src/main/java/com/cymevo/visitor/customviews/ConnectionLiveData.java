package com.cymevo.visitor.customviews;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.lifecycle.LiveData;

import com.cymevo.visitor.ACVisitorAndroidApplication;

/**
 * Follows the network state: while observed, it listens for networks matching the application's
 * network request (Wi-Fi or cellular) and posts a connected model when one becomes available and a
 * disconnected one when it is lost.
 */
public class ConnectionLiveData extends LiveData<ConnectionModel> {

    private final ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            postValue(new ConnectionModel(true));
        }

        @Override
        public void onLost(Network network) {
            postValue(new ConnectionModel(false));
        }
    };

    public ConnectionLiveData(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onActive() {
        super.onActive();
        connectivityManager.registerNetworkCallback(ACVisitorAndroidApplication.getNetworkRequest(), networkCallback);
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
