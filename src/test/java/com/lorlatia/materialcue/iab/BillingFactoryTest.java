/*
 * Drives BillingFactory.create against whatever binder the Robolectric application returns for the
 * store's bind intent, and checks the BillingState that results. create returns an Unknown state
 * at once. The real state arrives through the callback once the main looper runs, and query
 * records it in the delivered field. registerStore swaps the binder between cases, and the two
 * assert helpers spell out what each state must look like.
 */
package com.lorlatia.materialcue.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The tier rules, with the Play Store's billing service played by StandInBillingService.
 */
@RunWith(RobolectricTestRunner.class)
public final class BillingFactoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the callback of each create call. query resets it to null first, so a value left
     * from an earlier call cannot satisfy assertNotNull.
     */
    private BillingState delivered;

    /** Serves the bind intent with the given binder. */
    private void registerStore(IBinder binder) {
        Intent intent = new Intent(BillingFactory.BIND_ACTION).setPackage(BillingFactory.STORE_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(BillingFactory.STORE_PACKAGE, "StandInBillingService"), binder);
    }

    /** Runs the factory, checks it answers Unknown at once, and returns the delivered state. */
    private BillingState query() {
        delivered = null;
        BillingState first = BillingFactory.create(app, state -> delivered = state);
        assertUnknown(first);
        // Idling the main looper runs the queued service connection and anything it posts; without
        // this, delivered would stay null.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(delivered);
        return delivered;
    }

    private static void assertUnknown(BillingState state) {
        // Unknown is tier -1, not verified and not fallback-eligible. Free, by contrast, is tier 0
        // and verified, so the two states cannot be confused.
        assertEquals(-1, state.tier);
        assertEquals("Unknown", state.statusLabel);
        assertFalse(state.verified);
        assertFalse(state.fallbackEligible);
    }

    private static void assertTier(BillingState state, int tier, String label, boolean paid) {
        assertEquals(tier, state.tier);
        assertEquals(label, state.statusLabel);
        assertTrue(state.verified);
        assertEquals(paid, state.fallbackEligible);
    }

    @Test
    public void unreachableStoreIsUnknown() {
        // Nothing serves the bind: Robolectric connects with a null binder.
        registerStore(null);
        assertUnknown(query());
        // A binder without the billing interface.
        registerStore(new Binder());
        assertUnknown(query());
    }

    @Test
    public void refusedBindIsUnknownAtOnce() {
        // With the action declared unbindable, the bind fails. delivered is then checked without
        // idling the looper, so the Unknown state must be delivered synchronously, inside create.
        Shadows.shadowOf(app).declareActionUnbindable(BillingFactory.BIND_ACTION);
        BillingFactory.create(app, state -> delivered = state);
        assertUnknown(delivered);
    }

    @Test
    public void nothingOwnedIsFree() {
        registerStore(new StandInBillingService());
        assertTier(query(), 0, "Free", false);
    }

    @Test
    public void indiePurchaseIsIndie() {
        StandInBillingService store = new StandInBillingService();
        // Indie alone gives tier 1 and is already fallback-eligible, the same as Pro.
        store.addOwnedSku(BillingFactory.SKU_INDIE);
        registerStore(store);
        assertTier(query(), 1, "Indie", true);
    }

    @Test
    public void proPurchaseIsProAndWinsOverIndie() {
        StandInBillingService store = new StandInBillingService();
        store.addOwnedSku(BillingFactory.SKU_PRO);
        registerStore(store);
        assertTier(query(), 2, "Pro", true);
        // The same store object stays registered, so querying again after adding Indie on top of
        // Pro shows that Pro still wins when both SKUs are owned.
        store.addOwnedSku(BillingFactory.SKU_INDIE);
        assertTier(query(), 2, "Pro", true);
    }
}
