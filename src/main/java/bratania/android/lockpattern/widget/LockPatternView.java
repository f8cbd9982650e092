package bratania.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of cells. The user draws a pattern by touching a cell and moving the finger over
 * the others; the pattern is the list of the touched cells, in order.
 */
public class LockPatternView extends View {

    /**
     * One cell of the grid. Ids run from {@code 0} (top left) to {@code 8} (bottom right), row by
     * row. There is one instance per id, so cells (and lists of them) compare with
     * {@code equals}.
     */
    public static final class Cell {

        /**
         * The grid's size: {@code 3} rows, {@code 3} columns.
         */
        private static final int SIZE = 3;

        /**
         * Filled once in the static block; of() never creates cells, which is why identity
         * equality is enough.
         */
        private static final Cell[] CELLS = new Cell[SIZE * SIZE];

        static {
            for (int i = 0; i < CELLS.length; i++)
                CELLS[i] = new Cell(i);
        }

        private final int id;

        private Cell(int id) {
            this.id = id;
        }// Cell()

        /**
         * Gets the cell of an id.
         *
         * @param id the id, {@code 0} to {@code 8}.
         * @return the cell.
         */
        public static Cell of(int id) {
            // An id outside 0 to 8 throws ArrayIndexOutOfBoundsException.
            return CELLS[id];
        }// of()

        /**
         * @return the id, {@code 0} to {@code 8}.
         */
        public int getId() {
            return id;
        }// getId()

        /**
         * @return the row, {@code 0} to {@code 2}.
         */
        private int getRow() {
            // Example: id 5 is row 1, column 2.
            return id / SIZE;
        }// getRow()

        /**
         * @return the column, {@code 0} to {@code 2}.
         */
        private int getColumn() {
            return id % SIZE;
        }// getColumn()

        @Override
        public String toString() {
            return "Cell[" + id + "]";
        }// toString()

    }// Cell

    /**
     * Listener of the drawing.
     */
    public interface OnPatternListener {

        /**
         * Called when the user lifts the finger after drawing a pattern of one cell or more.
         *
         * @param pattern the drawn cells, in order.
         */
        void onPatternDetected(List<Cell> pattern);

    }// OnPatternListener

    /**
     * Colour of a cell that is not in the pattern.
     */
    private static final int COLOR_CELL = Color.GRAY;

    /**
     * Colour of the pattern (its cells and lines) while drawing or when it is right.
     */
    private static final int COLOR_PATTERN = Color.rgb(0x21, 0x96, 0xf3);

    /**
     * Colour of the pattern when it is wrong.
     */
    private static final int COLOR_WRONG = Color.rgb(0xe5, 0x39, 0x35);

