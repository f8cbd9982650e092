/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry serves here. Only the
 * members the app calls; no ad is ever served: every load fails with "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. It is never loaded: each load reports {@link AdRequest#ERROR_CODE_NO_FILL} to
 * its listener on the main thread, so {@link #isLoaded()} stays {@code false}.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(final Context context) {
    }// InterstitialAd()

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }// setAdUnitId()

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }// setAdListener()

    /**
     * Loads an ad: no ad fills the request, so the listener hears
     * {@link AdListener#onAdFailedToLoad(int)}.
     *
     * @param adRequest the request.
     */
    public void loadAd(final AdRequest adRequest) {
        // No fetch happens, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }// run()

        });
    }// loadAd()

    /**
     * @return {@code false}: no ad is ever loaded.
     */
    public boolean isLoaded() {
        // Unlike the SDK, never true, even after a load.
        return false;
    }// isLoaded()

    /**
     * Shows the ad if it is loaded, which it never is.
     */
    public void show() {
    }// show()

}
