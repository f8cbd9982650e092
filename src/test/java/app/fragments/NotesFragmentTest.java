/*
 * Covers the private notes screen over PrivateNoteProvider. open starts MainActivity, selects the
 * notes item, builds the started BaseActivity and waits for the list's adapter. Notes are added
 * and edited through the text input dialog via dialog, input and click. rows and insert go to the
 * provider directly, using PrivateNoteContract's encryption, so stored values can be checked
 * against the screen. waitUntil advances the main looper's clock by 20 ms each round, so delayed
 * work runs too. The activity field must be set by open before list, dialog or newNote are used.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.providers.PrivateNoteProvider;
import app.providers.PrivateNoteProvider.PrivateNoteContract;
import bratania.android.fad7.FragmentBase;
import bratania.android.simpleprovider.ProviderUris;

/**
 * The notes screen, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri uri = ProviderUris.getContentUri(context, PrivateNoteProvider.class, PrivateNoteContract.class);
    /**
     * Set by open; list, dialog and newNote all read from it.
     */
    private BaseActivity activity;

    /**
     * Opens the notes screen as the main menu does and waits for its first page.
     */
    private void open() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action__notes);
        activity = Robolectric.buildActivity(BaseActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // An adapter on the list marks the first page as loaded.
        waitUntil(() -> list().getAdapter() != null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fragment__recycler_view);
    }

    /**
     * The loaders run in the background: runs the main looper (and its frames) until the condition holds.
     */
    private static void waitUntil(BooleanSupplier condition) {
        // Up to 300 rounds, each a 10 ms sleep and a 20 ms looper advance, before the final assert
        // decides.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // idleFor moves the looper clock forward, running messages posted with delays of up to
            // 20 ms that a plain idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * @return the hints the list shows, top to bottom.
     */
    private List<String> shownHints() {
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            final TextView hint = list().getChildAt(i).findViewById(R.id.text__hint);
            // Rows without a hint view, such as the page footer, are skipped.
            if (hint != null)
                result.add(hint.getText().toString());
        }
        return result;
    }

    private void waitForHints(String... hints) {
        // Compares the whole list in order, so an extra or a missing row keeps it waiting.
        waitUntil(() -> shownHints().equals(Arrays.asList(hints)));
    }

    /**
     * @return the dialog on top, after the looper ran.
     */
    private FragmentBase dialog() {
        // Idles first so that a dialog shown by a click just performed has been committed and can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentBase) activity.getSupportFragmentManager().findFragmentByTag(FragmentBase.class.getName());
    }

    private static void click(FragmentBase dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Lets the button's handling, and anything it posts, run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText input(FragmentBase dialog) {
        return dialog.getDialog().findViewById(R.id.fad7_f5f48ccd__fragment__text_input__text);
    }

    private void newNote(String text) {
        // The new note item is on the notes screen's own menu, not on MainActivity's.
        shadowOf(activity).clickMenuItem(R.id.action__new_note);
        final FragmentBase dialog = dialog();
        input(dialog).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * @return {id, hint, note} of each row, newest first.
     */
    private List<String[]> rows() {
        final List<String[]> result = new ArrayList<>();
        // Ordered by _date_modified with the newest first; pause keeps the stamps distinct.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_id", "hint", "note"},
                null, null, "_date_modified DESC")) {
            while (c.moveToNext())
                result.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        return result;
    }

    private void insert(String text) {
        final ContentValues values = new ContentValues();
        values.put("hint", text);
        // The hint is stored in clear and the note encrypted, the same split the screen writes,
        // except that the full text serves as the hint.
        values.put("note", PrivateNoteContract.encryptNote(context, text));
        context.getContentResolver().insert(uri, values);
    }

    private static void pause() throws InterruptedException {
        // Rows stamped in the same millisecond would have no order.
        Thread.sleep(5);
    }

    @Test
    public void newNotesAreStoredEncryptedWithAShortHintAndListedNewestFirst() throws Exception {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment__recycler_empty_text).getVisibility());

        newNote("Buy milk and eggs");
        // A long text's hint keeps its leading words plus an ellipsis: "Buy milk and eggs" becomes
        // "Buy milk and…".
        waitForHints("Buy milk and\u2026");
        pause();
        newNote("Call Bob");
        waitForHints("Call\u2026", "Buy milk and\u2026");

        final List<String[]> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Call\u2026", rows.get(0)[1]);
        // The stored note differs from the typed text and decrypts back to it.
        assertNotEquals("Call Bob", rows.get(0)[2]);
        assertEquals("Call Bob", PrivateNoteContract.decryptNote(context, rows.get(0)[2]));
        assertEquals("Buy milk and eggs", PrivateNoteContract.decryptNote(context, rows.get(1)[2]));

        // An empty text adds nothing.
        newNote("");
        assertEquals(2, rows().size());
    }

    @Test
    public void aTapEditsTheDecryptedNoteAndTheClearButtonAsksBeforeDeleting() throws Exception {
        // Inserted directly with the full text as its hint, so the row shows it uncut.
        insert("Old secret text");
        open();
        waitForHints("Old secret text");

        // A tap opens the edit dialog filled with the decrypted note; saving rewrites both the
        // hint ("Brand new…") and the encrypted note.
        list().getChildAt(0).performClick();
        final FragmentBase edit = dialog();
        assertEquals("Old secret text", input(edit).getText().toString());
        input(edit).setText("Brand new secret");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        waitForHints("Brand new\u2026");
        final String[] row = rows().get(0);
        assertEquals("Brand new\u2026", row[1]);
        assertEquals("Brand new secret", PrivateNoteContract.decryptNote(context, row[2]));

        list().getChildAt(0).findViewById(R.id.image__clear).performClick();
        final FragmentBase ask = dialog();
        // The delete prompt names the note by its hint.
        assertEquals(context.getString(R.string.ptext__delete_note_x, "Brand new\u2026"),
                ((TextView) ask.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the row; the positive one below deletes it and the empty text
        // shows again.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows().size());

        list().getChildAt(0).findViewById(R.id.image__clear).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().size());
        waitForHints();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment__recycler_empty_text).getVisibility());
    }

    @Test
    public void moreNotesThanAPageAreReachedThroughThePageNavigator() throws Exception {
        // The oldest note is written first, then 20 more, so 21 notes sorted newest first leave it
        // alone on page two.
        insert("The oldest");
        pause();
        // Notes 0 to 19 are inserted without pauses; their order among themselves does not matter,
        // since only page two is checked.
        for (int i = 0; i < 20; i++)
            insert("Note " + i);
        open();
        waitUntil(() -> list().getAdapter().getItemCount() == 20 + 1); // a page and its footer
        final Spinner pages = activity.findViewById(R.id.fad7_f5f48ccd__fragment__cppn__spinner);
        // Two entries in the navigator's spinner: a page of 20 notes and a page of 1.
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);

        // Selecting the second page shows only the oldest note.
        pages.setSelection(1);
        waitForHints("The oldest");
    }
}
