/*
 * Drives MainActivity in Robolectric to check its first screen, its own lock against a stored
 * pattern, and how the left-app broadcast finishes open screens. The static helpers are public, so
 * other test classes can call them. startMain builds and idles MainActivity. open turns a toolbar
 * menu item into the BaseActivity it starts. fragment reads the container's current fragment, and
 * draw traces cells on the pattern screen. Each helper except fragment idles the main looper
 * before returning, so posted work has already run when the caller asserts.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.applock.bloquearaplicaciones.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.HomeFragment;
import app.utils.LpEncrypter;
import bratania.android.broadcast.Broadcasts;
import bratania.android.lockpattern.LpSettings;
import bratania.android.lockpattern.Lpa;
import bratania.android.lockpattern.widget.LockPatternView;
import bratania.android.lockpattern.widget.LockPatternViewTest;

/**
 * The start, the app's own lock and the left-app broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application of the test run; the broadcast in the first test is sent through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume before get() returns it, so
     * callers receive a resumed, visible MainActivity.
     */
    public static MainActivity startMain() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flushes work the activity posted while starting, so a caller can read its fragment right
        // away, as the first test does.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Opens the screen of a menu item of {@code main}, as a tap on it does.
     */
    public static ActivityController<BaseActivity> open(MainActivity main, int itemId) {
        final Toolbar toolbar = main.findViewById(R.id.fad7_f5f48ccd__activity_with_fragments__toolbar);
        // performIdentifierAction returns true only when the item exists on the toolbar menu and
        // its action ran, so an unknown item id fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        // The item starts an activity rather than changing main. Robolectric does not launch
        // started activities by itself, so the queued intent is replayed into a new BaseActivity
        // controller.
        final ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    public static Fragment fragment(FragmentActivity activity) {
        // Returns null while nothing sits in the container.
        return activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    /**
     * Draws the cells on the lock pattern activity.
     */
    public static Lpa draw(Lpa lpa, int... ids) {
        // The drawing itself is delegated to LockPatternViewTest.draw on the pattern view; the
        // looper is then idled so the screen's reaction to the finished pattern has run.
        LockPatternViewTest.draw(lpa.findViewById(R.id.lockpattern__view_lock_pattern), ids);
        ShadowLooper.idleMainLooper();
        return lpa;
    }

    @Test
    public void opensOnHomeWithAnEmptyBannerAndTheLeftAppBroadcastClosesTheScreens() {
        final MainActivity main = startMain();
        assertTrue(fragment(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, fragment(main).getView().getVisibility());
        final ViewGroup adContainer = main.findViewById(R.id.ad_view_container);
        // The ad container starts without any child views.
        assertEquals(0, adContainer.getChildCount());
        final BaseActivity settings = open(main, R.id.action__settings).get();
        // The menu action started exactly one activity: nothing further is queued on main.
        assertNull(shadowOf(main).getNextStartedActivity());

        Broadcasts.sendInternalBroadcast(app, new Intent(BaseActivity.ACTION_USER_LEFT_APP));
        // Delivery is only seen after the main looper runs, so it is idled before both screens are
        // checked for finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aStoredPatternIsAskedForFirstTheRightOneLetsThroughCancelCloses() {
        // Stores the pattern of cells 0, 4 and 8, encrypted with LpEncrypter, before any activity
        // starts, so MainActivity finds a pattern as soon as it is created.
        LpSettings.Security.setPattern(app, new LpEncrypter().encrypt(app, Arrays.asList(
                LockPatternView.Cell.of(0), LockPatternView.Cell.of(4), LockPatternView.Cell.of(8))));
        // Two rounds over the same stored pattern: first it is answered with the right cells, then
        // the pattern screen is cancelled.
        for (boolean right : new boolean[]{true, false}) {
            final MainActivity main = startMain();
            final View container = main.findViewById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
            // While the pattern is still pending, the fragment container stays invisible.
            assertEquals(View.INVISIBLE, container.getVisibility());
            // The pattern is requested with startActivityForResult, so the request is taken from
            // the for-result queue, not the plain one.
            final ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Lpa.ACTION_COMPARE_PATTERN, request.intent.getAction());

            // Built from that very intent, so the pattern screen receives the compare action and
            // whatever extras MainActivity added.
            final Lpa lpa = Robolectric.buildActivity(Lpa.class, request.intent).setup().get();
            if (right)
                draw(lpa, 0, 4, 8);
            else
                lpa.findViewById(R.id.lockpattern__button_cancel).performClick();
            assertTrue(lpa.isFinishing());
            // Results are not routed back automatically: the pattern screen's result code and data
            // are handed to main as if it had returned.
            shadowOf(main).receiveResult(request.intent, shadowOf(lpa).getResultCode(), shadowOf(lpa).getResultIntent());
            // Right pattern: the container shows and main stays. Cancel: the container stays
            // invisible and main finishes.
            assertEquals(right ? View.VISIBLE : View.INVISIBLE, container.getVisibility());
            assertEquals(!right, main.isFinishing());
        }
    }
}
