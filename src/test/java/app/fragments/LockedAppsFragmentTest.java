/*
 * Checks the locked apps list and its quick view on the home screen against LockedAppProvider.
 * install registers a launcher activity with Robolectric's package manager, so the provider update
 * that MainActivity starts finds it. locked reads one row's locked column straight from the
 * provider. await polls with sleeps and main looper idles while loaders and icon loads run in the
 * background. texts reads rows from the list's laid-out children, in display order.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;

import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.providers.LockedAppProvider;
import app.services.AppLockServiceTest;
import app.services.LockedAppProviderUpdaterService;
import bratania.android.simpleprovider.ProviderUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The locked apps list, filled by the update that the app starts, and its quick
 * view on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LockedAppsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri uri = ProviderUris.getContentUri(app, LockedAppProvider.class,
            LockedAppProvider.LockedAppContract.class);

    /**
     * Adds an activity named pkg + ".Main" with a plain label and a MAIN/LAUNCHER filter, which a
     * launcher intent query needs in order to return it.
     */
    private void install(String pkg, String label) {
        final ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    private int locked(String className) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"locked"}, "class_name=?",
                new String[]{className}, null)) {
            // -1 marks a class with no row, apart from 0 for unlocked and 1 for locked.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 500 rounds of 10 ms, about 5 seconds; a condition that already holds skips
        // the loop.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static List<String> texts(ViewGroup list, int id) {
        final List<String> result = new ArrayList<>();
        // Reads only laid-out children; a row lacking the given view would throw on getText.
        for (int i = 0; i < list.getChildCount(); i++)
            result.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return result;
    }

    @Test
    public void theUpdateFillsTheListWhoseTapsToggleLocksThatAnotherUpdateKeeps() throws Exception {
        // Labels differ in case, and the list expects alpha, Mike, Zulu, so it is sorted
        // regardless of case; a plain string order would put "alpha" last.
        install("com.example.zulu", "Zulu");
        install("com.example.alpha", "alpha");
        install("com.example.mike", "Mike");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the update MainActivity started. Afterwards MainActivity itself is locked (1) and a
        // newly found app is not (0).
        AppLockServiceTest.runNextStartedService();
        assertEquals(1, locked(MainActivity.class.getName()));
        assertEquals(0, locked("com.example.mike.Main"));

        shadowOf(main).clickMenuItem(R.id.action__locked_apps);
        final Activity screen = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ViewGroup list = screen.findViewById(R.id.fragment__recycler_view);
        // Three rows for the installed apps; MainActivity's own row is not among them.
        await(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("alpha", "Mike", "Zulu"), texts(list, R.id.text__name));

        // A tap toggles the row's lock, and both the checkbox and the provider row follow.
        // Unchecking the box directly then writes 0, and a tap on Zulu's row locks it.
        list.getChildAt(1).performClick();
        await(() -> ((CheckBox) list.getChildAt(1).findViewById(R.id.check__selected)).isChecked());
        assertEquals(1, locked("com.example.mike.Main"));
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check__selected)).setChecked(false);
        await(() -> locked("com.example.mike.Main") == 0);
        list.getChildAt(2).performClick();
        await(() -> locked("com.example.zulu.Main") == 1);

        // A second update over the same apps keeps the locks set here: Zulu stays 1, Mike 0 and
        // MainActivity 1.
        LockedAppProviderUpdaterService.ServiceBuilder.newUpdate(app).startComponent();
        AppLockServiceTest.runNextStartedService();
        assertEquals(1, locked("com.example.zulu.Main"));
        assertEquals(0, locked("com.example.mike.Main"));
        assertEquals(1, locked(MainActivity.class.getName()));
    }

    @Test
    public void aRecycledRowShowsTheIconOfItsNewAppAfterTheOldLoadEnds() throws Exception {
        install("com.example.alpha", "alpha");
        install("com.example.mike", "Mike");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLockServiceTest.runNextStartedService();
        shadowOf(main).clickMenuItem(R.id.action__locked_apps);
        // The icon loads wait for the test to run them.
        final List<Runnable> loads = new ArrayList<>();
        // Icon loads are collected instead of run, one per bound row.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        final RecyclerView list = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.fragment__recycler_view);
        // Both rows are laid out and both loads queued: load 0 for alpha, load 1 for Mike.
        await(() -> list.getChildCount() == 2 && loads.size() == 2);
        // Mike's row is drawn again while its icon loads.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 1);
        // Mike's load finishes after its row was rebound, and the icon must still appear.
        loads.get(1).run();
        ShadowLooper.idleMainLooper();
        final ImageView mike = list.getChildAt(1).findViewById(R.id.image__icon);
        assertEquals(View.VISIBLE, mike.getVisibility());

        // alpha's row, its load still running, is recycled for Mike, whose icon is cached.
        final RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        // alpha's holder is rebound to Mike before alpha's load ends. The late result must not
        // replace it, and assertSame shows the same cached Drawable is used.
        list.getAdapter().bindViewHolder(holder, 1);
        loads.get(0).run();
        ShadowLooper.idleMainLooper();
        assertSame(mike.getDrawable(), ((ImageView) holder.itemView.findViewById(R.id.image__icon)).getDrawable());
    }

    @Test
    public void theQuickViewShowsThreeIconsAndTheOthersOrTheEnableButton() throws Exception {
        // Five locked rows go straight into the provider; no installed apps are needed.
        for (String pkg : new String[]{"a", "b", "c", "d", "e"}) {
            final ContentValues values = new ContentValues();
            values.put("package_name", "com.example." + pkg);
            values.put("class_name", "com.example." + pkg + ".Main");
            values.put("locked", 1);
            values.put("failed_unlocking_attempts", 0);
            app.getContentResolver().insert(uri, values);
        }

        // First start without the accessibility service: the enable button shows and the icon list
        // is hidden.
        View quickView = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.fragment__locked_apps_quick_view);
        assertEquals(View.VISIBLE, quickView.findViewById(R.id.button__enable_app_lock_service).getVisibility());
        assertEquals(View.GONE, quickView.findViewById(R.id.fragment__recycler_view).getVisibility());

        // The accessibility settings turn the service on.
        final AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app.getPackageName();
        // The resolve info names this app's package and is set on the private mResolveInfo field
        // by reflection.
        ReflectionHelpers.setField(service, "mResolveInfo", resolveInfo);
        // Listing that info as enabled makes the next MainActivity see the service as on.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(service));

        final ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = home.get();
        quickView = main.findViewById(R.id.fragment__locked_apps_quick_view);
        final ViewGroup icons = quickView.findViewById(R.id.fragment__recycler_view);
        final TextView others = quickView.findViewById(R.id.text__description);
        // Of the five locked apps, three show as icons and the text counts the remaining two.
        await(() -> icons.getChildCount() == 3 && others.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, quickView.findViewById(R.id.button__enable_app_lock_service).getVisibility());
        assertEquals("and 2 others", others.getText().toString());

        // Tapping an icon starts BaseActivity with LockedAppsFragment passed through
        // EXTRA_FRAGMENT_CLASS.
        icons.getChildAt(0).performClick();
        final Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(LockedAppsFragment.class, screen.getSerializableExtra(MainActivity.EXTRA_FRAGMENT_CLASS));

        // Back from the list: the loader hands the same cursor in again.
        home.pause().stop().restart().start().resume();
        // After leaving and returning on the same controller, the quick view still shows three
        // icons and "and 2 others".
        ShadowLooper.idleMainLooper();
        assertEquals(3, icons.getChildCount());
        assertEquals("and 2 others", others.getText().toString());
    }
}
