/*
 * Exercises the failed logins screen end to end over the records that FailedLoginService writes.
 * record inserts one locked app and fires the service once per failed login. open starts
 * MainActivity, selects the failed logins item and builds the started BaseActivity, whose fragment
 * the tests then read through its adapter. Background work such as thumbnail decodes, page changes
 * and deletes is either awaited with waitFor, which alternates short sleeps with main looper
 * idles, or held back by replacing the AsyncTask executor. The screen field keeps the last opened
 * controller so a test can replay its lifecycle.
 */
package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;

import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.providers.FailedLoginProvider;
import app.providers.LockedAppProvider;
import app.providers.TmpMediaProvider;
import app.services.AppLockServiceTest;
import app.services.FailedLoginService;
import app.utils.AppSettings;
import app.utils.DateFormatter;
import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.FragmentBase;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.CipherOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/**
 * The failed logins screen, as MainActivity's menu opens it, over records of FailedLoginService.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedLoginsFragmentTest {

    /**
     * Package from which the fake locked app and its ".Main" class are named; FailedLoginService
     * is given this component.
     */
    private static final String PKG = "com.example.locked";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Content uri of the failed login records, queried directly to find the newest record's id and
     * files.
     */
    private final Uri records = ProviderUris.getContentUri(app, FailedLoginProvider.class,
            FailedLoginProvider.FailedLoginContract.class);

    /**
     * Records {@code count} failed logins ("App 0" first), each by the service that its pending intent starts.
     */
    private void record(int count) throws Exception {
        // The threshold is 1 and each loop pass below sends a single failed login, so every pass
        // is expected to add a record: record(21) yields the 21 rows the first test lists.
        AppSettings.FailedLoginsSetting.setFailedLoginsThreshold(app, 1);
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0, since each record carries a photo and its
        // thumbnail that the tests decode.
        ShadowCamera.addCameraInfo(0, front);
        final Uri lockedApps = ProviderUris.getContentUri(app, LockedAppProvider.class,
                LockedAppProvider.LockedAppContract.class);
        final ContentValues values = new ContentValues();
        values.put("package_name", PKG);
        values.put("class_name", PKG + ".Main");
        values.put("locked", 1);
        values.put("failed_unlocking_attempts", 0);
        // A single locked app row for PKG; each loop pass only renames it.
        app.getContentResolver().insert(lockedApps, values);
        for (int i = 0; i < count; i++) {
            values.clear();
            // The display name changes before every send, so records read "App 0", "App 1" and so
            // on, and the list's order can be told from the names.
            values.put("display_name", "App " + i);
            app.getContentResolver().update(lockedApps, values, "package_name=?", new String[]{PKG});
            // The service's own pending intent is sent, and the started service is then run in
            // place. FLAG_CANCEL_CURRENT replaces the previous pass's pending intent, which had
            // the same request code 0.
            FailedLoginService.Builder.create(app, new ComponentName(PKG, PKG + ".Main"))
                    .createPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT).send();
            AppLockServiceTest.runNextStartedService();
        }
    }

    /**
     * Controller of the screen last built by open, kept for tests that pause and resume it.
     */
    private ActivityController<BaseActivity> screen;

    /**
     * Both permissions are set before anything is built, since the last test expects the very
     * first display to reflect them.
     */
    private FailedLoginsFragment open(boolean camera, boolean overlay) {
        if (camera)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(overlay);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The item is selected directly; the screen it starts is then built from the queued
        // intent.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action__failed_logins)));
        screen = Robolectric.buildActivity(BaseActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final BaseActivity activity = screen.get();
        // Idles before draining, so services started during the first frames are also queued and
        // then dropped by the loop below.
        idle();
        // Drops the locked apps update that MainActivity starts.
        while (shadowOf(app).getNextStartedService() != null)
            continue;
        // Cast holds because the failed logins item places this fragment in the container.
        return (FailedLoginsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    /**
     * Answers the camera permission screen that the activity started, as the system does; no
     * results is an interrupted request.
     */
    private static void answer(Activity activity, int... results) {
        final Intent request = shadowOf(activity).getNextStartedActivity();
        // The request must name exactly the camera permission; any other set of permissions fails
        // here.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // With no results the data intent is null; otherwise it carries the camera name beside the
        // given results, for example {PERMISSION_DENIED}.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, results.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the background work run until {@code done} holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 seconds, before the final assert fails. The condition
        // is checked before each sleep, so one that already holds returns at once.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView list(FailedLoginsFragment f) {
        return f.getView().findViewById(R.id.fragment__recycler_view);
    }

    /**
     * @return the app names of the rows the list shows, in order.
     */
    private static List<String> names(FailedLoginsFragment f) {
        final RecyclerView list = list(f);
        final RecyclerView.Adapter adapter = list.getAdapter();
        final List<String> result = new ArrayList<>();
        // Binds every position into a fresh holder instead of reading laid-out children, so rows
        // off screen are read too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Positions of any other view type carry no display name and are skipped.
            if (adapter.getItemViewType(i) != R.layout.fragment__failed_logins__list_item__failed_login)
                continue;
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            result.add(((TextView) holder.itemView.findViewById(R.id.text__display_name)).getText().toString());
        }
        return result;
    }

    private static List<String> apps(int from, int to) {
        final List<String> result = new ArrayList<>();
        // Counts down with both ends included: apps(20, 1) gives "App 20" through "App 1", 20
        // names, and apps(0, 0) gives only "App 0".
        for (int i = from; i >= to; i--)
            result.add("App " + i);
        return result;
    }

    @Test
    public void listsPagesNewestFirstWithDecryptedThumbnailsAndShowsThePhoto() throws Exception {
        // 21 records against a first page of 20 rows, so App 20 down to App 1 are listed and App 0
        // is left for page two.
        record(21);
        final FailedLoginsFragment f = open(true, true);
        assertEquals(apps(20, 1), names(f));

        // The newest row's thumbnail is decoded from its decrypted JPEG (an undecodable one would be 100 px).
        final View row = list(f).getChildAt(0);
        // getChildAt(0) is the first laid-out row, the newest record.
        final ImageView thumbnail = row.findViewById(R.id.image__thumbnail);
        // The decode completes off the main thread, so the test polls until the thumbnail shows
        // and the progress bar is gone.
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.failed_login_service__thumbnail__size),
                ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // A tap views the photo through TmpMediaProvider, which decrypts it. Robolectric's camera takes an
        // empty picture: a real one is put in the record's file.
        final byte[] picture = "a camera's picture".getBytes();
        row.findViewById(R.id.container__thumbnail).performClick();
        final Intent view = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Sorted by _id descending, the first row is the newest record, the same one the tapped
        // row shows.
        try (Cursor c = app.getContentResolver().query(records, null, null, null, "_id DESC")) {
            c.moveToFirst();
            // The view intent points to the TmpMediaProvider uri for that record id, not to the
            // stored file.
            assertEquals(TmpMediaProvider.buildFailedLoginUri(app, c.getLong(c.getColumnIndex("_id"))), view.getData());
            // Overwrites the record's photo file with known bytes, encrypted with the contract's
            // cipher so that the provider's decryption returns them.
            try (OutputStream out = new CipherOutputStream(new FileOutputStream(Uri.parse(c.getString(
                    c.getColumnIndex("photo_uri"))).getPath()), FailedLoginProvider.FailedLoginContract.getEncryptCipher(app))) {
                out.write(picture);
            }
            try (Cursor name = app.getContentResolver().query(view.getData(), null, null, null, null)) {
                name.moveToFirst();
                // The display name the provider reports is the record's creation time as formatted
                // by DateFormatter.
                assertEquals(DateFormatter.formatNow(c.getLong(c.getColumnIndex("_date_created"))).toString(),
                        name.getString(name.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            }
        }
        // Robolectric's pipe is a file: the provider's pipe writer runs at once so a reader sees all of it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // readAllBytes reads to the end; equality with picture shows the bytes survive
            // encryption and the provider unchanged.
            assertArrayEquals(picture, in.readAllBytes());
        }

        // Back from the photo viewer: the loader hands the same cursor in again.
        screen.pause().stop().restart().start().resume();
        // Idles after replaying leave and return on the stored controller; the list must still
        // hold the same 20 names.
        idle();
        assertEquals(apps(20, 1), names(f));

        // The page navigator shows the next page.
        final Spinner pages = f.getChildFragmentManager().findFragmentById(R.id.fragment__cppn).getView()
                .findViewById(R.id.fad7_f5f48ccd__fragment__cppn__spinner);
        // The navigator is a child fragment of the list fragment; the spinner's parent is the view
        // that is shown or hidden.
        assertEquals(View.VISIBLE, ((View) pages.getParent()).getVisibility());
        pages.setSelection(1);
        // Position 1 is the second page; the wait ends once the adapter holds fewer than 21 items,
        // meaning the new page has replaced the first.
        waitFor(() -> list(f).getAdapter().getItemCount() < 21);
        assertEquals(apps(0, 0), names(f));
    }

    @Test
    public void aRecycledRowShowsTheThumbnailOfItsNewRecordAfterTheOldDecodeEnds() throws Exception {
        // Two records give two rows, each starting one thumbnail decode.
        record(2);
        // The thumbnail decodes wait for the test to run them.
        final List<Runnable> decodes = new ArrayList<>();
        // Decode tasks are collected instead of run, so the test decides when and in which order
        // each finishes.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        final RecyclerView list = list(open(true, true));
        // One decode per laid-out row: index 0 for the first row, index 1 for the second.
        assertEquals(2, decodes.size());
        // The second row is drawn again while its thumbnail decodes.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 1);
        // Decode 1 finishes only after its row was rebound, and its result must still reach the
        // row.
        decodes.get(1).run();
        idle();
        final ImageView second = list.getChildAt(1).findViewById(R.id.image__thumbnail);
        assertEquals(View.VISIBLE, second.getVisibility());

        // The first row, its decode still running, is recycled for the second, whose thumbnail is cached.
        final RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        // Holder 0 is rebound to position 1 while decode 0 is still pending. Decode 0 finishing
        // afterwards must not put the first record's thumbnail back, and assertSame shows the
        // cached Bitmap of record 1 is reused.
        list.getAdapter().bindViewHolder(holder, 1);
        decodes.get(0).run();
        idle();
        assertSame(((BitmapDrawable) second.getDrawable()).getBitmap(), ((BitmapDrawable) ((ImageView) holder.itemView
                .findViewById(R.id.image__thumbnail)).getDrawable()).getBitmap());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndAfterwardsItsFiles() throws Exception {
        // Two records; "App 1" is the newer one and so the first row.
        record(2);
        final List<File> files = new ArrayList<>();
        // The row's photo and thumbnail file paths are saved before the delete, so the test can
        // later check when they disappear.
        try (Cursor c = app.getContentResolver().query(records, null, "app_name=?", new String[]{"App 1"}, null)) {
            c.moveToFirst();
            for (String column : new String[]{"photo_uri", "photo_thumbnail_uri"})
                files.add(new File(Uri.parse(c.getString(c.getColumnIndex(column))).getPath()));
        }
        final FailedLoginsFragment f = open(true, true);
        // The row's menu image opens a popup, and item 0 of its list is clicked.
        list(f).getChildAt(0).findViewById(R.id.image__menu).performClick();
        final ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        idle();
        // The confirmation dialog is looked up with FragmentBase's class name as its tag.
        final FragmentBase dialog = (FragmentBase) f.getFragmentManager().findFragmentByTag(FragmentBase.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        // While the dialog only asks, no service has started and both rows remain.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(Arrays.asList("App 1", "App 0"), names(f));

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming queues a CPOExecutor start with the batch. It does not run by itself, so it
        // is created here and given start id 1.
        final Intent batch = shadowOf(app).getNextStartedService();
        assertEquals(CPOExecutor.class.getName(), batch.getComponent().getClassName());
        Robolectric.buildService(CPOExecutor.class, batch).create().startCommand(0, 1);
        // Waits until the row has left the list and a further service has been queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null && names(f).equals(Arrays.asList("App 0")));
        // The files outlive the row: they still exist after the batch and go only once that next
        // service runs.
        assertTrue(files.get(0).isFile() && files.get(1).isFile());
        AppLockServiceTest.runNextStartedService();
        assertFalse(files.get(0).exists() || files.get(1).exists());
    }

    @Test
    public void theEnableButtonAsksForTheCameraThenTheOverlayWhileAPermissionIsMissing() {
        // Both permissions missing: the content is hidden and the enable button is shown.
        FailedLoginsFragment f = open(false, false);
        final View enable = f.getView().findViewById(R.id.button__enable);
        assertEquals(View.GONE, f.getView().findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, enable.getVisibility());
        // An interrupted request and a denied one are not asked again.
        for (int[] answer : new int[][]{{}, {PackageManager.PERMISSION_DENIED}}) {
            // Two rounds: an empty results array gives a null answer, an interrupted request, and
            // then an explicit denial. After each, nothing else is started and the button stays.
            enable.performClick();
            // The permission screen is another app's window: the screen waits for its answer.
            Broadcasts.sendInternalBroadcast(app, new Intent(BaseActivity.ACTION_USER_LEFT_APP));
            // Despite the left-app broadcast sent while the request is out, the screen must not be
            // finishing.
            idle();
            assertFalse(f.getActivity().isFinishing());
            answer(f.getActivity(), answer);
            assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
            assertEquals(View.VISIBLE, enable.getVisibility());
        }
        // Allowed, the overlay permission comes next.
        enable.performClick();
        idle();
        // The grant is applied to the shadow before the answer, as the system would already have
        // granted it by then.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(f.getActivity(), PackageManager.PERMISSION_GRANTED);
        // With the camera allowed and overlays still denied, the next activity started is the
        // system overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(f.getActivity()).getNextStartedActivity().getAction());

        // A fresh screen with both permissions granted shows its content and hides the button.
        f = open(true, true);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.button__enable).getVisibility());
    }
}
