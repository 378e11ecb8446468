/*
 * Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not served by any registry): a
 * component that Fabric.with() starts. Crash reporting is not rebuilt here.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();
}
