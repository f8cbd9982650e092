package app.utils;

import android.content.Context;

import app.activities.BaseActivity;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.lockpattern.Lpa;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings of this application.
 */
public final class AppSettings {

    /** Settings for theme */
    public static final class ThemeSetting {

        /**
         * fromId() gives null for an id that matches no entry of Theme.THEMES. In that case the
         * theme with id 0 is returned, the same one as when nothing was ever stored.
         */
        public static Theme getTheme(final Context context) {
            final Theme result = Theme.fromId(SimpleSettingsProvider.Settings.getLong(
                    context,
                    "themes.theme", 0L));
            return result == null ? Theme.fromId(0L) : result;
        }

        /**
         * A null theme is ignored and the stored id stays unchanged.
         */
        public static void setTheme(final Context context, final Theme theme) {
            if (theme != null)
                SimpleSettingsProvider.Settings.setLong(context, "themes.theme", theme.id);
        }

    }// ThemeSetting

    /** Settings relates to Media */
    public static final class MediaSetting {

        /** Sets if we should remove the original file after encrypting. */
        public static void setDeleteOriginalMediaAfterEncrypting(Context context, boolean yes) {
            SimpleSettingsProvider.Settings
                    .setBoolean(context, "private_media.delete_original_media_after_encrypting", yes);
        }

        /** Checks if we should remove the original file after encrypting. */
        public static boolean isDeleteOriginalMediaAfterEncrypting(Context context) {
            // The default comes from a boolean resource read on every call, so it applies until a
            // value is first stored.
            return SimpleSettingsProvider.Settings
                    .getBoolean(context, "private_media.delete_original_media_after_encrypting", context
                            .getResources()
                            .getBoolean(R.bool.private_media__delete_original_media_after_encrypting__default_value));
        }// isDeleteOriginalMediaAfterEncrypting()

    }// MediaSetting

    /** Settings of failed logins */
    public static final class FailedLoginsSetting {

        /**
         * The default is parsed from a string resource before the lookup. A non-numeric resource
         * value makes parseInt throw even when a threshold is stored.
         */
        public static int getFailedLoginsThreshold(Context context) {
            return SimpleSettingsProvider.Settings.getInt(context, "failed_logins.threshold", Integer
                    .parseInt(context.getString(R.string.failed_logins__threshold__default_value)));
        }

        public static void setFailedLoginsThreshold(Context context, int value) {
            SimpleSettingsProvider.Settings.setInt(context, "failed_logins.threshold", value);
        }

    }// FailedLoginsSetting

    /** Settings relates to device */
    public static final class ScreenSetting {

        /** Sets time when screen of phone, tablet turned on. */
        public static void setScreenLastOn(Context context, long time) {
            SimpleSettingsProvider.Settings.setLong(context, "device.screen_last_on", time);
        }

        /**
         * @return time when screen of phone, tablet turned on. Default is {@code 0L}.
         */
        public static long getScreenLastOn(Context context) {
            return SimpleSettingsProvider.Settings.getLong(context, "device.screen_last_on", 0L);
        }

    }// ScreenSetting

    /** Settings of the app blocker */
    public static final class AppBlockerSetting {

        /**
         * Gives 0 while nothing is stored. setBlockOption() only ever stores 0, 1 or 2.
         */
        public static int getBlockOption(Context context) {
            return SimpleSettingsProvider.Settings.getInt(context, "app_blocker.block_option", 0);
        }// getBlockOption()

        /** Stores {@code value} only if it is one of the known block options (0, 1 or 2). */
        public static void setBlockOption(Context context, int value) {
            // Any other value is dropped silently and the previous option stays stored.
            switch (value) {
                case 0:
                case 1:
                case 2:
                    SimpleSettingsProvider.Settings.setInt(context, "app_blocker.block_option", value);
                    break;
            }// switch
        }// setBlockOption()

        public static void setDelayBlocking(Context context, long value) {
            SimpleSettingsProvider.Settings.setLong(context, "app_blocker.delay_blocking", value);
        }// setDelayBlocking()

        /**
         * As with the failed logins threshold, the default is parsed with Long.parseLong before
         * the lookup, whether or not a value is stored.
         */
        public static long getDelayBlocking(Context context) {
            return SimpleSettingsProvider.Settings.getLong(context, "app_blocker.delay_blocking", Long
                    .parseLong(context.getString(R.string.app_blocker__delay_blocking__default_value)));
        }// getDelayBlocking()

    }// AppBlockerSetting

    /**
     * Prepared settings for lock pattern. For instance, if the {@link Lpa.IntentBuilder} is activity, the no
     * fragments option will be set to {@code TRUE}.
     */
    public static final class LockPatternHelper {

        /**
         * Adds extra value ({@link ActivityWithFragments#EXTRA_NO_FRAGMENTS}={@code true}) to turn
         * off fragments on the hosting {@code builder}.
         *
         * @param builder the builder to edit.
         * @return the edited one.
         */
        public static <T extends Lpa.IntentBuilder> T withoutFragments(T builder) {
            // Edits the intent held by the builder in place and returns that same builder, so the
            // caller keeps its concrete type T for chaining.
            builder.getIntent().putExtra(ActivityWithFragments.EXTRA_NO_FRAGMENTS, true)
                    .putExtra(BaseActivity.EXTRA_ENABLE_DEFAULT_FRAGMENT, false);
            return builder;
        }

    }

}// AppSettings
