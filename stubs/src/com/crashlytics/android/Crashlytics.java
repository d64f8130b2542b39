// Stand-in for Crashlytics (not served here): a Fabric kit that logs the exceptions it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        // Only logs; nothing is recorded or reported.
        Log.w("CrashlyticsStandIn", "logException", throwable);
    }
}
