package bratania.android.simpleprovider.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.common.util.IntentBuilder;
import bratania.android.common.util.ServiceBuilder;

import java.util.ArrayList;

/**
 * Applies batches of {@link ContentProviderOperation}s off the caller's thread, one batch after another, then sends
 * the batch's pending intents. Build the batch with {@link BatchBuilder}.
 */
public class CPOExecutor extends IntentService {

    /**
     * The tag string is used as it stands for every log line of this class.
     */
    private static final String TAG = "CPO_5B2D8E47_1.0.0";

    private static final String CLASS_NAME = CPOExecutor.class.getName();

    /**
     * Applies the batch of the intent.
     */
    public static final String ACTION_APPLY_BATCH = CLASS_NAME + ".APPLY_BATCH";

    /**
     * {@code String}: the authority of the provider that applies the batch.
     */
    public static final String EXTRA_AUTHORITY = CLASS_NAME + ".AUTHORITY";

    /**
     * {@code ArrayList<ContentProviderOperation>}: the batch.
     */
    public static final String EXTRA_OPERATIONS = CLASS_NAME + ".OPERATIONS";

    /**
     * Builds a batch, then applies it at once ({@link #execute()}) or in the service ({@link #start()}). The pending
     * intents are sent after the batch is applied, and only if it is.
     */
    public static class BatchBuilder extends ServiceBuilder {

        private final Context context;
        private final String authority;
        private final Uri contentUri;
        /**
         * Operations are applied in the order they are added, so a later operation may refer back
         * to the result of an earlier one.
         */
        private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        private BatchBuilder(final Context context, final Class<? extends CPOExecutor> serviceClass,
                final String authority, final Uri contentUri) {
            // The intent names its component, so start() reaches this service or the given
            // subclass whatever the action is.
            super(context, new Intent(ACTION_APPLY_BATCH, null, context,
                    serviceClass != null ? serviceClass : CPOExecutor.class));
            this.context = context;
            this.authority = authority;
            this.contentUri = contentUri;
        }// constructor()

        /**
         * Creates a builder for a batch on the given authority.
         * 
         * @param context The context.
         * @param serviceClass The service that {@link #start()} starts, or {@code null} for {@link CPOExecutor}.
         * @param authority The authority of the provider.
         * @return The builder.
         */
        public static BatchBuilder newInstance(final Context context, final Class<? extends CPOExecutor> serviceClass,
                final String authority) {
            return new BatchBuilder(context, serviceClass, authority, null);
        }// newInstance()

        /**
         * Creates a builder for a batch on the authority of the given content uri, into which
         * {@link #addInsert(ContentValues)} inserts.
         * 
         * @param context The context.
         * @param serviceClass The service that {@link #start()} starts, or {@code null} for {@link CPOExecutor}.
         * @param contentUri The content uri.
         * @return The builder.
         */
        public static BatchBuilder newInstance(final Context context, final Class<? extends CPOExecutor> serviceClass,
                final Uri contentUri) {
            // The authority is taken from the uri, so contentUri must not be null here, or
            // getAuthority() throws a NullPointerException.
            return new BatchBuilder(context, serviceClass, contentUri.getAuthority(), contentUri);
        }// newInstance()

        /**
         * Adds an operation to the batch.
         * 
         * @param operation The operation.
         * @return This builder.
         */
        public BatchBuilder addOperation(final ContentProviderOperation operation) {
            operations.add(operation);
            return this;
        }// addOperation()

        /**
         * Adds the insert of the given values into the content uri of {@link #newInstance(Context, Class, Uri)}.
         * 
         * @param values The values.
         * @return This builder.
         * @throws IllegalStateException if the builder has no content uri.
         */
        public BatchBuilder addInsert(final ContentValues values) {
            // Only the builder made from a content uri has a target for plain inserts; the
            // authority-only builder must use addOperation().
            if (contentUri == null)
                throw new IllegalStateException("No content uri to insert into");
            return addOperation(ContentProviderOperation.newInsert(contentUri).withValues(values).build());
        }// addInsert()

        /**
         * Sets the pending intent to send after the batch is applied.
         * 
         * @param pendingIntent The pending intent.
         * @return This builder.
         */
        public BatchBuilder setPendingIntent(final PendingIntent pendingIntent) {
            // Dropping the pending intents added so far makes this one the only one sent, unlike
            // addPendingIntents(), which appends.
            getIntent().removeExtra(EXTRA_POST_PENDING_INTENTS);
            return addPendingIntents(pendingIntent);
        }// setPendingIntent()

        /**
         * Applies the batch on the calling thread, then sends the pending intent.
         * 
         * @return The results of the operations.
         * @throws IllegalStateException if the batch fails; then none of its operations is kept.
         */
        public ContentProviderResult[] execute() {
            // If applyBatch() throws, the next line is never reached, so the pending intents are
            // sent only after a batch that succeeds.
            final ContentProviderResult[] result = applyBatch(context, authority, operations);
            IntentBuilder.sendPendingIntentsIgnoringErrors(getIntent());
            return result;
        }// execute()

        /**
         * Starts the service, which applies the batch, then sends the pending intent.
         * 
         * @return The service's component, or {@code null} if it could not be started.
         */
        public ComponentName start() {
            // The authority and operations go into the intent only here, so each call writes the
            // batch as it stands at that moment.
            getIntent().putExtra(EXTRA_AUTHORITY, authority).putParcelableArrayListExtra(EXTRA_OPERATIONS,
                    operations);
            return startComponent();
        }// start()

    }// BatchBuilder

    /**
     * Applies a batch with the content resolver.
     * 
     * @throws IllegalStateException if the batch fails.
     */
    private static ContentProviderResult[] applyBatch(final Context context, final String authority,
            final ArrayList<ContentProviderOperation> operations) {
        try {
            // Both checked failures become one unchecked IllegalStateException, so execute() and
            // the service handle a single exception type.
            return context.getContentResolver().applyBatch(authority, operations);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } catch (OperationApplicationException e) {
            throw new IllegalStateException(e);
        }
    }// applyBatch()

    /**
     * Creates the service; its worker thread is named after the class.
     */
    public CPOExecutor() {
        // IntentService handles its intents one at a time on one worker thread, so batches never
        // run side by side.
        super(CLASS_NAME);
    }// constructor()

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService may be given a null intent; it and any other action are ignored without
        // sending anything.
        if (intent == null || !ACTION_APPLY_BATCH.equals(intent.getAction()))
            return;

        final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        try {
            applyBatch(this, intent.getStringExtra(EXTRA_AUTHORITY), operations);
        } catch (RuntimeException e) {
            // A failed batch keeps nothing, so its pending intents (such as "clean the files") are not sent.
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        // Reached only when the batch was applied without an exception.
        IntentBuilder.sendPendingIntentsIgnoringErrors(intent);
    }// onHandleIntent()

}
