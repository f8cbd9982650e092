/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry serves here. Only the
 * members the app calls; no ad is ever served.
 */
package com.google.android.gms.ads;

/**
 * The size of a banner ad.
 */
public final class AdSize {

    /** A banner as wide as the screen; its height follows the screen's. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }// AdSize()

}
