// Stand-in for Firebase Auth's backend (not served here): keeps the accounts in memory and runs
// sign-in, account creation and linking requests. A request is built as
// `new AuthApi.XRequest(..).setApp(app)[.setUser(user)].setCallback(callback)`, checked by
// validate(request) and run by execute(1, request): the returned task completes on the main
// thread, after the callback has made the resulting user the signed-in user.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthCredential;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class AuthApi {

    private static final int EMAIL_ALREADY_IN_USE = 17007;
    private static final int WRONG_PASSWORD = 17009;
    private static final int USER_NOT_FOUND = 17011;
    private static final int PROVIDER_ALREADY_LINKED = 17015;
    private static final int CREDENTIAL_ALREADY_IN_USE = 17025;
    private static final int WEAK_PASSWORD = 17026;

    /** Accounts by user id. Touched on the main thread only. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    /** Signs in with an email and password. */
    public Task<AuthResult> signInWithEmailAndPassword(FirebaseApp app, String email, String password,
            FirebaseAuth.UserChangedCallback callback) {
        return execute(1, validate(new SignInRequest(new EmailAuthCredential(email, password)).setApp(app).setCallback(callback)));
    }

    /** Checks that a request has what it needs to run. */
    public Request validate(Request request) {
        Preconditions.checkNotNull(request.app);
        Preconditions.checkNotNull(request.callback);
        Preconditions.checkArgument(!request.needsUser || request.user != null, "no user to link to");
        return request;
    }

    /** Runs a request on the main thread. The call kind (1: a write) makes no difference here. */
    public Task<AuthResult> execute(int callKind, final Request request) {
        return Tasks.call(new Handler(Looper.getMainLooper())::post, new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws FirebaseAuthException {
                Account account = request.run(AuthApi.this);
                FirebaseUser user = account.toUser(request.app);
                request.callback.onUserChanged(user);
                return new AuthResult(user);
            }
        });
    }

    private Account signIn(AuthCredential credential) throws FirebaseAuthException {
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            Account account = findByEmail(emailCredential.email);
            if (account == null) {
                throw AuthExceptions.fromStatus(new Status(USER_NOT_FOUND));
            }
            if (!emailCredential.password.equals(account.password)) {
                throw AuthExceptions.fromStatus(new Status(WRONG_PASSWORD));
            }
            return account;
        }
        String idToken = ((GoogleAuthCredential) credential).idToken;
        // Accounts are matched by the exact ID token string here, while Firebase Auth matches the
        // Google account the token names, so a fresh token for the same Google user finds that
        // user's existing account.
        Account account = findByGoogleToken(idToken);
        if (account == null) {
            // A new Google account gets no email here, so its user's email is null, unlike
            // Firebase Auth, which takes the email from the Google account.
            account = newAccount();
            account.googleToken = idToken;
            account.providers.add(credential.getProvider());
        }
        return account;
    }

    private Account create(String email, String password) throws FirebaseAuthException {
        if (password.length() < 6) {
            throw AuthExceptions.fromStatus(new Status(WEAK_PASSWORD));
        }
        if (findByEmail(email) != null) {
            throw AuthExceptions.fromStatus(new Status(EMAIL_ALREADY_IN_USE));
        }
        Account account = newAccount();
        account.email = email;
        account.password = password;
        account.providers.add("password");
        return account;
    }

    private Account link(FirebaseUser user, AuthCredential credential) throws FirebaseAuthException {
        Account account = accounts.get(user.getUid());
        if (account == null) {
            throw AuthExceptions.fromStatus(new Status(USER_NOT_FOUND));
        }
        if (account.providers.contains(credential.getProvider())) {
            throw AuthExceptions.fromStatus(new Status(PROVIDER_ALREADY_LINKED));
        }
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            if (emailCredential.password.length() < 6) {
                throw AuthExceptions.fromStatus(new Status(WEAK_PASSWORD));
            }
            Account owner = findByEmail(emailCredential.email);
            if (owner != null && owner != account) {
                throw AuthExceptions.fromStatus(new Status(EMAIL_ALREADY_IN_USE));
            }
            account.email = emailCredential.email;
            account.password = emailCredential.password;
        } else {
            String idToken = ((GoogleAuthCredential) credential).idToken;
            if (findByGoogleToken(idToken) != null) {
                throw AuthExceptions.fromStatus(new Status(CREDENTIAL_ALREADY_IN_USE));
            }
            account.googleToken = idToken;
        }
        account.providers.add(credential.getProvider());
        return account;
    }

    private Account newAccount() {
        Account account = new Account(UUID.randomUUID().toString().replace("-", ""));
        accounts.put(account.uid, account);
        return account;
    }

    /** Emails match without regard to case. */
    private Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.password != null && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Account findByGoogleToken(String idToken) {
        for (Account account : accounts.values()) {
            if (idToken.equals(account.googleToken)) {
                return account;
            }
        }
        return null;
    }

    private static final class Account {

        final String uid;
        String email;
        String password;
        String googleToken;
        final List<String> providers = new ArrayList<>();

        Account(String uid) {
            this.uid = uid;
        }

        FirebaseUser toUser(FirebaseApp app) {
            return new FirebaseUser(app, uid, email, providers);
        }
    }

    /** A request to the backend; the set..(..) setters chain. */
    public abstract static class Request {

        private final boolean needsUser;
        FirebaseApp app;
        FirebaseUser user;
        FirebaseAuth.UserChangedCallback callback;

        Request(boolean needsUser) {
            this.needsUser = needsUser;
        }

        public final Request setApp(FirebaseApp app) {
            this.app = app;
            return this;
        }

        public final Request setUser(FirebaseUser user) {
            this.user = user;
            return this;
        }

        public final Request setCallback(FirebaseAuth.UserChangedCallback callback) {
            this.callback = callback;
            return this;
        }

        abstract Account run(AuthApi backend) throws FirebaseAuthException;
    }

    /** Creates an account with an email and password. */
    public static final class CreateAccountRequest extends Request {

        private final String email;
        private final String password;

        public CreateAccountRequest(String email, String password) {
            super(false);
            this.email = Preconditions.checkNotNull(email);
            this.password = Preconditions.checkNotNull(password);
        }

        @Override
        Account run(AuthApi backend) throws FirebaseAuthException {
            return backend.create(email, password);
        }
    }

    /** Links an email and password to the user. */
    public static final class LinkEmailRequest extends Request {

        private final EmailAuthCredential credential;

        public LinkEmailRequest(EmailAuthCredential credential) {
            super(true);
            this.credential = Preconditions.checkNotNull(credential);
        }

        @Override
        Account run(AuthApi backend) throws FirebaseAuthException {
            return backend.link(user, credential);
        }
    }

    /** Links any credential to the user. */
    public static final class LinkCredentialRequest extends Request {

        private final AuthCredential credential;

        public LinkCredentialRequest(AuthCredential credential) {
            super(true);
            this.credential = Preconditions.checkNotNull(credential);
        }

        @Override
        Account run(AuthApi backend) throws FirebaseAuthException {
            return backend.link(user, credential);
        }
    }

    /** Signs in with a credential; a Google credential seen for the first time creates its account. */
    public static final class SignInRequest extends Request {

        private final AuthCredential credential;

        public SignInRequest(AuthCredential credential) {
            super(false);
            this.credential = Preconditions.checkNotNull(credential);
        }

        @Override
        Account run(AuthApi backend) throws FirebaseAuthException {
            return backend.signIn(credential);
        }
    }
}
