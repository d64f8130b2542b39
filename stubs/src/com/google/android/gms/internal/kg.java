// Stand-in for Play services' activity lifecycle holder (not served here): ties an automatically
// managed GoogleApiClient to its activity.
package com.google.android.gms.internal;

import android.app.Activity;

public final class kg {

    public final Activity activity;

    public kg(Activity activity) {
        this.activity = com.google.android.gms.common.internal.b.a(activity);
    }
}
