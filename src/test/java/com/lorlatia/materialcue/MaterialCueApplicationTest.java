/*
 * Checks that the app's billing tier starts free and becomes Pro after a purchase broadcast. The
 * tier is read both from the analytics tracker and from the app's billing state, and the main
 * list's first tile must change with it. The remote config's active values are swapped by
 * reflection for the checks and restored in finally. Device drives services and loaders, and each
 * activity restart followed by settle lets the list be rebuilt before it is read.
 */
package com.lorlatia.materialcue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.lorlatia.materialcue.iab.BillingFactory;
import com.lorlatia.materialcue.ui.main.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The billing state at start and on each purchase broadcast, as analytics reports it and
 * as it gates the try-remote fallback offer.
 */
@RunWith(RobolectricTestRunner.class)
public final class MaterialCueApplicationTest {

    private String tierDimension() {
        // Reads the tracker's private parameters map by reflection and returns what is stored
        // under &cd1, which the assertions compare with tier names; it is null until something
        // sets it.
        Map<String, String> parameters = ReflectionHelpers.getField(GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDefaultTracker(), "parameters");
        return parameters.get("&cd1");
    }

    @Test
    public void purchaseBroadcastRecomputesTheTier() {
        // The tracker outlives each test's app: forget what an earlier one reported.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDefaultTracker().set("&cd1", null);
        Device device = new Device();
        // Makes Settings.canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true);
        // A returning user, so the try-remote offer is due.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("last_version", 12).commit();
        // launch returns only after settle, so the tier computed at start has already been
        // reported.
        ActivityController<MainActivity> controller = device.launch(MainActivity.class, device.launcherIntent());
        assertEquals("Free", tierDimension());
        // The app's own billing state must agree with what analytics was told.
        assertEquals(0, device.app.getBillingState().tier);

        // The server turns the invitation off and the paid-user fallback on.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Kept so finally can put the served values back.
        Properties served = ReflectionHelpers.getField(config, "active");
        Properties fallbackOnly = new Properties();
        fallbackOnly.setProperty("display_beta_iab_fallback", "true");
        // Replaces the whole active set with one that holds only the fallback key.
        ReflectionHelpers.setField(config, "active", fallbackOnly);
        try {
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            // A full pause-to-resume cycle sends the activity through its restart path, and settle
            // lets loaders and services finish before the list is read.
            controller.pause().stop().restart().start().resume();
            device.settle();
            // Unpaid: no offer, the first tile is "No overlay" (view type -2).
            assertEquals(-2, list.getAdapter().getItemViewType(0));

            ((TestMaterialCueApplication) device.app).store.addOwnedSku(BillingFactory.SKU_PRO);
            device.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
            // Lets the app's response to the broadcast, including any service it starts, run
            // before the tier is checked.
            device.settle();
            assertEquals("Pro", tierDimension());
            controller.pause().stop().restart().start().resume();
            device.settle();
            // Paid: the try-remote tile (-6) is offered.
            assertEquals(-6, list.getAdapter().getItemViewType(0));
        } finally {
            // Runs even when an assertion fails, so the swapped config does not carry into later
            // tests.
            ReflectionHelpers.setField(config, "active", served);
        }
    }
}
