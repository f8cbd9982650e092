package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import android.util.Log;

import com.applock.bloquearaplicaciones.R;

import app.utils.AppSettings;

import bratania.android.lockpattern.Lpa;
import bratania.android.wls.ToastsService;

public class SettingsFragment extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        a(R.xml.settings, rootKey);

        a(a(R.string.key__lock_pattern__pattern)).a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.LockPatternHelper.withoutFragments(Lpa.b.a(m())
                        .a(R.string.text__lock_pattern))
                        .c();

                return true;
            }
        });

        a(a(R.string.key__lock_pattern__clear_pattern)).a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bratania.android.lockpattern.b.a.b.a(m(), null);
                ToastsService.b(m(), R.string.text__pattern_cleared);

                return true;
            }
        });
    }

    @Override
    public void z() {
        // Settings are copied from shared preferences into AppSettings each time this runs.
        super.z();

        final SharedPreferences prefs = a().b();

        bratania.android.lockpattern.b.a.a_2.a(m(), prefs
                .getBoolean(a(R.string.key__lock_pattern__hide_pattern_lines),
                        m().getResources().getBoolean(R.bool.lock_pattern__hide_pattern_lines__default_value)));

        int blockOption = 0;
        try {
            // A stored value that is not a number falls back to block option 0.
            blockOption = Integer.parseInt(prefs.getString(a(R.string.key__app_blocker__block_options), Integer.toString(0)));
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }
        AppSettings.AppBlockerSetting.setBlockOption(m(), blockOption);

        // The default comes from a string resource and must itself parse as a long.
        long delayBlocking = Long.parseLong(a(R.string.app_blocker__delay_blocking__default_value));
        try {
            // If the stored value does not parse, the resource default is kept.
            delayBlocking = Long.parseLong(prefs.getString(a(R.string.key__app_blocker__delay_blocking)
                    , Long.toString(delayBlocking)));
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }
        AppSettings.AppBlockerSetting.setDelayBlocking(m(), delayBlocking);

        AppSettings.MediaSetting.setDeleteOriginalMediaAfterEncrypting(m(),
                prefs.getBoolean(a(R.string.key__private_media__delete_original_media_after_encrypting),
                        m().getResources().getBoolean(R.bool.private_media__delete_original_media_after_encrypting__default_value)));

        AppSettings.FailedLoginsSetting.setFailedLoginsThreshold(m(),
                Integer.parseInt(prefs.getString(a(R.string.key__failed_logins__threshold),
                        a(R.string.failed_logins__threshold__default_value))));
    }

}
