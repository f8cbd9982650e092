package bratania.android.common.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * {@code IntentBuilder} helps attaching your information for ANY {@link Intent}.<br>
 *
 */
public class IntentBuilder {
    /**
     * Class name, used as prefix for the extras' keys.
     */
    private static final String CLASS_NAME = IntentBuilder.class.getName();

    /**
     * {@code Parcelable} [*]. The extra comprises a caller attachment.
     * A "caller attachment" is composed of input/output information that is
     * required from the caller and/or output-data to return the caller.
     * <p>
     * The caller attachment will be carelessly passed to the receiver via many
     * intermediary components such as {@code BroadcastReceiver}s and
     * {@code Service}s.
     */
    public static final String EXTRA_CALLER_ATTACHMENT = CLASS_NAME + ".CALLER_ATTACHMENT";

    /**
     * {@code Parcelable} list of {@link Messenger}s. This is used only if the caller
     * wants to send messages.
     *
     * @see Messenger#send(Message)
     * @see Messenger#getBinder()
     */
    public static final String EXTRA_MESSENGERS = CLASS_NAME + ".MESSENGERS";

    /**
     * {@code Parcelable} list of {@link PendingIntent}s. The extra stores the
     * list of pending intents that will be sent after the session completes (or
     * may be earlier if "canceling" signal received).<br>
     * <code><font color="orange">*</font> Note:</code> this will be side-effect
     * to caller, so be careful. The pending intents <strong><u>ARE
     * {@link Parcelable}s</u></strong>, so when transaction completes,
     * remember to send them.<br>
     * <br>
     *
     * <pre>
     * ArrayList&lt;PendingIntent&gt; pendingIntents = ...;
     * for ($pending : $pendingIntents)
     * {
     * 	$pending.send();
     * }
     * </pre>
     *
     * @see PendingIntent#send()
     */
    public static final String EXTRA_POST_PENDING_INTENTS = CLASS_NAME + ".POST_PENDING_INTENTS";

    /**
     * @param intent {@code Intent} for sending pending intents .
     * @return the list of pending intents attached to {@code intent} .
     * @see #EXTRA_POST_PENDING_INTENTS
     */
    @Nullable
    public static ArrayList<PendingIntent> getPendingIntents(@NonNull Intent intent) {
        // Returns null when no pending intents were ever added.
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }// getPendingIntents()

