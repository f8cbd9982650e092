/*
 * Checks the themes screen from start to end through MainActivity. It reads the default primary
 * color, opens the themes list and compares its first row, the active theme, with its second.
 * Clicking the active row must show no dialog. Clicking the other row shows a confirmation whose
 * positive button stores that theme in the settings. The restart intent that the screen then
 * starts is replayed into a new MainActivity, which must reopen the themes list and resolve the
 * chosen theme's primary color.
 */
package app.fragments;

import static app.activities.MainActivityTest.fragment;
import static app.activities.MainActivityTest.open;
import static app.activities.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.utils.AppSettings;
import app.utils.Theme;
import bratania.android.fad7.FragmentBase;
import bratania.android.utils.ThemeUtils;

/**
 * The themes screen, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theActiveThemeIsCheckedAndConfirmingAnotherSavesItAndRestartsMainOnThemesInIt() {
        final MainActivity main = startMain();
        // Read before the switch, so it holds the color of the theme in use when the app starts.
        final int defaultPrimary = ThemeUtils.resolveColor(main, R.attr.colorPrimary, 0);
        final BaseActivity screen = open(main, R.id.action__themes).get();
        final RecyclerView list = fragment(screen).getView().findViewById(R.id.fragment__recycler_view);
        // Position 0 holds the theme in use and position 1 another one, as the two checkmark
        // assertions below confirm.
        final View active = list.findViewHolderForAdapterPosition(0).itemView;
        final View other = list.findViewHolderForAdapterPosition(1).itemView;
        // The other theme's check is an empty bitmap.
        assertTrue(((ImageView) active.findViewById(R.id.image__checked)).getDrawable().getIntrinsicWidth() > 0);
        assertTrue(((ImageView) other.findViewById(R.id.image__checked)).getDrawable().getIntrinsicWidth() < 0);

        // Choosing the theme already in use asks nothing, so no dialog fragment is found under its
        // tag.
        active.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(FragmentBase.class.getName()));
        other.performClick();
        ShadowLooper.idleMainLooper();
        final FragmentBase dialog = (FragmentBase) screen.getSupportFragmentManager()
                .findFragmentByTag(FragmentBase.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation both saves the second theme and restarts, so the saved value is checked
        // before the restart intent is read.
        assertEquals(Theme.THEMES[1], AppSettings.ThemeSetting.getTheme(app));

        final Intent restart = shadowOf(screen).getNextStartedActivity();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(fragment(again) instanceof ThemesFragment);
        final int darkPrimary = ThemeUtils.resolveColor(
                new ContextThemeWrapper(app, Theme.THEMES[1].styleRes), R.attr.colorPrimary, 0);
        // Guards the last assertion: if both themes shared a primary color, the restarted activity
        // would match it even without the new theme.
        assertNotEquals(defaultPrimary, darkPrimary);
        assertEquals(darkPrimary, ThemeUtils.resolveColor(again, R.attr.colorPrimary, 0));
    }
}
