/*
 * Runs a sign-in flow of up to three pages hosted in one FrameLayout. The pages are a welcome
 * primer, Google or email/password sign-in, and linking an email and password to the signed-in
 * account. createPage builds each page and wires its buttons. Moving forward follows one step rule
 * in three places (the primer's next button, the link page's skip button and
 * SignInResultListener), where step 3 finishes the activity and any other step slides in the next
 * page. currentPage and currentUser are shared across these paths and kept across recreation and
 * auth-state callbacks. Sign-in and link calls report through SignInResultListener, which also
 * creates a missing email account and routes errors to the input fields.
 */
package com.lorlatia.materialcue.ui.signin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Links;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.ui.common.EaseOutQuartInterpolator;
import com.lorlatia.materialcue.ui.common.UiHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ActivityHolder;
import com.google.android.gms.internal.AuthApi;
import com.google.android.gms.internal.AuthExceptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthCredential;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers itself as the Play Services connection-failure listener and, between onStart and
 * onStop, as the Firebase auth-state listener, so currentUser follows the signed-in account while
 * the activity is visible.
 */
public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, FirebaseAuth.AuthStateListener {

    /**
     * Shared by all three page-slide animations so each transition eases out the same way.
     */
    static final Interpolator interpolator = new EaseOutQuartInterpolator();

    /**
     * Holds the visible page as its only child, except during a slide, when the outgoing page is
     * child 0 and the incoming page is child 1.
     */
    FrameLayout pageHost;

    /**
     * Current page number 0-2, see comments in {@link #createPage(int)}
     */
    int currentPage;

    /**
     * These four views are rebound each time page 1 or 2 is built, so they always point at the
     * newest form page. SignInResultListener writes its errors here. They stay null until one of
     * those pages exists.
     */
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextView emailField;
    TextView passwordField;

    /**
     * Built lazily the first time page 1 is created and reused after that.
     */
    GoogleApiClient googleApiClient;

    /**
     * Written by onAuthStateChanged and by a successful SignInResultListener. Read by the step
     * rule and by page 2, which prefills the email and links to this user.
     */
    FirebaseUser currentUser;


    /**
     * Plain launcher with no extras; the flow always starts on page 0 unless saved state restores
     * another page.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SignInActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        pageHost = (FrameLayout) findViewById(R.id.page_host);

        // On recreation the saved page index is restored under the same key that
        // onSaveInstanceState writes. A fresh launch keeps the default 0.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("com.lorlatia.persistence.arg.CURRENT_PAGE", 0);
        }

        // Only the current page is rebuilt, placed directly with no slide animation.
        View page = createPage(currentPage);
        pageHost.addView(page);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.lorlatia.persistence.arg.CURRENT_PAGE", currentPage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so auth callbacks only reach a started
        // activity.
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the current page as the foreground screen each time the activity resumes, and
        // again after every page change through trackScreen calls in the step logic.
        trackScreen(currentPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.from(this).enterBackground();
    }

    /**
     * Maps a page index to an analytics screen name. The default label sits just before case 2 and
     * falls through into it, so any index other than 0 or 1, including 3, reports as the
     * link-email screen.
     */
    final void trackScreen(int pageNo) {
        String screenName;
        switch (pageNo) {
            case 0:
                screenName = "Try Remote primer";
                break;
            case 1:
                screenName = "Sign in";
                break;
            default:
            case 2:
                screenName = "Sign in: link email";
        }
        Analytics.from(this).enterForeground(screenName);
    }

    /**
     * Pages:
     * <ul>
     * <li> <b>0</b> Welcome primer with an offer to sign in</li>
     * <li> <b>1</b> Authorization main page: Google sign-in or sign in / create an account with email</li>
     * <li> <b>2</b> Link email: link an email and password to the signed-in account. Skip -> exit</li>
     * </ul>
     *
     * @param index 0 to 2, see above
     */
    final View createPage(int index) {
        // Each case inflates its page into pageHost as parent without attaching it; the caller
        // adds the returned view.
        switch (index) {
            case 0: {
                // Get remote config
                FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                // Each remote value is treated as unset when empty, and the primer then falls back
                // to local resources or leaves the layout defaults in place.
                String welcomeCopy = firebaseRemoteConfig.getString("sign_in_welcome_copy", "configns:firebase");
                String heroBgColor = firebaseRemoteConfig.getString("sign_in_hero_bg_color", "configns:firebase");
                String heroImageUrl = firebaseRemoteConfig.getString("sign_in_hero_image_url", "configns:firebase");

                String[] copy;
                if (welcomeCopy.isEmpty()) {
                    // The copy is split on the pipe character, and each piece becomes its own
                    // paragraph view, so for example "Hello|Try it" yields two paragraphs.
                    copy = getString(R.string.trb_welcome_copy).split("\\|");
                } else {
                    copy = welcomeCopy.split("\\|");
                }
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.page_sign_in_initial, pageHost, false);

                LinearLayout textHost = (LinearLayout) view.findViewById(R.id.text_host);
                ImageView hero = (ImageView) view.findViewById(R.id.hero);
                UiHelper.addTextViews(layoutInflater, R.layout.item_welcome_copy_paragraph, textHost, copy);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the remote color must be a valid color string.
                if (!heroBgColor.isEmpty()) {
                    hero.setBackgroundColor(Color.parseColor(heroBgColor));
                }

                if (!heroImageUrl.isEmpty()) {
                    Picasso picasso = Picasso.with(this);
                    // A value made only of whitespace passes the isEmpty check above but trims to
                    // length zero, so it throws here instead of loading.
                    if (heroImageUrl.trim().length() == 0) {
                        throw new IllegalArgumentException("Path must not be empty.");
                    }
                    Uri heroUri = Uri.parse(heroImageUrl);
                    picasso.load(heroUri).into(hero, null);
                }

                // Declining dismisses the primer announcement and closes the flow without signing
                // in.
                view.findViewById(R.id.trb_decline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Preferences.dismissAnnouncement(SignInActivity.this, "try_preview");
                        Analytics.from(SignInActivity.this).sendEvent("Engagement", "Join Preview offer declined");
                        finish();
                    }
                });
                view.findViewById(R.id.trb_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // A second tap while this page slides away finds the next page current
                        // and is dropped.
                        if (currentPage != 0) {
                            return;
                        }
                        // Shared step rule, where 3 means finish. On this page currentPage is 0,
                        // so a signed-in user gets a toast and the activity finishes, while a
                        // signed-out user moves to step 1.
                        final int step;
                        if (currentPage == 0 && currentUser != null) {
                            // Already signed-in
                            Toast.makeText(SignInActivity.this, R.string.sign_in_already_logged_in, Toast.LENGTH_LONG).show();
                            step = 3;
                        } else if (currentPage == 1 && currentUser != null && currentUser.getProviders().contains("password")) {
                            // Account already has an email/password provider, nothing to link
                            step = 3;
                        } else {
                            step = currentPage + 1;
                        }

                        if (step == 3) {
                            finish();
                        } else {
                            // currentPage is updated before the new page is built and before the
                            // animation starts, so the guard above rejects repeated taps during
                            // the slide, and a save during the slide stores the new page.
                            currentPage = step;
                            final int width = pageHost.getWidth();
                            // Child 0 is still the outgoing page because addView below appends the
                            // new page after it.
                            final View oldPage = pageHost.getChildAt(0);
                            final View nextPage = createPage(step);
                            nextPage.setTranslationX(width);
                            pageHost.addView(nextPage);
                            // The animated value drives both pages: the new page sits at val and
                            // the old page at val minus width. With width 1080 at the halfway
                            // value 540, the old page is at -540 and the new one at 540. The slide
                            // lasts 200 ms after a 150 ms delay.
                            ValueAnimator animator = ValueAnimator.ofFloat(width, 0);
                            animator.setInterpolator(interpolator);
                            animator.setDuration(200);
                            animator.setStartDelay(150);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Removing the old page when the slide ends leaves a single
                                    // child, which keeps getChildAt(0) pointing at the current
                                    // page for the next transition.
                                    pageHost.removeView(oldPage);
                                }
                            });
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float val = (float) animation.getAnimatedValue();
                                    oldPage.setTranslationX(val - width);
                                    nextPage.setTranslationX(val);
                                }
                            });
                            animator.start();
                            trackScreen(step);
                        }

                    }
                });

                return view;
            }
            case 1: {
                // The client is created only once, so coming back to page 1 reuses the same client
                // and listeners.
                if (googleApiClient == null) {
                    // Request an ID token for the web client id, plus the email scope
                    GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                    String webClientId = getString(R.string.default_web_client_id);
                    // An ID token for the web client id is requested because onActivityResult
                    // turns that token into a Firebase Google credential.
                    gsoBuilder.idTokenRequested = true;
                    Preconditions.checkNotNull(webClientId);
                    // This fails if the builder already carries a different server client id, and
                    // otherwise sets the web client id.
                    Preconditions.checkArgument(gsoBuilder.serverClientId == null || gsoBuilder.serverClientId.equals(webClientId),
                            "two different server client ids provided");
                    gsoBuilder.serverClientId = webClientId;
                    gsoBuilder.scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
                    GoogleSignInOptions gso = gsoBuilder.build();

                    // Client is managed automatically with this activity, client id 0
                    GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
                    // The holder ties the client to this activity, with connection failures
                    // delivered to this activity's onConnectionFailed.
                    ActivityHolder activityHolder = new ActivityHolder(this);
                    Preconditions.checkArgument(true, "clientId must be non-negative");
                    clientBuilder.clientId = 0;
                    clientBuilder.connectionFailedListener = this;
                    clientBuilder.activityHolder = activityHolder;
                    googleApiClient = clientBuilder
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public final void onConnectionSuspended(int reason) {
                                }

                                @Override
                                public final void onConnected(Bundle connectionHint) {
                                    // Each time the client connects, any earlier Google sign-in is
                                    // signed out, so the sign-in intent starts without a
                                    // remembered account.
                                    Auth.GoogleSignInApi.signOut(googleApiClient);
                                }
                            })
                            .build();
                }

                // Authorization methods here
                View authContainer = getLayoutInflater().inflate(R.layout.page_sign_in_main, pageHost, false);
                // The fields now point at this page's inputs, so later validation and
                // SignInResultListener errors appear here.
                emailLayout = (TextInputLayout) authContainer.findViewById(R.id.auth_email_layout);
                passwordLayout = (TextInputLayout) authContainer.findViewById(R.id.auth_password_layout);
                emailField = (TextView) authContainer.findViewById(R.id.auth_email);
                passwordField = (TextView) authContainer.findViewById(R.id.auth_password);
                // Any edit to a field clears that field's error shown by validation or by a failed
                // sign-in.
                emailField.addTextChangedListener(new ErrorClearingWatcher(emailLayout));
                passwordField.addTextChangedListener(new ErrorClearingWatcher(passwordLayout));

                Button signIn = (Button) authContainer.findViewById(R.id.auth_sign_in);
                signIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        String email = emailField.getText().toString();
                        String password = passwordField.getText().toString();
                        // Both fields are checked before returning, so both empty-field errors can
                        // show at once. The flag covers the password too, despite its name.
                        boolean emailIsValid = true;

                        if (email.isEmpty()) {
                            emailLayout.setError(getString(R.string.sign_in_error_empty_email));
                            emailIsValid = false;
                        }
                        if (password.isEmpty()) {
                            passwordLayout.setError(getString(R.string.sign_in_error_empty_password));
                            emailIsValid = false;
                        }
                        if (!emailIsValid) {
                            Analytics.from(SignInActivity.this).sendEventWithLabel("Engagement", "Sign in error reported", "Empty value(s)");
                            return;
                        }

                        // Sign in with email and password
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        Preconditions.checkNotNull(email);
                        Preconditions.checkNotNull(password);
                        // signUpOnNotFound is true and the entered email and password are kept, so
                        // an ERROR_USER_NOT_FOUND result creates an account with the same values.
                        auth.authApi.signInWithEmailAndPassword(auth.app, email, password, auth.new UserChangedCallback())
                                .addOnCompleteListener(SignInActivity.this, new SignInResultListener(SignInActivity.this, true, email, password));
                    }
                });

                // Google sign-in here
                SignInButton signInButton = (SignInButton) authContainer.findViewById(R.id.gms_sign_in);
                // If the Google button's first child is a TextView, it gets the app's label and a
                // right padding from the gplusSignInCorrection dimension. Any other first child is
                // left untouched.
                View signInText = signInButton.getChildAt(0);
                if (signInText instanceof TextView) {
                    TextView googleSignInBtn = (TextView) signInText;
                    googleSignInBtn.setText(R.string.sign_in_google_btn);
                    googleSignInBtn.setPadding(
                            signInText.getPaddingLeft(),
                            signInText.getPaddingTop(),
                            getResources().getDimensionPixelOffset(R.dimen.gplusSignInCorrection),
                            signInText.getPaddingBottom()
                    );
                }
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The result comes back to onActivityResult under the same request code 3.
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        // Request code 3: Google sign-in, handled in onActivityResult
                        startActivityForResult(signInIntent, 3);
                    }
                });

                // The clickable part of the terms copy opens the terms link in a viewer and logs
                // an analytics event first.
                UiHelper.setClickableText((TextView) authContainer.findViewById(R.id.sign_in_tos_copy), new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Analytics.from(SignInActivity.this).sendEvent("Seeking help", "Opened Terms of Service / Privacy Policy");
                        startActivity(new Intent(Intent.ACTION_VIEW, Links.termsUri));
                    }
                });

                return authContainer;
            }
            case 2: {
                View authContainer = getLayoutInflater().inflate(R.layout.page_sign_in_add_email, pageHost, false);
                emailLayout = (TextInputLayout) authContainer.findViewById(R.id.auth_email_layout);
                passwordLayout = (TextInputLayout) authContainer.findViewById(R.id.auth_password_layout);
                emailField = (TextView) authContainer.findViewById(R.id.auth_email);
                passwordField = (TextView) authContainer.findViewById(R.id.auth_password);

                // The email field is prefilled from the signed-in user when one is known.
                if (currentUser != null) {
                    emailField.setText(currentUser.getEmail());
                }

                emailField.addTextChangedListener(new ErrorClearingWatcher(emailLayout));
                passwordField.addTextChangedListener(new ErrorClearingWatcher(passwordLayout));

                View linkEmailButton = authContainer.findViewById(R.id.auth_email_link);
                linkEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        String email = emailField.getText().toString();
                        String password = passwordField.getText().toString();
                        // Same empty-field validation as the sign-in page: both errors can show at
                        // once, and one analytics event is sent.
                        boolean emailIsValid = true;

                        if (email.isEmpty()) {
                            emailLayout.setError(getString(R.string.sign_in_error_empty_email));
                            emailIsValid = false;
                        }
                        if (password.isEmpty()) {
                            passwordLayout.setError(getString(R.string.sign_in_error_empty_password));
                            emailIsValid = false;
                        }
                        if (!emailIsValid) {
                            Analytics.from(SignInActivity.this).sendEventWithLabel("Engagement", "Sign in error reported", "Empty value(s)");
                            return;
                        }

                        // Link an email/password credential to the current user
                        Preconditions.checkNotNull(email);
                        Preconditions.checkNotNull(password);
                        // The credential is built here as an EmailAuthCredential, so the type
                        // check below takes the LinkEmailRequest branch.
                        AuthCredential authCredential = new EmailAuthCredential(email, password);
                        FirebaseUser user = currentUser;
                        Preconditions.checkNotNull(authCredential);
                        // The page expects a signed-in user, because currentUser's getApp is
                        // called here before the null checks that follow.
                        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(user.getApp());
                        Preconditions.checkNotNull(authCredential);
                        Preconditions.checkNotNull(user);
                        AuthApi authApi = firebaseAuth.authApi;
                        FirebaseApp app = firebaseAuth.app;
                        FirebaseAuth.UserChangedCallback callback = firebaseAuth.new UserChangedCallback();
                        Preconditions.checkNotNull(app);
                        Preconditions.checkNotNull(authCredential);
                        Preconditions.checkNotNull(user);
                        Preconditions.checkNotNull(callback);
                        Task linkTask;
                        if (EmailAuthCredential.class.isAssignableFrom(authCredential.getClass())) {
                            EmailAuthCredential emailCredential = (EmailAuthCredential) authCredential;
                            linkTask = authApi.execute(1, authApi.validate(new AuthApi.LinkEmailRequest(emailCredential).setApp(app).setUser(user).setCallback(callback)));
                        } else {
                            Preconditions.checkNotNull(app);
                            Preconditions.checkNotNull(authCredential);
                            Preconditions.checkNotNull(user);
                            Preconditions.checkNotNull(callback);
                            // For other credential types, a provider already on the user gives a
                            // task that has already failed with status 17015 instead of a request.
                            List<String> providers = user.getProviders();
                            // Fail right away if this provider is already linked
                            linkTask = providers != null && providers.contains(authCredential.getProvider())
                                    ? Tasks.forException(AuthExceptions.fromStatus(new Status(17015)))
                                    : authApi.execute(1, authApi.validate(new AuthApi.LinkCredentialRequest(authCredential).setApp(app).setUser(user).setCallback(callback)));
                        }
                        // signUpOnNotFound is false, so a link error never triggers account
                        // creation. On success the step rule runs with currentPage 2 and finishes
                        // the activity.
                        linkTask.addOnCompleteListener(SignInActivity.this, new SignInResultListener(SignInActivity.this, false, null, null));
                    }
                });

                View skipLinkingEmailButton = authContainer.findViewById(R.id.auth_email_skip);
                // Skipping only logs an event and then applies the shared step rule.
                skipLinkingEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Analytics.from(SignInActivity.this).sendEvent("Engagement", "Link email skipped");

                        final int step;
                        // With currentPage at 2, neither of the first two branches applies, so
                        // step becomes 3 and the activity finishes.
                        if (currentPage == 0 && currentUser != null) {
                            // Already signed-in
                            Toast.makeText(SignInActivity.this, R.string.sign_in_already_logged_in, Toast.LENGTH_LONG).show();
                            step = 3;
                        } else if (currentPage == 1 && currentUser != null && currentUser.getProviders().contains("password")) {
                            // Account already has an email/password provider, nothing to link
                            step = 3;
                        } else {
                            step = currentPage + 1;
                        }

                        if (step == 3) {
                            finish();
                        } else {
                            currentPage = step;
                            final int width = pageHost.getWidth();
                            final View oldPage = pageHost.getChildAt(0);
                            final View nextPage = createPage(step);
                            nextPage.setTranslationX(width);
                            pageHost.addView(nextPage);
                            ValueAnimator animator = ValueAnimator.ofFloat(width, 0);
                            animator.setInterpolator(interpolator);
                            animator.setDuration(200);
                            animator.setStartDelay(150);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    pageHost.removeView(oldPage);
                                }
                            });
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float val = (float) animation.getAnimatedValue();
                                    oldPage.setTranslationX(val - width);
                                    nextPage.setTranslationX(val);
                                }
                            });
                            animator.start();
                            trackScreen(step);
                        }
                    }
                });

                return authContainer;
            }
        }
        // An index outside 0 to 2 gives null and no page.
        return null;
    }

    /**
     * Track Firebase authentication state
     *
     * @param firebaseAuth Firebase Auth object, keeps latest auth state
     */
    @Override
    public final void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // Runs on registration and on each auth change. A signed-in user dismisses the primer
        // announcement and the remote-instructions announcement, the latter with argument 0.
        currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            // Signed in!
            Preferences.dismissAnnouncement(this, "try_preview");
            Preferences.dismissAnnouncementFor(this, "remote_instructions", 0);
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        String error = connectionResult.toString();
        // An unresolved Play Services connection error is shown briefly, sent as a Heartbeat
        // analytics event and logged to Crashlytics with the same text.
        Toast.makeText(this, "Error connecting to Play Services: " + error, Toast.LENGTH_SHORT).show();
        Analytics.from(this).sendEventWithLabel("Heartbeat", "Google Play Services error", error);
        Crashlytics.logException(new Exception(error));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 3, the Google sign-in intent, is handled; other results go to the
        // superclass only.
        if (requestCode == 3) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.getStatus().isSuccess()) {
                // Signed in with Google successfully
                final String token = result.getSignInAccount().getIdToken();

                // Authenticate with firebase
                GoogleAuthCredential credential = new GoogleAuthCredential(token);
                FirebaseAuth auth = FirebaseAuth.getInstance();
                Preconditions.checkNotNull(credential);
                Task signInTask;
                // An email/password credential would use the email sign-in call. Any other
                // credential is sent as a SignInRequest with a fresh user-changed callback.
                if (EmailAuthCredential.class.isAssignableFrom(credential.getClass())) {
                    EmailAuthCredential emailCredential = (EmailAuthCredential) (Object) credential;
                    signInTask = auth.authApi.signInWithEmailAndPassword(auth.app, emailCredential.email, emailCredential.password, auth.new UserChangedCallback());
                } else {
                    AuthApi authApi = auth.authApi;
                    FirebaseApp app = auth.app;
                    FirebaseAuth.UserChangedCallback callback = auth.new UserChangedCallback();
                    signInTask = authApi.execute(1, authApi.validate(new AuthApi.SignInRequest(credential).setApp(app).setCallback(callback)));
                }
                // On success the listener applies the step rule from page 1: it finishes if the
                // user already has a password provider and moves to page 2 otherwise.
                signInTask.addOnCompleteListener(this, new SignInResultListener(this, true, null, null));
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // Sign in failed for a reason other than the user cancelling it
                String error = result.getStatus().toString();
                Toast.makeText(this, "Play Services error: " + error, Toast.LENGTH_SHORT).show();
                Analytics.from(this).sendEventWithLabel("Heartbeat", "Google Play Services error", error);
                Crashlytics.logException(new Exception(error));
            }
        }
    }

    /**
     * Removes error indication from text input layout when user modifies the input
     */
    private static final class ErrorClearingWatcher implements TextWatcher {

        private TextInputLayout inputLayout;

        public ErrorClearingWatcher(TextInputLayout textInputLayout) {
            inputLayout = textInputLayout;
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // not interested
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // The error is cleared on every text change, including programmatic ones such as the
            // email prefill on page 2.
            inputLayout.setError(null);
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // not interested
        }
    }

    /**
     * Processes the result of signing in, creating an account or linking an email to it
     */
    static final class SignInResultListener implements OnCompleteListener<AuthResult> {

        /**
         * A weak reference keeps a pending auth task from holding the activity. If the activity
         * has been collected, the result is logged and dropped.
         */
        private WeakReference<SignInActivity> activityRef;

        /**
         * When true, an ERROR_USER_NOT_FOUND failure leads to account creation from email and
         * password instead of showing an error.
         */
        private final boolean signUpOnNotFound;

        /**
         * These are needed only for that account-creation retry; callers that pass false give null
         * here.
         */
        private final String email;
        private final String password;

        SignInResultListener(SignInActivity activity, boolean signUpOnNotFound, String email, String password) {
            this.signUpOnNotFound = signUpOnNotFound;
            this.email = email;
            this.password = password;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void onComplete(Task<AuthResult> task) {
            final SignInActivity activity = activityRef.get();
            if (activity == null) {
                Log.w("SignInActivity", "Activity died before receiving Firebase auth result");
                return;
            }

            if (task.isSuccessful()) {
                // Signed in
                AuthResult authResult = task.getResult();
                // currentUser is taken from the result directly, so the step rule below does not
                // depend on the auth-state callback having run first.
                activity.currentUser = authResult.getUser();

                final int step;
                // Same step rule as the page buttons. From page 1, a user with a password provider
                // finishes and any other user moves to page 2. From page 2, the step is 3 and the
                // activity finishes.
                if (activity.currentPage == 0 && activity.currentUser != null) {
                    // Already signed-in
                    Toast.makeText(activity, R.string.sign_in_already_logged_in, Toast.LENGTH_LONG).show();
                    step = 3;
                } else if (activity.currentPage == 1 && activity.currentUser != null && activity.currentUser.getProviders().contains("password")) {
                    // Account already has an email/password provider, nothing to link
                    step = 3;
                } else {
                    step = activity.currentPage + 1;
                }

                if (step == 3) {
                    activity.finish();
                } else {
                    activity.currentPage = step;
                    final int width = activity.pageHost.getWidth();
                    final View oldPage = activity.pageHost.getChildAt(0);
                    final View nextPage = activity.createPage(step);
                    nextPage.setTranslationX(width);
                    activity.pageHost.addView(nextPage);
                    ValueAnimator animator = ValueAnimator.ofFloat(width, 0);
                    animator.setInterpolator(interpolator);
                    animator.setDuration(200);
                    animator.setStartDelay(150);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activity.pageHost.removeView(oldPage);
                        }
                    });
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float val = (float) animation.getAnimatedValue();
                            oldPage.setTranslationX(val - width);
                            nextPage.setTranslationX(val);
                        }
                    });
                    animator.start();
                    activity.trackScreen(step);
                }
            } else {
                Exception exception = task.getException();
                // A failure that is not a FirebaseAuthException is only logged, and the form shows
                // nothing.
                if (!(exception instanceof FirebaseAuthException)) {
                    // e.g. network errors are not auth exceptions
                    Log.w("SignInActivity", "Firebase auth task failed", exception);
                    return;
                }
                FirebaseAuthException e = (FirebaseAuthException) exception;
                // Account creation reports to a new listener with signUpOnNotFound false, so a
                // second not-found error is shown instead of retrying again.
                if (signUpOnNotFound && "ERROR_USER_NOT_FOUND".equals(e.getErrorCode())) {
                    // User with given email doesn't exist, so create it here. Silently.
                    Log.d("SignInActivity", "User with given email not found, trying to sign up");
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    String email = this.email;
                    String password = this.password;
                    Preconditions.checkNotNull(email);
                    Preconditions.checkNotNull(password);
                    AuthApi authApi = auth.authApi;
                    FirebaseApp app = auth.app;
                    FirebaseAuth.UserChangedCallback callback = auth.new UserChangedCallback();
                    authApi.execute(1, authApi.validate(new AuthApi.CreateAccountRequest(email, password).setApp(app).setCallback(callback)))
                            .addOnCompleteListener(activity, new SignInResultListener(activity, false, null, null));
                } else if (e instanceof FirebaseAuthWeakPasswordException || e.getErrorCode().contains("PASSWORD")) {
                    // Password problem
                    if (activity.passwordLayout != null) {
                        // Weak-password exceptions and error codes containing PASSWORD go to the
                        // password field. They are skipped when no form page has been built yet.
                        activity.passwordLayout.setError(e.getMessage());
                        Analytics.from(activity).sendEventWithLabel("Engagement", "Sign in error reported", "Password: " + e.getMessage());
                    }
                } else {
                    // Any other error is shown on the email field
                    if (activity.emailLayout != null) {
                        // Every other auth error is shown on the email field and reported with an
                        // Email prefix.
                        activity.emailLayout.setError(e.getMessage());
                        Analytics.from(activity).sendEventWithLabel("Engagement", "Sign in error reported", "Email: " + e.getMessage());
                    }
                }
            }
        }
    }
}