    /**
     * Adds some pending intents into {@code intent}'s extras, namely
     * {@link #EXTRA_POST_PENDING_INTENTS}. <br>
     * The pending intents will be sent when conversation completes (or maybe
     * earlier if "canceling" signal received).<br>
     * <code><font color="orange">*</font> Note:</code> the pending intents <strong><u>ARE
     * {@link Parcelable}s</u></strong>, so when transaction completes,
     * remember to send them.<br>
     * <br>
     *
     * <pre>
     * ArrayList&lt;PendingIntent&gt; pendingIntents = ...;
     * for ($pending : $pendingIntents)
     * {
     * 	$pending.send();
     * }
     * </pre>
     *
     * @param intent        {@code Intent} that will hold the list of pending intents .
     * @param pendingIntent list of pending intents .
     * @see #getPendingIntents(Intent)
     * @see #sendPendingIntents(Intent, boolean)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see PendingIntent#send()
     */
    public static void addPendingIntents(@NonNull Intent intent,
                                         @NonNull PendingIntent... pendingIntent) {
        ArrayList<PendingIntent> pendingIntents = getPendingIntents(intent);
        if (pendingIntents == null)
            pendingIntents = new ArrayList<>();
        // Appends to any existing list instead of replacing it, so repeated calls accumulate and
        // duplicates are kept.
        Collections.addAll(pendingIntents, pendingIntent);
        // The list must be put back because the extra holds its own copy of the list.
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, pendingIntents);
    }// addPendingIntents()

    /**
     * Sends all of pending intents (if any) in {@code intent}.
     *
     * @param intent      {@code Intent} that has (or not) the list of pending intents to send .
     * @param ignorePiEx  set {@code true} to ignore exceptions thrown when sending pending
     *                    intents while this continues sending others .
     * @return {@code true} if there are pending intents and all of them are sent successfully .
     * @throws RuntimeException in case sending pending intent was occurred errors. Throws
     *                          this exception only in case {@code ignorePiEx} is {@code
     *                          false}.
     * @see #sendPendingIntentsIgnoringErrors(Intent)
     */
    public static boolean sendPendingIntents(@NonNull Intent intent, boolean ignorePiEx) {
        ArrayList<PendingIntent> pendingIntents = getPendingIntents(intent);
        // An absent or empty list returns false, the same result as a failed send.
        if (pendingIntents == null || pendingIntents.isEmpty())
            return false;
        int noErrors = 0;
        for (PendingIntent pendingIntent : pendingIntents) {
            try {
                pendingIntent.send();
            } catch (Throwable ex) {
                // Without ignorePiEx the first failure aborts, leaving later pending intents
                // unsent.
                if (!ignorePiEx)
                    throw new RuntimeException(ex);

                Log.e("RES_F869B0AB_9.1.0", ex.getMessage(), ex); //$NON-NLS-1$
                ++noErrors;
            }//catch
        }//for

        // True only when every pending intent was sent; failures are counted and logged but the
        // loop continues.
        return noErrors == 0;
    }//sendPendingIntents()

    /**
     * Same as {@link #sendPendingIntents(Intent, boolean)} but set {@code
     * ignorePiEx} to {@code true}.
     */
    public static boolean sendPendingIntentsIgnoringErrors(Intent intent) {
        return sendPendingIntents(intent, true);
    }//sendPendingIntentsIgnoringErrors()

    /**
     * Real intent to send/start.
     */
    private final Intent intent;

    private final Context context;

    /**
     * Whether to fill the data uri of the intent before creating pending intents. Default is
     * {@code false}.
     */
    private boolean grantUriPermissions = false;

    /**
     * Creates new {@code IntentBuilder}.
     *
     * @param context {@code Context} .
     * @param intent {@code Intent} that need to be attached information will
     *        be added into. The data-uri attached is expected to be valid
     *        {@code Uri}.
     * @see #getIntent()
     */
    public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
        this.context = context;
        this.intent = intent;
    }// constructor

    /**
     * Sets the new intent action.
     *
     * @param action new action .
     * @return this object.
     * @see Intent#setAction(String)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T setAction(String action) {
        intent.setAction(action);
        return (T) this;
    }//setAction()

    /**
     * Adds some pending intents into {@code intent}'s extras, namely
     * {@link #EXTRA_POST_PENDING_INTENTS}. <br>
     * The pending intents will be sent when conversation completes (or maybe
     * earlier if "canceling" signal received).<br>
     * <code><font color="orange">*</font> Note:</code> the pending intents
     * <strong><u>ARE {@link Parcelable}s</u></strong>, so when
     * transaction completes, remember to send them.<br>
     * <br>
     *
     * <pre>
     * ArrayList&lt;PendingIntent&gt; pendingIntents = ...;
     * for ($pending : $pendingIntents)
     * {
     * 	$pending.send();
     * }
     * </pre>
     *
     * @param pendingIntent list of pending intents .
     * @return this object.
     * @see #getPendingIntents(Intent)
     * @see #sendPendingIntents(Intent, boolean)
     * @see #EXTRA_POST_PENDING_INTENTS
     * @see PendingIntent#send()
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addPendingIntents(@NonNull PendingIntent... pendingIntent) {
        addPendingIntents(intent, pendingIntent);
        return (T) this;
    }// addPendingIntents()

    /**
     * Creates pending intent for the activity. If {@link #getGrantUriPermissions()} is
     * {@code true}, the data uri of the intent is filled first (with scheme {@code res}).
     *
     * @see IntentUtils#fillDataUri(Context, Intent, String)
     * @see #setGrantUriPermissions(boolean)
     */
    protected PendingIntent createActivityPendingIntent(int requestCode,
                                                        int flags,
                                                        Bundle options) {
        // Filling the data uri from the component, categories, action and extras makes otherwise
        // equal intents differ, so PendingIntent does not reuse one with stale extras.
        if (getGrantUriPermissions())
            IntentUtils.fillDataUri(context, intent, "res"); //$NON-NLS-1$

        // The options overload exists only from Jelly Bean; older versions drop the options.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                PendingIntent.getActivity(context, requestCode, getTargetIntent(), flags, options) :
                PendingIntent.getActivity(context, requestCode, getTargetIntent(), flags);
    }// createActivityPendingIntent()

    /**
     * Create pending intent for the service.
     */
    protected PendingIntent createServicePendingIntent(int requestCode, int flags) {
        // Same uri filling as for activities, for the same uniqueness reason.
        if (getGrantUriPermissions())
            IntentUtils.fillDataUri(context, intent, "res"); //$NON-NLS-1$

        return PendingIntent.getService(context, requestCode, getTargetIntent(), flags);
    }// createServicePendingIntent()

    /**
     * Adds new list of flags to the internal intent.
     *
     * @see Intent#addFlags(int)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);
        return (T) this;
    }// addFlags()

    /**
     * Must be set before creating pending intents; it has no effect after they are created.
     */
    public final void setGrantUriPermissions(boolean grantUriPermissions) {
        this.grantUriPermissions = grantUriPermissions;
    }// setGrantUriPermissions()

    /**
     * @return real {@code Intent} that you abstract by this {@code IntentBuilder}.
     */
    public Intent getIntent() {
        return intent;
    }// getIntent()

    public final boolean getGrantUriPermissions() {
        return grantUriPermissions;
    }// getGrantUriPermissions()

    /**
     * Subclasses may override this to start a different intent; start and pending-intent methods
     * all go through it.
     */
    public Intent getTargetIntent() {
        return intent;
    }// getTargetIntent()

    /**
     * Similar to {@link Context#startActivity(Intent)}.
     */
    public void startActivity() {
        context.startActivity(getTargetIntent());
    }// startActivity()

    /**
     * Similar to {@link ContextWrapper#startService(Intent)}.
     */
    public ComponentName startService() {
        return context.startService(getTargetIntent());
    }// startService()

}
