/*
 * Drives the private media screen end to end under Robolectric. A documents provider, Docs, serves
 * files from a temp folder made fresh for each test, and the screen reaches it through picker and
 * create-document results that the tests feed in. The MediaEncrypterService built in setup is both
 * the binder the screen binds to and the instance whose onStartCommand startService calls, so
 * bound and started calls share one service. Robolectric only records service starts, so each test
 * takes the recorded intent, runs it itself, and then polls the list with await. The static gate
 * latch lets a test hold the provider's file opens to catch an import or export midway.
 */
package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.providers.PrivateMediaProvider;
import app.providers.PrivateMediaProvider.PrivateMediaContract;
import app.providers.TmpMediaProvider;
import app.services.AppLockService;
import app.services.MediaEncrypterService;
import app.utils.AppSettings;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.tfp.TempFileProvider;

/**
 * Private media imported, viewed, played, exported and deleted through the screen that
 * MainActivity opens, with the manifest's MediaEncrypterService bound to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMediaFragmentTest {

    /**
     * Authority the Docs provider is registered under; every document URI the tests build uses it.
     */
    private static final String DOCS = "media.test.documents";
    /**
     * Static so the Docs provider, which Robolectric instantiates itself, can read it; setup
     * points it at a fresh temp folder for each test.
     */
    private static File dir;
    /**
     * A count of zero lets openFile pass at once; a test swaps in a latch of one to stall opens
     * and counts it down to release them. Volatile because the provider may read it on a thread
     * other than the test's.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * The picker's side, a documents provider over a folder as the resolver calls it; opening a document waits for
     * the gate.
     */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes only from the document id's extension: photo.png gives image/png,
         * clip.webm gives video/webm, and anything else, such as notes.txt, gives text/plain,
         * which the import test expects the screen to refuse.
         */
        @Override public String getType(Uri uri) {
            final String id = DocumentsContract.getDocumentId(uri);
            return id.endsWith(".png") ? "image/png" : id.endsWith(".webm") ? "video/webm" : "text/plain";
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row whatever the projection or selection: the id doubles as the display
            // name, and the size is the file's length, which is zero if the file is missing.
            final MatrixCursor c = new MatrixCursor(new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
            final String id = DocumentsContract.getDocumentId(uri);
            c.addRow(new Object[] {id, new File(dir, id).length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Waits at most 20 seconds; on timeout the result of await is ignored and the file
            // opens anyway, while an interrupt becomes FileNotFoundException.
            try { gate.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new FileNotFoundException(); }
            // The document id is used as a file name inside dir, so out.png and lost.png from the
            // export test land beside the imported files.
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts)
                throws FileNotFoundException {
            // Requests carrying a size hint, as thumbnail loads send, are refused; typed opens
            // without one go to the default implementation.
            if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE))
                throw new FileNotFoundException("no thumbnails here");
            return super.openTypedAssetFile(uri, type, opts);
        }
        @Override public Bundle call(String method, String arg, Bundle extras) { // DocumentsContract.deleteDocument
            // Only deleteDocument is handled, by removing the file named by the uri in extras; the
            // check that lost.png is gone after a failed export depends on this.
            if ("android:deleteDocument".equals(method))
                new File(dir, DocumentsContract.getDocumentId(extras.getParcelable("uri"))).delete();
            return null;
        }
        /**
         * Insert, delete and update through the resolver do nothing; files change only through
         * openFile, call and the test's own helpers.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Built once in setup; its binder is what the screen's bindService receives, and startService
     * drives this same instance.
     */
    private ServiceController<MediaEncrypterService> service;
    /**
     * Kept so a test can walk the screen through its lifecycle.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity screen;
    /**
     * Set only by the first test; while it is null, pick skips the simulated picker windows, and
     * window must not be called.
     */
    private AppLockService lock;
    /**
     * The screen's list; item scans only the children currently attached to it.
     */
    private RecyclerView list;

    @Before
    public void openTheScreen() throws Exception {
        // A fresh folder per test, so the files and deletions of one test never meet another's.
        dir = Files.createTempDirectory("docs").toFile();
        gate = new CountDownLatch(0);
        final ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        // Registers Docs under DOCS so the resolver routes document URIs to it.
        Robolectric.buildContentProvider(Docs.class).create(info);
        final ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = info;
        // Lists the provider as answering the documents-provider intent, so lookups for documents
        // providers find it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
        // Robolectric's pipe is a file: the provider's pipe writer runs at once so a reader sees all of it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Created but never started; the test runs its work through startService.
        service = Robolectric.buildService(MediaEncrypterService.class).create();
        // Any bindService for this component gets this instance's binder, so the screen and the
        // test talk to one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaEncrypterService.class), service.get().onBind(null));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        final Toolbar bar = main.findViewById(R.id.fad7_f5f48ccd__activity_with_fragments__toolbar);
        // Opens the screen the way a user would, from the main toolbar menu; true means the item
        // was handled.
        assertTrue(main.onOptionsItemSelected(bar.getMenu().findItem(R.id.action__private_media)));
        // Building from the recorded intent runs the screen exactly as MainActivity asked for it.
        controller = Robolectric.buildActivity(BaseActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(
                R.id.fad7_f5f48ccd__activity_with_fragments__container) instanceof PrivateMediaFragment);
        list = screen.findViewById(R.id.fragment__recycler_view);
        idle();
        shadowOf(app).clearStartedServices(); // the screen's bind intent
    }

    @Test
    public void importEncryptsTheFileListsItAndDeletesTheOriginal() throws Exception {
        // With this setting on, a finished import removes the source document, which is checked
        // below by photo.png vanishing from dir.
        AppSettings.MediaSetting.setDeleteOriginalMediaAfterEncrypting(app, true);
        // With the app lock on, the picker's window leaves the screen that waits for it open.
        lock = Robolectric.buildService(AppLockService.class).create().get();
        // The app's own window comes up first, so the lock sees the app in front before the picker
        // appears.
        window(app.getPackageName());
        final byte[] bytes = write("photo.png", 40000);
        final long id = importDocument("photo.png");
        try (Cursor c = row(id)) {
            assertEquals("photo.png", c.getString(c.getColumnIndexOrThrow("original_name")));
            assertEquals("image/png", c.getString(c.getColumnIndexOrThrow("mime")));
            // A png import is stored with type 0.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("type")));
            final byte[] encrypted = Files.readAllBytes(file(c).toPath());
            // Same length but different bytes: the stored file has the original's length and is
            // not a plain copy.
            assertEquals(bytes.length, encrypted.length);
            assertFalse(Arrays.equals(bytes, encrypted));
        }
        assertFalse(new File(dir, "photo.png").exists());

        write("notes.txt", 10);
        pick("notes.txt");
        // An unsupported type stops before any service start, so no row is added beyond the photo.
        assertEquals(app.getString(R.string.text__unsupported_file_type), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, rows(null));

        // Another app's window, with no answer pending, closes the screen.
        window("com.example.other");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelStopsARunningImport() throws Exception {
        write("photo.png", 3000);
        // Holds the import in Docs.openFile so the cancel icon can be caught while the import
        // runs.
        gate = new CountDownLatch(1);
        pick("photo.png");
        startService(MediaEncrypterService.class);
        final Uri temp = ProviderUris.getContentUri(app, TempFileProvider.class, TempFileProvider.TempFileColumns.class);
        // Waits for the row's cancel icon and one temp file, which show that the import has begun
        // and made its scratch file.
        await(() -> item(R.id.image__cancel, null) != null && count(temp) == 1);
        item(R.id.image__cancel, null).findViewById(R.id.image__cancel).performClick();
        // The cancel tap records a second start of the encrypter, which is run here as the system
        // would run it.
        startService(MediaEncrypterService.class);
        await(() -> item(R.id.image__cancel, null) == null);
        // Releasing the stalled open only after the row is gone shows that the cancelled import
        // ends without a row and its temp file is removed.
        gate.countDown();
        await(() -> count(temp) == 0);
        assertEquals(0, rows(null));
    }

    @Test
    public void aPhotoOpensDecryptedAndAVideoPlays() throws Exception {
        final byte[] bytes = write("photo.png", 5000);
        final long photo = importDocument("photo.png");
        item(R.id.text__display_name, "photo.png").findViewById(R.id.container__thumbnail).performClick();
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewer gets a TmpMediaProvider URI for the row id rather than the encrypted file,
        // and the checks below read through that URI.
        assertEquals(TmpMediaProvider.buildPrivateMediaUri(app, photo), view.getData());
        assertEquals("image/png", resolver.getType(view.getData()));
        try (Cursor c = resolver.query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("photo.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(view.getData())) {
            // The URI yields the original bytes, not the stored encrypted ones.
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Back from the photo viewer: the loader hands the same cursor in again.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNotNull(item(R.id.text__display_name, "photo.png"));

        // A 32 by 24 WebM built by webm, so the player has a real track to find.
        Files.write(new File(dir, "clip.webm").toPath(), webm(32, 24));
        final long video = importDocument("clip.webm");
        item(R.id.text__display_name, "clip.webm").findViewById(R.id.container__thumbnail).performClick();
        final ActivityController<BaseActivity> hostController = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        final BaseActivity host = hostController.get();
        final Player player = ((StyledPlayerView) host.findViewById(R.id.simple_exo_player)).getPlayer();
        assertEquals(TmpMediaProvider.buildPrivateMediaUri(app, video), player.getCurrentMediaItem().localConfiguration.uri);
        // The spinner shows until the player has tracks and has left buffering, and then hides.
        assertEquals(View.VISIBLE, host.findViewById(R.id.progress_bar).getVisibility());
        await(() -> !player.getCurrentTracks().isEmpty() && player.getPlaybackState() != Player.STATE_BUFFERING);
        assertEquals(View.GONE, host.findViewById(R.id.progress_bar).getVisibility());
        final Tracks.Group group = player.getCurrentTracks().getGroups().get(0);
        // The player reports the VP8 track with the width written into the file.
        assertEquals("video/x-vnd.on2.vp8", group.getTrackFormat(0).sampleMimeType);
        assertEquals(32, group.getTrackFormat(0).width);

        // Turned, the screen is made again from its saved state and plays the video again.
        hostController.recreate();
        final Player again = ((StyledPlayerView) hostController.get().findViewById(R.id.simple_exo_player)).getPlayer();
        assertEquals(TmpMediaProvider.buildPrivateMediaUri(app, video), again.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void exportWritesTheOriginalWhileTheRowIsHidden() throws Exception {
        final byte[] bytes = write("photo.png", 3000);
        final long id = importDocument("photo.png");
        menu("photo.png", R.id.action__export);
        final Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // Stalls the export's write so the row can be caught while it is hidden.
        gate = new CountDownLatch(1);
        final Uri out = DocumentsContract.buildDocumentUri(DOCS, "out.png");
        // Answers the create-document request with a document in dir that does not exist yet; it
        // is made when the app opens it for writing.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(out));
        startService(MediaEncrypterService.class);
        // While the export runs, the photo row is gone from the list and a cancel icon shows,
        // matching zero visible rows in the provider.
        await(() -> item(R.id.text__display_name, "photo.png") == null && item(R.id.image__cancel, null) != null);
        assertEquals(0, rows("visible=1"));
        gate.countDown();
        await(() -> item(R.id.text__display_name, "photo.png") != null);
        assertEquals(1, rows("visible=1"));
        // The exported file holds the original bytes, not the encrypted ones.
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "out.png").toPath()));

        // An export that fails, its encrypted file gone, deletes the document that the picker made for it.
        try (Cursor c = row(id)) {
            // Removing the encrypted file makes the next export fail.
            assertTrue(file(c).delete());
        }
        menu("photo.png", R.id.action__export);
        final Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        final File lost = new File(dir, "lost.png");
        // A real picker would create the target document, so the test creates lost.png itself.
        assertTrue(lost.createNewFile());
        shadowOf(screen).receiveResult(again, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(DOCS, lost.getName())));
        startService(MediaEncrypterService.class);
        await(() -> item(R.id.text__display_name, "photo.png") != null);
        assertEquals(app.getString(R.string.text__io_error), ShadowToast.getTextOfLatestToast());
        // The failure path removed it through Docs.call.
        assertFalse(lost.exists());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndTheFiles() throws Exception {
        write("photo.png", 3000);
        final long id = importDocument("photo.png");
        final File encrypted;
        try (Cursor c = row(id)) {
            // The path is kept to show that the file outlives its row until the cleaner runs.
            encrypted = file(c);
        }
        menu("photo.png", R.id.action__delete);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing starts before the dialog is confirmed.
        assertNull(shadowOf(app).getNextStartedService());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming queues the delete as a CPOExecutor start.
        startService(CPOExecutor.class);
        await(() -> rows(null) == 0);
        // The row is gone but the encrypted file is still there; its removal waits for a temp-file
        // cleaner service.
        assertTrue(encrypted.isFile());
        // Polls until that cleaner start is recorded, since it may come after the row delete.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        startService(TempFileCleanerService.class);
        await(() -> !encrypted.exists());
    }

    /**
     * Advances the paused main looper by 20 ms of virtual time, running the tasks that fall due in
     * that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls up to 1000 times, each time running the looper and sleeping 10 ms of real time so
     * worker threads progress; that is about ten seconds before the final assert fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] write(String name, int size) throws Exception {
        final byte[] bytes = new byte[size];
        // Seeded by size, so equal sizes give identical content on every run.
        new Random(size).nextBytes(bytes);
        Files.write(new File(dir, name).toPath(), bytes);
        return bytes;
    }

    /** Picks a document through the screen's add button. */
    private void pick(String name) {
        screen.findViewById(R.id.button__add).performClick();
        final Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Models the picker's window appearing and the app's window coming back, as the lock would
        // see them.
        if (lock != null) { // the picker comes up, then goes
            window("com.android.documentsui");
            window(app.getPackageName());
        }
        // The screen must survive the round trip to the picker.
        assertFalse(screen.isFinishing());
        // Carries the grant flags a real picker returns, so the app can take persistable read
        // access.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildDocumentUri(DOCS, name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle();
    }

    /** The app lock sees a window of that package come up. */
    private void window(String pkg) {
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        lock.onAccessibilityEvent(event);
        // Events like this make the lock record service starts, which would otherwise be taken by
        // startService.
        shadowOf(app).clearStartedServices(); // its lock checks
        idle();
    }

    /** Imports a document and waits for its row to show in the list; gives the row id. */
    private long importDocument(String name) throws Exception {
        pick(name);
        // The pick records a start of the encrypter, which is run here to do the import.
        startService(MediaEncrypterService.class);
        await(() -> item(R.id.text__display_name, name) != null);
        // Finds the row id by original name, so each name should be imported only once per test.
        try (Cursor c = resolver.query(mediaUri(), new String[] {"_id"}, "original_name=?", new String[] {name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** Runs the next service that was started, as the system would. */
    private void startService(Class<? extends Service> cls) {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(intent, 0)); // declared in the manifest
        // The encrypter runs on the bound instance so the screen sees its work; other services get
        // a fresh instance for each start.
        if (cls == MediaEncrypterService.class)
            service.get().onStartCommand(intent, 0, 1);
        else
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
    }

    /** The list item holding a view of that id (with that text, if given), or null. */
    private View item(int viewId, String text) {
        // Only attached children are checked, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View v = list.getChildAt(i).findViewById(viewId);
            // When a text is given, viewId must be a TextView; the whole row is returned, not the
            // matched view.
            if (v != null && (text == null || text.contentEquals(((TextView) v).getText())))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Chooses an action of the item's pop-up menu. */
    private void menu(String name, int actionId) {
        item(R.id.text__display_name, name).findViewById(R.id.image__menu).performClick();
        idle();
        // Robolectric's latest popup is the item's menu, and its content view is the ListView of
        // entries.
        final ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicks each entry whose id matches; an id not in the menu clicks nothing.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == actionId)
                menu.performItemClick(null, i, i);
        idle();
    }

    private Uri mediaUri() {
        return ProviderUris.getContentUri(app, PrivateMediaProvider.class, PrivateMediaContract.class);
    }

    /**
     * A null selection counts every row; "visible=1" counts only rows that the list shows.
     */
    private int rows(String selection) {
        try (Cursor c = resolver.query(mediaUri(), null, selection, null, null)) {
            return c.getCount();
        }
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Leaves the cursor on its row; the caller must close it, as the tests do with
     * try-with-resources.
     */
    private Cursor row(long id) {
        final Cursor c = resolver.query(ProviderUris.getContentUri(app, PrivateMediaProvider.class,
                PrivateMediaContract.class, id), null, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static File file(Cursor row) {
        // The row's uri column holds a file URI whose path is the encrypted file.
        return new File(Uri.parse(row.getString(row.getColumnIndexOrThrow("uri"))).getPath());
    }

    /** A WebM holding one VP8 track of that size and an empty cluster. */
    private static byte[] webm(int width, int height) throws Exception {
        // Width and height are each written as one byte, so each must be below 256; 32 by 24 fits.
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes())),
                el(0x18538067, el(0x1549A966, el(0x2AD7B1, new byte[] {0x0F, 0x42, 0x40})),
                        el(0x1654AE6B, el(0xAE, el(0xD7, new byte[] {1}), el(0x83, new byte[] {1}),
                                el(0x86, "V_VP8".getBytes()), el(0xE0, el(0xB0, new byte[] {(byte) width}),
                                        el(0xBA, new byte[] {(byte) height})))),
                        el(0x1F43B675, el(0xE7, new byte[] {0}))));
    }

    /** An EBML element: its id, its size as an 8-byte number, its body. */
    private static byte[] el(int id, byte[]... body) throws Exception {
        // The bodies are joined first so that the size field can hold their total length.
        final byte[] content = cat(body);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the id bytes high to low, skipping only leading zero bytes: 0x4282 gives 42 82,
        // and 0xE7 gives E7.
        for (int shift = 24; shift >= 0; shift -= 8)
            if ((id >>> shift) != 0)
                out.write(id >>> shift);
        // A marker byte of 1 followed by seven more bytes makes an eight-byte size field.
        out.write(1);
        // Seven bytes, for shifts 48 down to 0, high byte first: a one-byte body gives 01 00 00 00
        // 00 00 00 01, so el(0xE7, {0}) is ten bytes long.
        for (int shift = 48; shift >= 0; shift -= 8)
            out.write((int) ((long) content.length >>> shift));
        out.write(content);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part);
        return out.toByteArray();
    }
}
