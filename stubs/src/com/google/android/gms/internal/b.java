// Stand-in for Firebase Auth's backend (not served here): keeps the accounts in memory and runs
// sign-in, account creation and linking requests. A request is built as
// `new b.x(..).a(app)[.a(user)].a(callback)`, checked by a(request) and run by a(1, request): the
// returned task completes on the main thread, after the callback has made the resulting user the
// signed-in user.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.h;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class b {

    private static final int EMAIL_ALREADY_IN_USE = 17007;
    private static final int WRONG_PASSWORD = 17009;
    private static final int USER_NOT_FOUND = 17011;
    private static final int PROVIDER_ALREADY_LINKED = 17015;
    private static final int CREDENTIAL_ALREADY_IN_USE = 17025;
    private static final int WEAK_PASSWORD = 17026;

    /** Accounts by user id. Touched on the main thread only. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    /** Signs in with an email and password. */
    public Task<AuthResult> a(FirebaseApp app, String email, String password, FirebaseAuth.b callback) {
        return a(1, a(new f(new EmailAuthCredential(email, password)).a(app).a(callback)));
    }

    /** Checks that a request has what it needs to run. */
    public Request a(Request request) {
        com.google.android.gms.common.internal.b.a(request.app);
        com.google.android.gms.common.internal.b.a(request.callback);
        com.google.android.gms.common.internal.b.b(!request.needsUser || request.user != null, "no user to link to");
        return request;
    }

    /** Runs a request on the main thread. The call kind (1: a write) makes no difference here. */
    public Task<AuthResult> a(int callKind, final Request request) {
        return Tasks.call(new Handler(Looper.getMainLooper())::post, new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws FirebaseAuthException {
                Account account = request.run(b.this);
                FirebaseUser user = account.toUser(request.app);
                request.callback.onUserChanged(user);
                return new AuthResult(user);
            }
        });
    }

    private Account signIn(AuthCredential credential) throws FirebaseAuthException {
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            Account account = findByEmail(emailCredential.a);
            if (account == null) {
                throw e.a(new Status(USER_NOT_FOUND));
            }
            if (!emailCredential.b_3.equals(account.password)) {
                throw e.a(new Status(WRONG_PASSWORD));
            }
            return account;
        }
        String idToken = ((h) credential).idToken;
        Account account = findByGoogleToken(idToken);
        if (account == null) {
            account = newAccount();
            account.googleToken = idToken;
            account.providers.add(credential.a());
        }
        return account;
    }

    private Account create(String email, String password) throws FirebaseAuthException {
        if (password.length() < 6) {
            throw e.a(new Status(WEAK_PASSWORD));
        }
        if (findByEmail(email) != null) {
            throw e.a(new Status(EMAIL_ALREADY_IN_USE));
        }
        Account account = newAccount();
        account.email = email;
        account.password = password;
        account.providers.add("password");
        return account;
    }

    private Account link(FirebaseUser user, AuthCredential credential) throws FirebaseAuthException {
        Account account = accounts.get(user.a());
        if (account == null) {
            throw e.a(new Status(USER_NOT_FOUND));
        }
        if (account.providers.contains(credential.a())) {
            throw e.a(new Status(PROVIDER_ALREADY_LINKED));
        }
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            if (emailCredential.b_3.length() < 6) {
                throw e.a(new Status(WEAK_PASSWORD));
            }
            Account owner = findByEmail(emailCredential.a);
            if (owner != null && owner != account) {
                throw e.a(new Status(EMAIL_ALREADY_IN_USE));
            }
            account.email = emailCredential.a;
            account.password = emailCredential.b_3;
        } else {
            String idToken = ((h) credential).idToken;
            if (findByGoogleToken(idToken) != null) {
                throw e.a(new Status(CREDENTIAL_ALREADY_IN_USE));
            }
            account.googleToken = idToken;
        }
        account.providers.add(credential.a());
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

    /** A request to the backend; the a(..) setters chain. */
    public abstract static class Request {

        private final boolean needsUser;
        FirebaseApp app;
        FirebaseUser user;
        FirebaseAuth.b callback;

        Request(boolean needsUser) {
            this.needsUser = needsUser;
        }

        public final Request a(FirebaseApp app) {
            this.app = app;
            return this;
        }

        public final Request a(FirebaseUser user) {
            this.user = user;
            return this;
        }

        public final Request a(FirebaseAuth.b callback) {
            this.callback = callback;
            return this;
        }

        abstract Account run(b backend) throws FirebaseAuthException;
    }

    /** Creates an account with an email and password. */
    public static final class a extends Request {

        private final String email;
        private final String password;

        public a(String email, String password) {
            super(false);
            this.email = com.google.android.gms.common.internal.b.a(email);
            this.password = com.google.android.gms.common.internal.b.a(password);
        }

        @Override
        Account run(b backend) throws FirebaseAuthException {
            return backend.create(email, password);
        }
    }

    /** Links an email and password to the user. */
    public static final class c extends Request {

        private final EmailAuthCredential credential;

        public c(EmailAuthCredential credential) {
            super(true);
            this.credential = com.google.android.gms.common.internal.b.a(credential);
        }

        @Override
        Account run(b backend) throws FirebaseAuthException {
            return backend.link(user, credential);
        }
    }

    /** Links any credential to the user. */
    public static final class d extends Request {

        private final AuthCredential credential;

        public d(AuthCredential credential) {
            super(true);
            this.credential = com.google.android.gms.common.internal.b.a(credential);
        }

        @Override
        Account run(b backend) throws FirebaseAuthException {
            return backend.link(user, credential);
        }
    }

    /** Signs in with a credential; a Google credential seen for the first time creates its account. */
    public static final class f extends Request {

        private final AuthCredential credential;

        public f(AuthCredential credential) {
            super(false);
            this.credential = com.google.android.gms.common.internal.b.a(credential);
        }

        @Override
        Account run(b backend) throws FirebaseAuthException {
            return backend.signIn(credential);
        }
    }
}
