package bratania.android.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates ids that are unique within the process, such as loader ids and request codes.
 */
public final class IdGenerator {

    /**
     * The id that {@link #nextId()} hands out next.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Utility class.
     */
    private IdGenerator() {
    }// constructor

    /**
     * Gives a new id. Ids are positive; after {@link Integer#MAX_VALUE} they start again from
     * {@code 1}.
     *
     * @return the new id.
     */
    public static int nextId() {
        // A failed compareAndSet means another thread took an id in between, so the loop reads
        // again and retries.
        while (true) {
            final int current = NEXT_ID.get();
            // Wrapping to 1 instead of overflowing keeps ids positive: after Integer.MAX_VALUE
            // comes 1, never Integer.MIN_VALUE or 0.
            final int next = current == Integer.MAX_VALUE ? 1 : current + 1;
            if (NEXT_ID.compareAndSet(current, next))
                return current;
        }// while
    }// nextId()

}
