// Stand-in for Fabric (not served here): logs the kits it is asked to start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Only logs each kit's name; Fabric starts the kits.
     */
    public static void with(Context context, Kit... kits) {
        Preconditions.checkNotNull(context);
        for (Kit kit : kits) {
            Log.i("FabricStandIn", "Started kit " + kit.getClass().getSimpleName());
        }
    }
}
