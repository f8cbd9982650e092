/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry serves here. Only the
 * members the app calls; no ad is ever served: every load fails with "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner ad view. It never shows an ad: each load reports {@link AdRequest#ERROR_CODE_NO_FILL}
 * to its listener on the main thread.
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(final Context context) {
        super(context);
    }// AdView()

    public void setAdSize(final AdSize adSize) {
        this.adSize = adSize;
    }// setAdSize()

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
        // Always reports no fill; the SDK fetches a real ad instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }// run()

        });
    }// loadAd()

    public void pause() {
    }// pause()

    public void resume() {
    }// resume()

    public void destroy() {
        adListener = null;
    }// destroy()

}
