/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry serves here. Only the
 * members the app calls; no ad is ever served.
 */
package com.google.android.gms.ads;

/**
 * Listens to the life of an ad. Every method does nothing by default.
 */
public abstract class AdListener {

    /**
     * Called when an ad is loaded.
     */
    public void onAdLoaded() {
    }// onAdLoaded()

    /**
     * Called when an ad fails to load.
     *
     * @param errorCode the error code, such as {@link AdRequest#ERROR_CODE_NO_FILL}.
     */
    public void onAdFailedToLoad(final int errorCode) {
    }// onAdFailedToLoad()

    /**
     * Called when a shown ad is closed.
     */
    public void onAdClosed() {
    }// onAdClosed()

}
