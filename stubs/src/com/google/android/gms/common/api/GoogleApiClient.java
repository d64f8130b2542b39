// Stand-in for Play services' GoogleApiClient (not served here): the built client is connected at
// once and tells its ConnectionCallbacks so on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ActivityHolder;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private GoogleApiClient() {
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int reason);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        /** The activity that manages the client, if any. */
        public ActivityHolder activityHolder;
        /** The client id for an automatically managed client. */
        public int clientId;
        /** Told when connecting fails; the stand-in never fails. */
        public OnConnectionFailedListener connectionFailedListener;

        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            Preconditions.checkNotNull(context);
        }

        /** The stand-in's APIs need no options, so they are only checked for presence. */
        public <O> Builder addApi(Api<O> api, O options) {
            Preconditions.checkNotNull(api);
            Preconditions.checkNotNull(options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(Preconditions.checkNotNull(callback));
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient();
            final List<ConnectionCallbacks> toTell = new ArrayList<>(callbacks);
            final ActivityHolder holder = activityHolder;
            // The client connects on its own right after build here, while Play services connects
            // only on connect() or, when auto-managed, as the activity starts.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A client managed by an activity that is already gone is never connected.
                    if (holder != null && holder.activity.isDestroyed()) {
                        return;
                    }
                    for (ConnectionCallbacks callback : toTell) {
                        callback.onConnected(null);
                    }
                }
            });
            return client;
        }
    }
}
