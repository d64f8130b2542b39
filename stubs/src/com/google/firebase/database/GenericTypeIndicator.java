// Stand-in for Firebase Realtime Database's GenericTypeIndicator (not served here): subclassed
// anonymously so that its type argument names the generic type a value is read as.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
