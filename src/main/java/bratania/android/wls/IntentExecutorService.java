package bratania.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * This service starts an intent for its caller, then sends the pending intents which came with
 * it. Build its pending intent with {@link Builder}.
 */
public class IntentExecutorService extends WakeLockService2 {

    private static final String TAG = "WLS_AA65E7A2_12.0.0";

    private static final String CLASS_NAME = IntentExecutorService.class.getName();

    /**
     * Starts the intent in {@link #EXTRA_INTENT}, then sends the pending intents of the start intent.
     */
    public static final String ACTION_EXECUTE_INTENT = CLASS_NAME + ".EXECUTE_INTENT";

    /**
     * {@link Intent}. The intent to start.
     */
    public static final String EXTRA_INTENT = CLASS_NAME + ".INTENT";

    /**
     * {@link String}. The name of the {@link IntentType} of {@link #EXTRA_INTENT}.
     */
    public static final String EXTRA_INTENT_TYPE = CLASS_NAME + ".INTENT_TYPE";

    /**
     * How the intent is started.
     */
    public enum IntentType {
        /**
         * The intent starts an activity.
         */
        ACTIVITY
    }// IntentType

    /**
     * Builds the pending intent which makes the service start an intent.
     */
    public static class Builder extends WakeLockService2.ServicePendingIntent {

        /**
         * Creates a new builder.
         *
         * @param context the context.
         * @param key     tells this pending intent apart from others of the service (its
         *                {@code toString()} goes into the data uri), so that creating one does not
         *                replace another.
         */
        public Builder(Context context, Object key) {
            // The key's toString() is the last path segment, after the class name: key 7 gives the
            // path "/<class name>/7". A null key throws a NullPointerException here.
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT,
                    new Uri.Builder().authority(context.getPackageName()).appendPath(CLASS_NAME)
                            .appendPath(key.toString()).build());
        }// Builder()

        /**
         * Sets the intent to start.
         *
         * @param intent the intent.
         * @param type   how to start it.
         * @return this object.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setIntent(Intent intent, IntentType type) {
            // A second call replaces the intent and type set before.
            getIntent().putExtra(EXTRA_INTENT, intent);
            // The type is stored by name and read back with valueOf(); a null type throws a
            // NullPointerException here.
            getIntent().putExtra(EXTRA_INTENT_TYPE, type.name());
            // The unchecked cast lets a subclass builder chain its own methods after this one.
            return (T) this;
        }// setIntent()

        /**
         * Adds pending intents to send after the intent has been started.
         *
         * @param pendingIntents the pending intents.
         * @return this object.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T addPostPendingIntents(PendingIntent... pendingIntents) {
            addPendingIntents(pendingIntents);
            return (T) this;
        }// addPostPendingIntents()

    }// Builder

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so the base class handles it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            // The intent, flags and start id go with the task, which later completes this one
            // start.
            execute(new ExecuteIntentTask(intent, flags, startId));
            // Not sticky: a task killed with the process is not redone.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * Starts the intent of one start intent, then sends its pending intents.
     */
    private final class ExecuteIntentTask extends IntentTask {

        public ExecuteIntentTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// ExecuteIntentTask()

        @Override
        public void run() {
            Intent target = getIntent().getParcelableExtra(EXTRA_INTENT);
            String type = getIntent().getStringExtra(EXTRA_INTENT_TYPE);
            // Without an intent or a type nothing is started, but the start intent is still
            // completed below.
            if (target != null && type != null) {
                try {
                    // A name that is no IntentType makes valueOf() throw an
                    // IllegalArgumentException, which the catch below takes.
                    switch (IntentType.valueOf(type)) {
                        case ACTIVITY:
                            // A service has no task of its own, so the activity needs a new one.
                            startActivity(new Intent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                    }
                } catch (Throwable t) {
                    // A failed start is logged; the pending intents are still sent, so the caller
                    // hears that the intent was handled.
                    Log.e(TAG, t.getMessage(), t);
                }
            }

            // A cancelled task leaves its start intent incomplete.
            if (!isCancelled())
                completeIntent();
        }// run()

    }// ExecuteIntentTask

}
