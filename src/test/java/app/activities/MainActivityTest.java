package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.applock.bloquearaplicaciones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.HomeFragment;

/**
 * Job 1: the start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheHomeScreenAndTheBannerCollapses() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container) instanceof HomeFragment);
        final ViewGroup adContainer = activity.findViewById(R.id.ad_view_container);
        assertNotNull(adContainer);
        assertEquals(0, adContainer.getChildCount());
    }
}
