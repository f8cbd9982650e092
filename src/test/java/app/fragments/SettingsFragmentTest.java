/*
 * Runs the settings screen under Robolectric, opened through MainActivityTest's helpers. It checks
 * that the pattern preference stores a pattern that is drawn and confirmed, and that the clear
 * preference removes it. It also checks that changes made on the screen reach LpSettings and
 * AppSettings only once the screen pauses. choose drives a list preference's dialog and returns
 * the row's summary for these checks.
 */
package app.fragments;

import static app.activities.MainActivityTest.draw;
import static app.activities.MainActivityTest.fragment;
import static app.activities.MainActivityTest.open;
import static app.activities.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.applock.bloquearaplicaciones.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.activities.BaseActivity;
import app.utils.AppSettings;
import app.utils.LpEncrypter;
import bratania.android.lockpattern.LpSettings;
import bratania.android.lockpattern.Lpa;
import bratania.android.lockpattern.widget.LockPatternView;

/**
 * The settings screen, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lockPatternStoresTheConfirmedPatternAndClearPatternRemovesIt() {
        final BaseActivity screen = open(startMain(), R.id.action__settings).get();
        final SettingsFragment settings = (SettingsFragment) fragment(screen);
        // Tapping the pattern row starts the pattern activity in create mode.
        settings.findPreference(app.getString(R.string.key__lock_pattern__pattern)).performClick();
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Lpa.ACTION_CREATE_PATTERN, intent.getAction());
        // The pattern is drawn twice, cells 2, 4 and 6 each time, to create it and then confirm
        // it.
        draw(draw(Robolectric.buildActivity(Lpa.class, intent).setup().get(), 2, 4, 6), 2, 4, 6);
        // The stored pattern is encrypted, and LpEncrypter turns it back into the drawn cells.
        assertEquals(Arrays.asList(LockPatternView.Cell.of(2), LockPatternView.Cell.of(4), LockPatternView.Cell.of(6)),
                new LpEncrypter().decrypt(app, LpSettings.Security.getPattern(app)));

        settings.findPreference(app.getString(R.string.key__lock_pattern__clear_pattern)).performClick();
        // Runs pending main-looper work before checking the cleared pattern and its toast.
        ShadowLooper.idleMainLooper();
        assertNull(LpSettings.Security.getPattern(app));
        assertEquals(app.getString(R.string.text__pattern_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedPreferencesAreInAppSettingsAfterTheScreenPauses() {
        final ActivityController<BaseActivity> screen = open(startMain(), R.id.action__settings);
        final SettingsFragment settings = (SettingsFragment) fragment(screen.get());
        // One tap on each of these two rows turns it on, as the checks after the pause show.
        settings.findPreference(app.getString(R.string.key__lock_pattern__hide_pattern_lines)).performClick();
        settings.findPreference(app.getString(R.string.key__private_media__delete_original_media_after_encrypting)).performClick();
        // The entry at position 2 shows "After a delay" and is stored as option 2.
        assertEquals("After a delay", choose(settings, R.string.key__app_blocker__block_options, 2));
        assertEquals("5 minutes", choose(settings, R.string.key__app_blocker__delay_blocking, 2));
        // The entry at position 3 reads "5" and is stored as the int 5.
        assertEquals("5", choose(settings, R.string.key__failed_logins__threshold, 3));
        // Not yet saved: the tap alone has not reached LpSettings.
        assertFalse(LpSettings.Display.isPatternLinesHidden(app));

        screen.pause();
        assertTrue(LpSettings.Display.isPatternLinesHidden(app));
        assertTrue(AppSettings.MediaSetting.isDeleteOriginalMediaAfterEncrypting(app));
        assertEquals(2, AppSettings.AppBlockerSetting.getBlockOption(app));
        // Five minutes stored in milliseconds: 5 × 60 × 1000 = 300000.
        assertEquals(300000L, AppSettings.AppBlockerSetting.getDelayBlocking(app));
        assertEquals(5, AppSettings.FailedLoginsSetting.getFailedLoginsThreshold(app));
    }

    /**
     * Taps the list setting's row, picks the entry at {@code position} in its dialog and returns
     * the summary that the row then shows.
     */
    private String choose(SettingsFragment settings, int keyRes, int position) {
        final ListPreference preference = settings.findPreference(app.getString(keyRes));
        preference.performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Picks by list position, so the expected summaries depend on the order of each entries
        // list.
        shadowOf(dialog.getListView()).performItemClick(position);
        ShadowLooper.idleMainLooper();
        // The single-choice dialog closes once an entry is picked.
        assertFalse(dialog.isShowing());
        return preference.getSummary().toString();
    }
}
