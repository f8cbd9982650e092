/*
 * Tests the dialog fragment and the page navigator inside a host fragment that acts as their
 * messenger provider. Each fragment sends its result as a Message through the host's Messenger.
 * The host's handler records the sender, the request id and a copy of the message for the
 * assertions. The page navigator counts the rows of a small in-memory provider in the background.
 * The test therefore runs the main looper until the navigator's spinner shows the expected page
 * count, then inserts more rows and waits for the recount.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.applock.bloquearaplicaciones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.fad7.fragments.PageNavigatorFragment;
import bratania.android.fad7.fragments.PagedCursorFragment;
import bratania.android.fad7.fragments.TextInputFragment;

/**
 * The dialogs and the page navigator reach their messenger providers.
 */
@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    private static final String AUTHORITY = "fad7.test.rows";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/rows");

    /**
     * A hosted fragment that records the last message of its fragments.
     */
    public static class HostFragment extends PagedCursorFragment implements MessengerProvider<FragmentBase> {
        /**
         * Set by the handler on the main looper; the tests read it only after idling that looper.
         */
        FragmentBase from;
        int requestId;
        Message message;
        final Messenger messenger = new Messenger(new FragmentMessageHandler() {
            @Override
            public void onMessage(FragmentBase from, int requestId, Message message) {
                super.onMessage(from, requestId, message);
                HostFragment.this.from = from;
                HostFragment.this.requestId = requestId;
                // A copy is kept because a handled Message can be recycled after dispatch, which
                // clears its fields.
                HostFragment.this.message = Message.obtain(message);
            }
        }.attach(this));

        @Override
        public Messenger getMessenger(FragmentBase from) {
            return messenger;
        }
    }

    /**
     * A table whose provider, like the project's, hands projection and selection to SQL.
     */
    public static class RowsProvider extends ContentProvider {
        /**
         * Holds an in-memory database, so each provider instance starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection and selection reach SQL unchanged, so a caller can ask for an expression
            // such as a row count.
            return db.query("rows", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ignores the values and lets SQLite assign the id, so each call adds exactly one row.
            db.insert("rows", "_id", new ContentValues());
            // This change notice is what lets the navigator recount after the later inserts.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Opens an ActivityWithFragments whose container holds a new HostFragment, under an AppCompat
     * theme, which AppCompat's AlertDialog needs.
     */
    private static HostFragment startHost() {
        final ActivityWithFragments.IntentBuilder builder = new ActivityWithFragments.IntentBuilder(
                RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
                .setFragmentClass(HostFragment.class);
        builder.setThemeRes(R.style.Theme_AppCompat_Light_NoActionBar);
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class,
                builder.getIntent()).setup().get();
        return (HostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    private static void click(FragmentBase dialog, int button) {
        // Idling first lets the shown dialog be created; idling after the click delivers the
        // resulting message to the host's handler.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dialogButtonsReachTheHandlerWithTheDialogsArgumentsAndTypedText() {
        final HostFragment host = startHost();
        final FragmentManager fm = host.getActivity().getSupportFragmentManager();

        final FragmentBase dialog = new FragmentBase(7, new MessengerProvider[]{host})
                .setMessage("Delete?")
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(fm);
        // Set after show; the host reads it back from the sender, which shows that the handler
        // receives this dialog itself.
        dialog.getArguments().putLong("row", 42L);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-3, host.message.what);
        assertEquals(7, host.requestId);
        assertEquals(42L, host.from.getArguments().getLong("row"));

        final FragmentBase input = new TextInputFragment().setText("draft")
                .setMessengerProviders(new MessengerProvider[]{host})
                .setRequestId(8)
                .setNegativeButton(android.R.string.cancel)
                .show(fm);
        shadowOf(Looper.getMainLooper()).idle();
        final EditText text = input.getDialog().findViewById(R.id.fad7_f5f48ccd__fragment__text_input__text);
        // The text field shows the preset text before it is edited.
        assertEquals("draft", text.getText().toString());
        text.setText("a note");
        // As the notes screen asks for a text: only the negative button is set, "OK" confirms.
        click(input, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-3, host.message.what);
        assertEquals(8, host.requestId);
        // The sender passed to the handler exposes the typed text at index 0.
        assertEquals("a note", host.from.getInputText(0).toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pageNavigatorCountsPagesSendsTheChosenOneAndRecounts() throws Exception {
        // Registers RowsProvider under the test authority before any insert, then adds 45 rows.
        Robolectric.setupContentProvider(RowsProvider.class, AUTHORITY);
        for (int i = 0; i < 45; i++)
            RuntimeEnvironment.getApplication().getContentResolver().insert(URI, null);

        final HostFragment host = startHost();
        final PageNavigatorFragment navigator = (PageNavigatorFragment) new PageNavigatorFragment()
                .setUri(URI).setRequestId(1).setMessengerProviders(new MessengerProvider[]{host});
        host.getChildFragmentManager().beginTransaction().add(R.id.fragment__cppn, navigator).commitNow();
        final Spinner pages = navigator.getView().findViewById(R.id.fad7_f5f48ccd__fragment__cppn__spinner);
        // 45 rows give 3 pages and 65 give 4, which fits a page size from 17 to 21.
        waitForPages(pages, 3);

        // Selecting the third page, index 2, sends a message whose arg1 is that index.
        pages.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.message.what);
        assertEquals(2, host.message.arg1);
        assertTrue(host.message.arg2 >= 0);
        assertEquals(1, host.requestId);

        for (int i = 0; i < 20; i++)
            RuntimeEnvironment.getApplication().getContentResolver().insert(URI, null);
        waitForPages(pages, 4);
        // The recount keeps the chosen page selected.
        assertEquals(2, pages.getSelectedItemPosition());
    }

    /**
     * The rows are counted in the background: runs the main looper until the count arrives.
     */
    private static void waitForPages(Spinner pages, int count) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms, so the assertion below reports a count that
        // never arrived.
        for (int i = 0; i < 500 && (pages.getAdapter() == null || pages.getAdapter().getCount() != count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, pages.getAdapter().getCount());
    }
}
