// Stand-in for Google Play services' GoogleApiClient: there is no services app to bind to, so
// connect() always succeeds. onConnected follows on the main thread, as connect() itself returns at
// once; isConnected() is true from connect() until disconnect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static Context lastBuiltContext;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    /** Kept like the real client does; never called, since connecting cannot fail here. */
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /**
     * Stand-in only: the context of the last client built, for location calls made with a null
     * client.
     */
    public static Context getLastBuiltContext() {
        return lastBuiltContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each call posts onConnected again, even while connected, where the real client ignores
     * connect() when it is already connected or connecting.
     */
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls it.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API that the stand-ins offer is always there, so nothing needs recording. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            lastBuiltContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return new GoogleApiClient(this);
        }
    }
}
