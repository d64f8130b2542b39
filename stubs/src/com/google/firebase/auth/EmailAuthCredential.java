// Stand-in for Firebase Auth's email/password credential (not served here).
package com.google.firebase.auth;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Holds a non-null email and password and reports provider "password".
 */
public final class EmailAuthCredential extends AuthCredential {

    public final String email;
    public final String password;

    public EmailAuthCredential(String email, String password) {
        this.email = Preconditions.checkNotNull(email);
        this.password = Preconditions.checkNotNull(password);
    }

    @Override
    public String getProvider() {
        return "password";
    }
}
