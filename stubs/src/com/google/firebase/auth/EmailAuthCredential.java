// Stand-in for Firebase Auth's email/password credential (not served here).
package com.google.firebase.auth;

public final class EmailAuthCredential extends AuthCredential {

    /** The email. */
    public final String a;
    /** The password. */
    public final String b_3;

    public EmailAuthCredential(String email, String password) {
        this.a = com.google.android.gms.common.internal.b.a(email);
        this.b_3 = com.google.android.gms.common.internal.b.a(password);
    }

    @Override
    public String a() {
        return "password";
    }
}
