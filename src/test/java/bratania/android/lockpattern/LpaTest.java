/*
 * Robolectric tests start the lock pattern activity Lpa from its IntentBuilder's intent, with
 * broadcast pending intents for success ("ok") and for failure or cancel ("failed") whose sent
 * actions are read back from the shadow application. Patterns are drawn with touch events through
 * LockPatternViewTest.draw, and the main looper is then idled so the activity's response runs
 * before the assertions. The create test reads the stored pattern from LpSettings.Security and
 * decodes it with LpEncrypter. The compare tests first store an encrypted pattern the same way,
 * and one of them renders the view into a bitmap to see whether the lines of a wrong pattern are
 * drawn.
 */
package bratania.android.lockpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.applock.bloquearaplicaciones.R;

import app.utils.LpEncrypter;
import bratania.android.lockpattern.widget.LockPatternView;
import bratania.android.lockpattern.widget.LockPatternViewTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * {@link Lpa} started through its builder's intent, with the app's manifest and encrypter.
 */
@RunWith(RobolectricTestRunner.class)
public class LpaTest {

    /**
     * Broadcasts recorded on this application's shadow add up across every start within one test,
     * so later checks in a test still list the actions sent earlier.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through its lifecycle up to visible, so the pattern view has a
     * size and draw can work out touch points from it.
     */
    private Lpa start(Lpa.IntentBuilder builder) {
        builder.setOkPendingIntent(PendingIntent.getBroadcast(app, 1, new Intent("ok"), PendingIntent.FLAG_IMMUTABLE))
                .setCancelledPendingIntent(PendingIntent.getBroadcast(app, 2, new Intent("failed"), PendingIntent.FLAG_IMMUTABLE));
        return Robolectric.buildActivity(Lpa.class, builder.getIntent()).setup().get();
    }

    /**
     * Idling the main looper after the touches runs work the activity posted in response, such as
     * finishing, before the caller asserts.
     */
    private static void draw(Lpa lpa, int... ids) {
        LockPatternViewTest.draw(lpa.findViewById(R.id.lockpattern__view_lock_pattern), ids);
        ShadowLooper.idleMainLooper();
    }

    /**
     * @return the actions of the broadcasts that the pending intents sent.
     */
    private List<String> sent() {
        // Actions are listed in the order the broadcasts were sent, so the assertions check the
        // order as well as the count.
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    /**
     * Builds the list in the same form as LpEncrypter.decrypt returns, so the two compare equal
     * with assertEquals.
     */
    private static List<LockPatternView.Cell> cells(int... ids) {
        final List<LockPatternView.Cell> cells = new ArrayList<>();
        for (int id : ids)
            cells.add(LockPatternView.Cell.of(id));
        return cells;
    }

    /**
     * Create mode takes a first drawing and then a confirming one, and stores the pattern only
     * when the two match.
     */
    @Test
    public void createModeStoresTheConfirmedPatternThroughLpEncrypterAndSendsSuccess() {
        final Lpa lpa = start(Lpa.IntentBuilder.newPatternCreator(app));

        // A confirmation that differs stores nothing and starts again.
        draw(lpa, 0, 1, 2, 5);
        // The confirmation 0,1,2,4 differs from 0,1,2,5 in its last cell, so nothing is stored and
        // the activity keeps running.
        draw(lpa, 0, 1, 2, 4);
        assertNull(LpSettings.Security.getPattern(app));
        assertFalse(lpa.isFinishing());

        // After the mismatch this drawing counts as a new first drawing, so the pattern is still
        // not stored until the confirmation that follows.
        draw(lpa, 0, 1, 2, 5);
        assertNull(LpSettings.Security.getPattern(app));
        draw(lpa, 0, 1, 2, 5);
        // The stored value is the encrypted pattern; decrypting it gives back cells 0, 1, 2 and 5
        // in drawing order.
        assertEquals(cells(0, 1, 2, 5), new LpEncrypter().decrypt(app, LpSettings.Security.getPattern(app)));
        assertEquals(Arrays.asList("ok"), sent());
        assertTrue(lpa.isFinishing());
    }

    /**
     * One test covers three activity starts: success, running out of tries, and cancel. sent()
     * keeps growing across all three.
     */
    @Test
    public void compareModeSucceedsOnTheRightPatternAndFailsAfterTheWrongTriesOrOnCancel() {
        // Stores the pattern encrypted just as create mode stores it, so the comparator has
        // something to check against.
        LpSettings.Security.setPattern(app, new LpEncrypter().encrypt(app, cells(0, 1, 2, 5)));

        Lpa lpa = start(Lpa.IntentBuilder.newPatternComparator(app));
        // Three cells that are a prefix of the stored four do not match; one wrong try leaves the
        // activity running.
        draw(lpa, 0, 1, 2);
        assertFalse(lpa.isFinishing());
        draw(lpa, 0, 1, 2, 5);
        assertTrue(lpa.isFinishing());
        assertEquals(Arrays.asList("ok"), sent());

        // The second start still sees the "ok" from the first, which is why the lists below begin
        // with it.
        lpa = start(Lpa.IntentBuilder.newPatternComparator(app));
        final int maxRetries = app.getResources().getInteger(R.integer.lockpattern__max_retries);
        // Draws a wrong pattern maxRetries - 1 times. With maxRetries of 5, for example, four
        // wrong tries leave the activity open and nothing new is sent.
        for (int i = 1; i < maxRetries; i++)
            draw(lpa, 3, 4, 5);
        assertFalse(lpa.isFinishing());
        assertEquals(Arrays.asList("ok"), sent());
        // This is the maxRetries-th wrong try, which finishes the activity and sends the cancelled
        // pending intent.
        draw(lpa, 3, 4, 5);
        assertTrue(lpa.isFinishing());
        assertEquals(Arrays.asList("ok", "failed"), sent());

        // Cancelling sends the same "failed" broadcast as running out of tries.
        lpa = start(Lpa.IntentBuilder.newPatternComparator(app));
        final View cancel = lpa.findViewById(R.id.lockpattern__button_cancel);
        cancel.performClick();
        assertTrue(lpa.isFinishing());
        assertEquals(Arrays.asList("ok", "failed", "failed"), sent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLinesOfAWrongPatternShowUnlessTheSettingHidesThem() {
        LpSettings.Security.setPattern(app, new LpEncrypter().encrypt(app, cells(0, 1, 2, 5)));
        // The same wrong drawing is checked once with lines shown and once with them hidden.
        for (boolean hidden : new boolean[]{false, true}) {
            LpSettings.Display.setPatternLinesHidden(app, hidden);
            final Lpa lpa = start(Lpa.IntentBuilder.newPatternComparator(app));
            // Cells 0 and 1 do not match the stored pattern, so the view shows a wrong pattern.
            draw(lpa, 0, 1);
            final View view = lpa.findViewById(R.id.lockpattern__view_lock_pattern);
            // A new ARGB_8888 bitmap is all zero pixels, so a zero at the sampled point means
            // nothing was drawn there.
            final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Half way between the centres of cells 0 and 1 there is only the line.
            assertEquals(hidden, bitmap.getPixel(view.getWidth() / 3, view.getHeight() / 6) == 0);
        }
    }
}
