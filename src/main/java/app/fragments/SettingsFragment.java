/*
 * Loads the preference screen from XML and wires two lock pattern actions: creating a pattern and
 * clearing it. On each pause it copies the values the screen keeps in shared preferences into the
 * app's own settings helpers. Preferences stored as strings are parsed into numbers, and missing
 * or unparsable values fall back to defaults from resources.
 */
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
        setPreferencesFromResource(R.xml.settings, rootKey);

        // Starts the pattern creator with the lock pattern title.
        // AppSettings.LockPatternHelper.withoutFragments wraps the intent builder before start.
        findPreference(getString(R.string.key__lock_pattern__pattern)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.LockPatternHelper.withoutFragments(Lpa.IntentBuilder.newPatternCreator(getContext())
                        .setTitleRes(R.string.text__lock_pattern))
                        .start();

                return true;
            }
        });

        // Clears the pattern by storing null, then confirms with a toast.
        findPreference(getString(R.string.key__lock_pattern__clear_pattern)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bratania.android.lockpattern.LpSettings.Security.setPattern(getContext(), null);
                ToastsService.showToastResource(getContext(), R.string.text__pattern_cleared);

                return true;
            }
        });
    }

    /**
     * Runs on every pause, so changes made on the screen reach the settings helpers when the user
     * leaves it.
     */
    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        bratania.android.lockpattern.LpSettings.Display.setPatternLinesHidden(getContext(), prefs
                .getBoolean(getString(R.string.key__lock_pattern__hide_pattern_lines),
                        getContext().getResources().getBoolean(R.bool.lock_pattern__hide_pattern_lines__default_value)));

        // The list preference stores its value as a string. A parse failure is logged and option 0
        // is used.
        int blockOption = 0;
        try {
            blockOption = Integer.parseInt(prefs.getString(getString(R.string.key__app_blocker__block_options), Integer.toString(0)));
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }
        AppSettings.AppBlockerSetting.setBlockOption(getContext(), blockOption);

        // The default comes from a string resource. If the stored value cannot be parsed, this
        // default is kept.
        long delayBlocking = Long.parseLong(getString(R.string.app_blocker__delay_blocking__default_value));
        try {
            delayBlocking = Long.parseLong(prefs.getString(getString(R.string.key__app_blocker__delay_blocking)
                    , Long.toString(delayBlocking)));
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }
        AppSettings.AppBlockerSetting.setDelayBlocking(getContext(), delayBlocking);

        AppSettings.MediaSetting.setDeleteOriginalMediaAfterEncrypting(getContext(),
                prefs.getBoolean(getString(R.string.key__private_media__delete_original_media_after_encrypting),
                        getContext().getResources().getBoolean(R.bool.private_media__delete_original_media_after_encrypting__default_value)));

        // Same pattern as the delay: resource default, overwritten only by a value that parses.
        int failedLoginsThreshold = Integer.parseInt(getString(R.string.failed_logins__threshold__default_value));
        try {
            failedLoginsThreshold = Integer.parseInt(prefs.getString(getString(R.string.key__failed_logins__threshold),
                    Integer.toString(failedLoginsThreshold)));
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }
        AppSettings.FailedLoginsSetting.setFailedLoginsThreshold(getContext(), failedLoginsThreshold);
    }

}
