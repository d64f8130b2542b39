// Stand-in for Play services' activity lifecycle holder (not served here): ties an automatically
// managed GoogleApiClient to its activity.
package com.google.android.gms.internal;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;

public final class ActivityHolder {

    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = Preconditions.checkNotNull(activity);
    }
}