    /**
     * A touch counts for a cell within this part of the cell's size from its centre, so moving
     * diagonally does not catch the cells beside the way.
     */
    private static final float HIT_RADIUS_RATIO = 0.35f;

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Cell> pattern = new ArrayList<>();
    private OnPatternListener onPatternListener;
    private boolean linesHidden = false;
    private boolean patternWrong = false;
    private boolean drawing = false;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context) {
        this(context, null);
    }// LockPatternView()

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }// LockPatternView()

    /**
     * Sets the listener of the drawing.
     */
    public void setOnPatternListener(OnPatternListener listener) {
        onPatternListener = listener;
    }// setOnPatternListener()

    /**
     * Hides or shows the lines between the pattern's cells.
     *
     * @param hidden {@code true} to draw no lines.
     */
    public void setLinesHidden(boolean hidden) {
        linesHidden = hidden;
        invalidate();
    }// setLinesHidden()

    /**
     * Shows the pattern as wrong (or not). The next touch clears it.
     */
    public void setPatternWrong(boolean wrong) {
        patternWrong = wrong;
        invalidate();
    }// setPatternWrong()

    /**
     * Clears the pattern.
     */
    public void clearPattern() {
        pattern.clear();
        patternWrong = false;
        drawing = false;
        invalidate();
    }// clearPattern()

    /**
     * @return a copy of the drawn cells, in order.
     */
    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }// getPattern()

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid is square: the smaller side wins.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Example: 600 wide and 900 high gives a 600 by 600 view.
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }// onMeasure()

    private float getCellWidth() {
        // Example: width 600 with padding 30 on each side gives cells 180 wide; column 0 is
        // centred at 30 + 90 = 120.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) Cell.SIZE;
    }// getCellWidth()

    private float getCellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) Cell.SIZE;
    }// getCellHeight()

    private float getCenterX(Cell cell) {
        return getPaddingLeft() + (cell.getColumn() + 0.5f) * getCellWidth();
    }// getCenterX()

    private float getCenterY(Cell cell) {
        return getPaddingTop() + (cell.getRow() + 0.5f) * getCellHeight();
    }// getCenterY()

    /**
     * Finds the cell that a touch hits.
     *
     * @return the cell, or {@code null} if the touch is not near enough to any cell's centre.
     */
    private Cell findCell(float x, float y) {
        // Example: cells 180 pixels wide give a radius of 63, so neighbouring hit circles (180
        // apart) never overlap and the first match is the only one.
        final float radius = Math.min(getCellWidth(), getCellHeight()) * HIT_RADIUS_RATIO;
        for (int id = 0; id < Cell.SIZE * Cell.SIZE; id++) {
            final Cell cell = Cell.of(id);
            final float dx = x - getCenterX(cell);
            final float dy = y - getCenterY(cell);
            if (dx * dx + dy * dy <= radius * radius)
                return cell;
        }
        return null;
    }// findCell()

    /**
     * Adds the cell at a touch to the pattern, if there is one and it is not in the pattern yet.
     */
    private void addCellAt(float x, float y) {
        final Cell cell = findCell(x, y);
        // A cell joins the pattern once at most, so a pattern holds 1 to 9 cells.
        if (cell != null && !pattern.contains(cell))
            pattern.add(cell);
    }// addCellAt()

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view takes no touches and leaves the current pattern as drawn.
        if (!isEnabled())
            return false;

        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern and clears the wrong look that
                // setPatternWrong left.
                clearPattern();
                drawing = true;
                addCellAt(touchX, touchY);
                break;

            case MotionEvent.ACTION_MOVE:
                // Older points of a batched move come first, so no cell passed over is lost.
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(touchX, touchY);
                break;

            case MotionEvent.ACTION_UP:
                // The lift point may lie on a cell that no move reached.
                addCellAt(touchX, touchY);
                drawing = false;
                // A touch that hits no cell ends without calling the listener. The listener gets a
                // copy, so later touches do not change it.
                if (!pattern.isEmpty() && onPatternListener != null)
                    onPatternListener.onPatternDetected(getPattern());
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without calling the listener.
                clearPattern();
                break;
        }// switch

        // Redrawn on every event so the trailing line follows the finger.
        invalidate();
        return true;
    }// onTouchEvent()

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float cellSize = Math.min(getCellWidth(), getCellHeight());
        final int patternColor = patternWrong ? COLOR_WRONG : COLOR_PATTERN;

        if (!linesHidden && !pattern.isEmpty()) {
            linePaint.setColor(patternColor);
            // Example: 180-pixel cells give a 15-pixel stroke.
            linePaint.setStrokeWidth(cellSize / 12);
            Cell last = pattern.get(0);
            for (int i = 1; i < pattern.size(); i++) {
                final Cell cell = pattern.get(i);
                canvas.drawLine(getCenterX(last), getCenterY(last), getCenterX(cell), getCenterY(cell), linePaint);
                last = cell;
            }
            // While drawing, a line follows the finger from the last cell.
            if (drawing)
                canvas.drawLine(getCenterX(last), getCenterY(last), touchX, touchY, linePaint);
        }

        // Cells are drawn after the lines so their dots cover the line ends.
        for (int id = 0; id < Cell.SIZE * Cell.SIZE; id++) {
            final Cell cell = Cell.of(id);
            final boolean inPattern = pattern.contains(cell);
            cellPaint.setColor(inPattern ? patternColor : COLOR_CELL);
            // Example: with 180-pixel cells, a cell in the pattern has radius 36 and any other
            // cell 18.
            canvas.drawCircle(getCenterX(cell), getCenterY(cell), cellSize * (inPattern ? 0.2f : 0.1f), cellPaint);
        }
    }// onDraw()

}// LockPatternView
