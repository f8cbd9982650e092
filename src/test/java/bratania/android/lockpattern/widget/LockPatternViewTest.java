package bratania.android.lockpattern.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drawing on the grid with touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    /**
     * Draws the given cells on a laid out view: down on the first, a move over each other, up
     * on the last.
     */
    public static void draw(View view, int... ids) {
        // All events share one down time, so they form a single gesture; each event time is 1 ms
        // later.
        final long time = SystemClock.uptimeMillis();
        for (int i = 0; i < ids.length; i++) {
            // Column is id % 3 and row is id / 3. Cell 5 on a 300 by 300 view is at x = 2.5 × 100
            // = 250, y = 1.5 × 100 = 150.
            final float x = (ids[i] % 3 + 0.5f) * view.getWidth() / 3;
            final float y = (ids[i] / 3 + 0.5f) * view.getHeight() / 3;
            final int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            // The up event repeats the last position, so the last cell is already added when the
            // pattern ends.
            if (i == ids.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void drawingCells0125GivesThoseCellsToTheListener() {
        final LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
        // Measured at 300 by 400, the view lays out square at 300, so draw() aims at a 300 by 300
        // grid.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(300, view.getHeight());

        final List<List<LockPatternView.Cell>> detected = new ArrayList<>();
        // The listener gets one list each time a gesture ends.
        view.setOnPatternListener(detected::add);
        // Going back over cell 1 does not add it again.
        draw(view, 0, 1, 2, 1, 5);
        final List<LockPatternView.Cell> expected = Arrays.asList(LockPatternView.Cell.of(0),
                LockPatternView.Cell.of(1), LockPatternView.Cell.of(2), LockPatternView.Cell.of(5));
        assertEquals(Arrays.asList(expected), detected);
        assertEquals(expected, view.getPattern());

        // A new touch starts a new pattern.
        draw(view, 4, 8);
        // The second gesture's list, not joined to the first.
        assertEquals(Arrays.asList(LockPatternView.Cell.of(4), LockPatternView.Cell.of(8)), detected.get(1));
    }
}
