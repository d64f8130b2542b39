/*
 * Replaces the app's application class so that every Robolectric test and start has a billing
 * binder registered before the app's own startup runs. After each test it also resets process-wide
 * singletons. onCreate maps the store's bind intent to the public store field and only then calls
 * super.onCreate. afterTest uses reflection to clear the static instance fields of
 * OverlayDatabaseHelper and OverlayRhythmCache, along with the FirebaseAuth user and listener
 * list.
 */
package com.lorlatia.materialcue;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.lorlatia.materialcue.data.OverlayDatabaseHelper;
import com.lorlatia.materialcue.iab.BillingFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.lorlatia.materialcue.rhythm.OverlayRhythmCache;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates this in place of MaterialCueApplication for every test and start: before the
 * app starts it puts the Play Store's billing stand-in where the app binds to it, as a device would
 * have it, and after each test it drops the process-wide state that would outlive the test's
 * application.
 */
public class TestMaterialCueApplication extends MaterialCueApplication implements TestLifecycleApplication {

    /**
     * The Play Store's billing stand-in, as the device's store app serves it: it owns nothing
     * unless a test gives it a purchase.
     */
    public final StandInBillingService store = new StandInBillingService();

    @Override
    public void onCreate() {
        // This must come before super.onCreate so that any bind the app makes during its own
        // startup already resolves to store.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingFactory.BIND_ACTION).setPackage(BillingFactory.STORE_PACKAGE),
                new ComponentName(BillingFactory.STORE_PACKAGE, StandInBillingService.class.getName()), store);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {}

    @Override
    public void prepareTest(Object test) {}

    @Override
    public void afterTest(Method method) {
        try {
            // Each owner's static field named instance is set to null, so nothing created during
            // this test stays reachable through it in the next one. If a field is renamed,
            // getDeclaredField throws, and the catch turns that into a failure.
            for (Class<?> owner : new Class<?>[] {OverlayDatabaseHelper.class, OverlayRhythmCache.class}) {
                Field instance = owner.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // The Firebase Auth stand-in lives for the whole run: sign out and forget listeners.
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // The shared instance is reset in place: currentUser becomes null so the next test
            // starts signed out, and the listeners list is emptied so callbacks registered during
            // this test are not called later.
            Field currentUser = FirebaseAuth.class.getDeclaredField("currentUser");
            currentUser.setAccessible(true);
            currentUser.set(auth, null);
            Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(auth)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails loudly rather than leaving stale state behind
            // for the next test.
            throw new AssertionError(e);
        }
    }
}
