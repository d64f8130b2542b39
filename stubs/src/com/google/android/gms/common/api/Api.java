// Stand-in for Play services' Api (not served here): names an API a GoogleApiClient is built
// with; O is the type of its options.
package com.google.android.gms.common.api;

/**
 * Empty here, while Play services' Api is built with a name and a client builder.
 */
public final class Api<O> {
}
