// Stand-in for Fabric's Kit (not served here): a library started through Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty here; Fabric's Kit declares getIdentifier and getVersion.
 */
public abstract class Kit {
}
