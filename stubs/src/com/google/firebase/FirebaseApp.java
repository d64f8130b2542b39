// Stand-in for Firebase's FirebaseApp (not served here): the one app the Firebase stand-ins
// belong to.
package com.google.firebase;

/**
 * Has no members here, unlike Firebase's FirebaseApp, which has getName and getInstance.
 */
public final class FirebaseApp {
}
