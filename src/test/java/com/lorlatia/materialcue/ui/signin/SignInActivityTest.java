/*
 * Drives SignInActivity the way a user would and checks its pages, field errors, toasts and the
 * FirebaseAuth user. openFromTryRemoteTile makes a new Device and reaches the activity through the
 * main screen's first tile. Every test therefore calls it before click, signIn or googleSignIn,
 * which all use the device and activity it sets. knownAccount runs before the flow is opened: it
 * creates an account, then clears the singleton's currentUser field. The test itself answers
 * Google sign-in by handing back an activity result.
 */
package com.lorlatia.materialcue.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.main.MainActivity;
import com.google.android.gms.internal.AuthApi;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in from the try-remote tile, by email (creating the account) or by Google, then
 * link an email to the account.
 */
@RunWith(RobolectricTestRunner.class)
public final class SignInActivityTest {

    private Device device;
    /**
     * Replaced on each launch; the helpers always act on the newest SignInActivity.
     */
    private SignInActivity activity;

    /** Opens the sign-in flow as a user does: the try-remote tile on the main screen. */
    private void openFromTryRemoteTile() {
        // The preference below must be written after this Device exists and before MainActivity is
        // launched.
        device = new Device();
        ShadowSettings.setCanDrawOverlays(true);
        // A returning user: the first start's ten-minute hold on the offer is over.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("last_version", 12).commit();
        MainActivity main = device.launch(MainActivity.class, device.launcherIntent()).get();
        RecyclerView list = main.findViewById(R.id.recycler);
        // The try-remote tile is expected to be the recycler's first child; its action button
        // starts SignInActivity, and that intent is read back and launched here.
        list.getChildAt(0).findViewById(R.id.action_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = device.launch(SignInActivity.class, started).get();
    }

    private void click(int id) {
        // The last child of pageHost is the most recently added page, so during a page change the
        // incoming page is the one clicked.
        View page = activity.pageHost.getChildAt(activity.pageHost.getChildCount() - 1);
        page.findViewById(id).performClick();
        device.settle();
        // 400 ms of main-looper time lets page slides and delayed callbacks finish, and the device
        // is settled once more for any work they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        device.settle();
    }

    private void signIn(String email, String password) {
        activity.emailField.setText(email);
        activity.passwordField.setText(password);
        // Failures show as errors on emailLayout or passwordLayout; nothing is thrown to the test.
        click(R.id.auth_sign_in);
    }

    @Test
    public void emailSignInCreatesTheAccount() {
        openFromTryRemoteTile();
        LinearLayout copy = activity.findViewById(R.id.text_host);
        assertEquals(3, copy.getChildCount());
        assertTrue(((TextView) copy.getChildAt(0)).getText().toString().startsWith("Remote sessions"));

        // Next moves from page 0 to page 1 and the welcome page is removed, leaving one page in
        // pageHost.
        click(R.id.trb_next);
        assertEquals(1, activity.currentPage);
        assertEquals(1, activity.pageHost.getChildCount());
        signIn("new-user@example.com", "secret1");
        // The new account has the password provider: nothing to link, the flow closes.
        assertTrue(activity.isFinishing());
        assertEquals("new-user@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().contains("password"));

        // Opened again while signed in: "next" on the welcome page closes it.
        activity = device.launch(SignInActivity.class, new Intent(device.app, SignInActivity.class)).get();
        click(R.id.trb_next);
        assertTrue(activity.isFinishing());
        assertEquals(device.app.getString(R.string.sign_in_already_logged_in), ShadowToast.getTextOfLatestToast());
    }

    /** An account made earlier on another device; nobody is signed in here. */
    private static void knownAccount() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Creates the account straight through authApi, without going through the sign-in screen.
        auth.authApi.execute(1, auth.authApi.validate(new AuthApi.CreateAccountRequest("known@example.com", "secret1")
                .setApp(auth.app).setCallback(auth.new UserChangedCallback())));
        // The main looper is idled first so any callback posted by the creation has already run;
        // clearing the field before that could leave the user signed in again afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the field by reflection, so the backend still knows the account but nobody is
        // signed in.
        ReflectionHelpers.setField(auth, "currentUser", null);
    }

    @Test
    public void passwordErrorsShowOnThePasswordField() {
        knownAccount();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        openFromTryRemoteTile();
        click(R.id.trb_next);
        // The email is known, so the wrong password is reported on the password field and the
        // email field stays clear.
        signIn("known@example.com", "wrong-one");
        assertEquals("The password is wrong.", activity.passwordLayout.getError());
        assertNull(activity.emailLayout.getError());
        // Unknown email with a short password: the sign-up retry fails on the password.
        signIn("weak@example.com", "123");
        assertEquals("The password must have at least 6 characters.", activity.passwordLayout.getError());
        // A failed sign-up leaves nobody signed in and keeps the flow open for another try.
        assertNull(auth.getCurrentUser());
        assertFalse(activity.isFinishing());
    }

    /** Taps the Google button; the test, as Play services, answers with the given result. */
    private void googleSignIn(int resultCode, Intent result) {
        click(R.id.gms_sign_in);
        // The Google button must start an activity for result with the GOOGLE_SIGN_IN action; the
        // assertion fails here otherwise.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        // Hands the result code and data to the activity as if the Google screen had closed with
        // them.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Intent account(String idToken) {
        // Result data of a successful Google sign-in, carrying only the ID token extra.
        return new Intent().putExtra("com.google.android.gms.auth.extra.ID_TOKEN", idToken);
    }

    @Test
    public void googleSignInThenLinkEmail() {
        knownAccount();
        openFromTryRemoteTile();
        click(R.id.trb_next);
        // A successful Google result signs in with google.com as the first provider and moves to
        // page 2, where an email can be linked.
        googleSignIn(Activity.RESULT_OK, account("google-token-link"));
        assertEquals(2, activity.currentPage);
        assertEquals("google.com", FirebaseAuth.getInstance().getCurrentUser().getProviders().get(0));

        // An email that belongs to another account: the error shows on the email field.
        activity.emailField.setText("known@example.com");
        activity.passwordField.setText("secret1");
        click(R.id.auth_email_link);
        assertEquals("This email address already belongs to another account.", activity.emailLayout.getError());
        assertEquals(2, activity.currentPage);

        // Keeps the password typed above; with a free email the link succeeds and the flow closes.
        activity.emailField.setText("linked@example.com");
        click(R.id.auth_email_link);
        assertTrue(activity.isFinishing());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getProviders().contains("password"));
    }

    @Test
    public void cancelStaysAndSkipCloses() {
        openFromTryRemoteTile();
        // A second tap on "next" while the welcome page slides away changes nothing.
        View next = activity.findViewById(R.id.trb_next);
        next.performClick();
        next.performClick();
        device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, activity.currentPage);
        assertEquals(1, activity.pageHost.getChildCount());
        // The user backs out of Google's screen: nothing happens.
        googleSignIn(Activity.RESULT_CANCELED, null);
        assertEquals(1, activity.currentPage);
        assertNull(ShadowToast.getLatestToast());
        googleSignIn(Activity.RESULT_OK, account("google-token-skip"));
        assertEquals(2, activity.currentPage);
        // Skipping the link step closes the flow without linking an email.
        click(R.id.auth_email_skip);
        assertTrue(activity.isFinishing());
    }
}
