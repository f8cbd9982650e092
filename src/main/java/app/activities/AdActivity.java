package app.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.applock.bloquearaplicaciones.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.utils.AdHelper.AdSettings;
import bratania.android.fad7.utils.Views;
import bratania.android.wls.ToastsService;

/**
 * Ad activity.
 */
abstract public class AdActivity extends BaseActivity {

    private static final String TAG = AdActivity.class.getName();

    /**
     * Key under which the pending intent is parked on this activity's own intent between show()
     * and the ad's close callback; prefixed with the class name so it cannot clash with caller
     * extras.
     */
    private static final String PENDING_INTENT_EXTRA = TAG + ".PENDING_INTENT";

    private InterstitialAd interstitialAd;
    private ViewGroup adContainer;
    private AdView adView;
    /**
     * True between onStart/onResume and onPause/onStop; an interstitial is only shown while this
     * is set.
     */
    private boolean isResumed = false;

    /**
     * Whether the ad view is removed when loading the banner ad fails.
     */
    private boolean collapseOnFailure = true;

    private final AdListener adListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            Log.d("AB_AAE20A3D_9", TAG + " >> AdMob banner ad >> onAdLoaded()");
            setAdVisible(true);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("AB_AAE20A3D_9", TAG + " >> AdMob banner ad >> onAdFailedToLoad() >> "
                    + errorCode);
            if (collapseOnFailure) {
                setAdVisible(false);
            }
        }
    };

    /**
     * Shows the interstitial ad if it is loaded and this activity is active,
     * and stores the specified {@link PendingIntent} to send when the ad is
     * closed. {@link #onAdClosed()} is called after that as well.
     * 
     * @param pendingIntentWhenAdClosed
     *            {@link PendingIntent} to execute when the ad is closed.
     * @return {@code true} if displaying ad has been requested.
     */
    public boolean showInterstitialAd(final PendingIntent pendingIntentWhenAdClosed) {
        boolean succeeded = false;
        // Returns false without storing the intent when the ad is absent, not yet loaded or the
        // activity is not in the foreground, so the caller must then act on its own.
        if (isResumed && interstitialAd != null && interstitialAd.isLoaded()) {
            // Stored on the intent rather than a field so that the close callback can read it back
            // and clear it.
            getIntent().putExtra(PENDING_INTENT_EXTRA, pendingIntentWhenAdClosed);
            interstitialAd.show();
            succeeded = true;
        }
        return succeeded;
    }//showInterstitialAd()

    /**
     * Set ad view visibility. This is programmatically used, and also called
     * automatically when loading ad succeeded or failed.
     * 
     * @param visible
     *            {@code true} to add the ad view, otherwise only to remove it.
     */
    protected void setAdVisible(boolean visible) {
        if (adContainer != null) {
            // Always clears first, so calling with false on a failed load leaves the container
            // empty and repeated calls never add the view twice.
            adContainer.removeAllViews();
            if (visible && adView != null) {
                adContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }//setAdVisible()

    /**
     * Callback to the time when an interstitial ad has just been closed.
     * 
     * @see #showInterstitialAd(PendingIntent)
     */
    protected void onAdClosed() {
    }//onAdClosed()

    /**
     * Loads banner ad.
     */
    @SuppressLint("InlinedApi")
    protected void loadBannerAd() {
        // Runs at most once per instance, because every setContentView overload calls it; on older
        // platforms no banner is created.
        if (!AdSettings.isAdSupported() || adContainer != null || adView != null) return;

        // A layout without this container simply gets no banner; adContainer stays null so a later
        // setContentView may try again.
        adContainer = Views.findView(this, R.id.ad_view_container);
        if (adContainer == null) return;

        AdRequest adRequest = AdSettings.buildAdRequest();
        adView = new AdView(this);
        adView.setAdSize(AdSettings.adSize);
        adView.setAdUnitId(AdSettings.getBannerAdUnitId(this));
        adView.setAdListener(adListener);
        adView.loadAd(adRequest);
    }//loadBannerAd()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String adUnitId = AdSettings.getInterstitialAdUnitId(this);
        // No interstitial exists on older platforms or without a unit id; every later use checks
        // interstitialAd for null.
        if (!AdSettings.isAdSupported() || TextUtils.isEmpty(adUnitId)) return;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("AB_AAE20A3D_9", TAG + " >> AdMob interstitial ad >> onAdLoaded()");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AB_AAE20A3D_9", TAG + " >> AdMob interstitial ad >> onAdFailedToLoad() >> "
                        + errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preloads the next ad right away so a later showInterstitialAd call can succeed.
                // onDestroy may have dropped the ad since it was shown.
                if (interstitialAd != null) interstitialAd.loadAd(AdSettings.buildAdRequest());
                PendingIntent pendingIntent = getIntent().getParcelableExtra(PENDING_INTENT_EXTRA);
                // Removed before sending so that a later close does not send the same intent
                // again.
                getIntent().removeExtra(PENDING_INTENT_EXTRA);
                if (pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (Throwable t) {
                        Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                        ToastsService.showShortToastResource(getContext(), R.string.text__unknown_error_try_again);
                    }
                }//if

                // Qualified to reach the activity hook, since the bare name would recurse into
                // this listener method.
                AdActivity.this.onAdClosed();
            }//onAdClosed()

        });
        interstitialAd.loadAd(AdSettings.buildAdRequest());
    }

    @Override
    protected void onDestroy() {
        // Passes null, so an ad shown here on destroy has no intent to send when it closes; it
        // only shows if the activity still counts as resumed.
        showInterstitialAd(null);
        interstitialAd = null;
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
        // Cleared after super so that the flag stays true until the pause has fully run.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isResumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        loadBannerAd();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        loadBannerAd();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        loadBannerAd();
    }
}
