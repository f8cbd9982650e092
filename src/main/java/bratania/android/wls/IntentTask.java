package bratania.android.wls;

import android.content.Intent;

import bratania.android.common.util.IntentBuilder;

/**
 * A task, which a {@link WakeLockService2} runs for one intent that started it (see
 * {@link WakeLockService2#execute(Runnable)}).<br>
 * <br>
 * When its work is done, the task calls {@link #completeIntent()} to send the pending intents that
 * the start intent carries.
 */
public abstract class IntentTask implements Runnable {

    /**
     * The intent which started the service.
     */
    private final Intent intent;

    /**
     * The flags given to {@link android.app.Service#onStartCommand(Intent, int, int)}.
     */
    protected final int flags;

    /**
     * The start id given to {@link android.app.Service#onStartCommand(Intent, int, int)}.
     */
    protected final int startId;

    /**
     * Set once the thread running this task has been seen interrupted.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates a new task.
     *
     * @param intent  the intent which started the service.
     * @param flags   the flags given to {@code onStartCommand()}.
     * @param startId the start id given to {@code onStartCommand()}.
     */
    public IntentTask(Intent intent, int flags, int startId) {
        // The intent is kept as given and getIntent() returns this same object, so changes a task
        // makes to it are seen by completeIntent().
        this.intent = intent;
        this.flags = flags;
        this.startId = startId;
    }// IntentTask()

    /**
     * Gets the intent which started the service.
     *
     * @return the intent.
     */
    public Intent getIntent() {
        return intent;
    }// getIntent()

    /**
     * Checks to see if the current thread has been interrupted, for example when the service shuts
     * down its executor.
     *
     * @return {@code true} if the current thread is interrupted.
     */
    public boolean isThreadInterrupted() {
        // isInterrupted() leaves the flag set, unlike Thread.interrupted(), so code further up the
        // same thread still sees the interrupt.
        return Thread.currentThread().isInterrupted();
    }// isThreadInterrupted()

    /**
     * Checks to see if this task is cancelled. Call it from the thread which runs the task.<br>
     * <br>
     * The task is cancelled once its thread has been seen interrupted; it stays so even if the
     * thread's interrupted state is cleared later (as an interrupted blocking call does).
     *
     * @return {@code true} if the task is cancelled.
     */
    public boolean isCancelled() {
        // Latching matters because an InterruptedException clears the thread's flag; after that
        // only this field still says the task was interrupted.
        if (isThreadInterrupted())
            cancelled = true;
        return cancelled;
    }// isCancelled()

    /**
     * Sends all pending intents that the start intent carries (see
     * {@link IntentBuilder#EXTRA_POST_PENDING_INTENTS}). Errors are logged and the others are still
     * sent.
     */
    public void completeIntent() {
        IntentBuilder.sendPendingIntentsIgnoringErrors(intent);
    }// completeIntent()

}
