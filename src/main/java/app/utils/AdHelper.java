package app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.applock.bloquearaplicaciones.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * Helper class for building AdMob.
 */
public final class AdHelper {

    /** Settings helpful when using AdMob */
    public static final class AdSettings {

        /**
         * @return the banner ad unit ID, or the default one if the configured ID is empty or invalid.
         */
        public static String getBannerAdUnitId(Context appContext) {
            // The configured ID is used only when it matches "ca-app-pub-<digits>/<digits>". An
            // empty or malformed ID falls back to the default resource, which is returned without
            // the same check.
            String result = appContext.getString(R.string.google__ad_mob__banner_ad_unit_id);
            if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
                result = appContext.getString(R.string.google__ad_mob__default__banner_ad_unit_id);
            return result;
        }// getBannerAdUnitId()

        /** @return {@code true} if ads can be shown on this Android version. */
        public static boolean isAdSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }// isAdSupported()

        /**
         * Same rule as getBannerAdUnitId(): an empty or malformed configured ID is replaced by the
         * default interstitial ID.
         */
        public static String getInterstitialAdUnitId(Context appContext) {
            String result = appContext.getString(R.string.google__ad_mob__interstitial_ad_unit_id);
            if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$")) result = appContext
                    .getString(R.string.google__ad_mob__default__interstitial_ad_unit_id);
            return result;
        }// getInterstitialAdUnitId()

        /** @return the ad request */
        public static AdRequest buildAdRequest() {
            // The emulator is always registered as a test device, and each listed ID is added
            // after it.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addTestDevice(
                    AdRequest.DEVICE_ID_EMULATOR);
            for (final String deviceId : testDeviceIds)
                adRequestBuilder.addTestDevice(deviceId);
            return adRequestBuilder.build();
        }

        /** The ad size */
        public static final AdSize adSize = AdSize.SMART_BANNER;

        private static final String[] testDeviceIds = new String[]{
                "784D1D621525543268065F3009C2741A", "1CA34E41D21B5418CF8CB26132818310",
                "95181BC437D82A59D08F250057979F5B"
        };

    }// AdSettings

}
