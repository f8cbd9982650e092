package bratania.android.fad7;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The base fragment. Added into a container it is a plain fragment; shown with
 * {@link #show(FragmentManager)} it is a dialog with a title, a message and two buttons.
 * <p>
 * A fragment has a request id and a list of {@link MessengerProvider}s: its messages (such as
 * the dialog's button presses) go to each provider's messenger, which a
 * {@link FragmentMessageHandler} usually handles. The fragment's arguments are never
 * {@code null}, so the caller can keep its own data there and read it back from the sender.
 * </p>
 */
public class FragmentBase extends DialogFragment {

    private static final String TAG = "FAD7_F5F48CCD";

    /**
     * Class name, used as prefix for the arguments' keys.
     */
    private static final String CLASS_NAME = FragmentBase.class.getName();

    /**
     * Message {@code what} of the dialog's positive (confirming) button.
     */
    public static final int MSG_POSITIVE = -3;

    /**
     * Message {@code what} of the dialog's negative button.
     */
    public static final int MSG_NEGATIVE = -2;

    /**
     * Integer. The request id.
     */
    private static final String EXTRA_REQUEST_ID = CLASS_NAME + ".REQUEST_ID";

    /**
     * Integer (string resource id) or {@code CharSequence}. The dialog's title.
     */
    private static final String EXTRA_TITLE = CLASS_NAME + ".TITLE";

    /**
     * Integer (string resource id) or {@code CharSequence}. The dialog's message.
     */
    private static final String EXTRA_MESSAGE = CLASS_NAME + ".MESSAGE";

    /**
     * Integer (string resource id). The text of the positive button.
     */
    private static final String EXTRA_POSITIVE_BUTTON = CLASS_NAME + ".POSITIVE_BUTTON";

    /**
     * Integer (string resource id). The text of the negative button.
     */
    private static final String EXTRA_NEGATIVE_BUTTON = CLASS_NAME + ".NEGATIVE_BUTTON";

    /**
     * {@code CharSequence} array. The texts the user typed, read with {@link #getInputText(int)}.
     */
    protected static final String EXTRA_INPUT_TEXTS = CLASS_NAME + ".INPUT_TEXTS";

    /**
     * The receivers of the messages.
     */
    private MessengerProvider<FragmentBase>[] messengerProviders;

    /**
     * Creates a fragment with empty arguments.
     */
    public FragmentBase() {
        // Every setter and getter calls getArguments() without a null check, so the bundle must
        // exist from construction. Values kept there are saved with the fragment and come back
        // when the framework recreates it.
        setArguments(new Bundle());
    }// constructor

    /**
     * Creates a fragment with a request id and the receivers of its messages.
     *
     * @param requestId          the request id.
     * @param messengerProviders the receivers.
     */
    public FragmentBase(int requestId, MessengerProvider<FragmentBase>[] messengerProviders) {
        // this() must run first: setRequestId writes into the arguments it creates.
        this();
        setRequestId(requestId);
        setMessengerProviders(messengerProviders);
    }// constructor

    /**
     * Sets the request id, which the receivers get with each message.
     *
     * @param requestId the request id.
     * @return this object.
     */
    public FragmentBase setRequestId(int requestId) {
        getArguments().putInt(EXTRA_REQUEST_ID, requestId);
        return this;
    }// setRequestId()

    /**
     * @return the request id, {@code 0} if none is set.
     */
    public int getRequestId() {
        // An unset id and an id of 0 read the same.
        return getArguments().getInt(EXTRA_REQUEST_ID, 0);
    }// getRequestId()

    /**
     * Sets the receivers of the messages.
     *
     * @param messengerProviders the receivers.
     * @return this object.
     */
    public FragmentBase setMessengerProviders(MessengerProvider<FragmentBase>[] messengerProviders) {
        // Kept only in this field, not in the arguments. A fragment the framework recreates starts
        // with none, and sendMessage sends nothing until they are set again.
        this.messengerProviders = messengerProviders;
        return this;
    }// setMessengerProviders()

    /**
     * Sets the dialog's title.
     *
     * @param titleRes the string resource id.
     * @return this object.
     */
    public FragmentBase setTitle(int titleRes) {
        getArguments().putInt(EXTRA_TITLE, titleRes);
        return this;
    }// setTitle()

    /**
     * Sets the dialog's message.
     *
     * @param messageRes the string resource id.
     * @return this object.
     */
    public FragmentBase setMessage(int messageRes) {
        getArguments().putInt(EXTRA_MESSAGE, messageRes);
        return this;
    }// setMessage()

    /**
     * Sets the dialog's message.
     *
     * @param message the message.
     * @return this object.
     */
    public FragmentBase setMessage(CharSequence message) {
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return this;
    }// setMessage()

    /**
     * Shows the positive button, which sends {@link #MSG_POSITIVE}.
     *
     * @param textRes the string resource id of its text.
     * @return this object.
     */
    public FragmentBase setPositiveButton(int textRes) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON, textRes);
        return this;
    }// setPositiveButton()

    /**
     * Shows the negative button, which sends {@link #MSG_NEGATIVE}.
     *
     * @param textRes the string resource id of its text.
     * @return this object.
     */
    public FragmentBase setNegativeButton(int textRes) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON, textRes);
        return this;
    }// setNegativeButton()

    /**
     * Shows this fragment as a dialog.
     *
     * @param fragmentManager the fragment manager.
     * @return this object.
     */
    public FragmentBase show(FragmentManager fragmentManager) {
        // Every dialog shown this way gets the same tag.
        show(fragmentManager, CLASS_NAME);
        return this;
    }// show()

    /**
     * Gives a text the user typed into the dialog, kept when the user pressed a button.
     *
     * @param index the index of the input, {@code 0} for the first.
     * @return the text, or {@code null} if there is none.
     */
    public CharSequence getInputText(int index) {
        final CharSequence[] texts = getArguments().getCharSequenceArray(EXTRA_INPUT_TEXTS);
        // A negative or out-of-range index gives null instead of throwing.
        return texts != null && index >= 0 && index < texts.length ? texts[index] : null;
    }// getInputText()

    /**
     * @return the host activity, an {@link ActivityWithFragments}.
     */
    public ActivityWithFragments getActivityWithFragments() {
        // Gives null when not attached; throws ClassCastException if the host is another activity
        // type.
        return (ActivityWithFragments) getActivity();
    }// getActivityWithFragments()

    /**
     * Sends a message, with this fragment as its sender, to the messenger of each provider.
     *
     * @param what the message code.
     * @param arg1 the first argument.
     * @param arg2 the second argument.
     */
    protected void sendMessage(int what, int arg1, int arg2) {
        // With no providers the message is dropped.
        if (messengerProviders == null)
            return;

        for (MessengerProvider<FragmentBase> provider : messengerProviders) {
            // A null provider, or a provider that returns a null messenger for this sender, is
            // skipped.
            final Messenger messenger = provider == null ? null : provider.getMessenger(this);
            if (messenger == null)
                continue;
            try {
                // A new Message per provider, since a sent message is recycled after delivery. obj
                // is the fragment itself, so the receiver can read its arguments; such an obj only
                // works with a messenger in the same process.
                messenger.send(Message.obtain(null, what, arg1, arg2, this));
            } catch (Throwable t) {
                // A failing send is logged and the loop goes on, so the other providers still get
                // the message.
                Log.e(TAG, t.getMessage(), t);
            }
        }// for
    }// sendMessage()

    /**
     * Called when a button of the dialog is pressed, before the dialog closes. It sends the
     * message of the button.
     *
     * @param what {@link #MSG_POSITIVE} or {@link #MSG_NEGATIVE}.
     */
    protected void onButtonClick(int what) {
        // Button messages always carry arg1 = arg2 = 0.
        sendMessage(what, 0, 0);
    }// onButtonClick()

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        final CharSequence title = getTextArgument(EXTRA_TITLE);
        if (title != null)
            builder.setTitle(title);
        final CharSequence message = getTextArgument(EXTRA_MESSAGE);
        if (message != null)
            builder.setMessage(message);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // MSG_POSITIVE (-3) differs from BUTTON_POSITIVE (-1), while MSG_NEGATIVE equals
                // BUTTON_NEGATIVE (-2), so receivers must compare with these constants. Any button
                // other than positive maps to MSG_NEGATIVE.
                onButtonClick(which == DialogInterface.BUTTON_POSITIVE ? MSG_POSITIVE : MSG_NEGATIVE);
            }// onClick()
        };
        final int positiveRes = getArguments().getInt(EXTRA_POSITIVE_BUTTON, 0);
        // 0 means no button, since 0 is never a valid resource id.
        if (positiveRes != 0)
            builder.setPositiveButton(positiveRes, listener);
        final int negativeRes = getArguments().getInt(EXTRA_NEGATIVE_BUTTON, 0);
        if (negativeRes != 0)
            builder.setNegativeButton(negativeRes, listener);

        return builder.create();
    }// onCreateDialog()

    /**
     * Reads a text argument, kept either as a string resource id or as a text.
     *
     * @param key the key.
     * @return the text, or {@code null}.
     */
    private CharSequence getTextArgument(String key) {
        // The untyped get() is used because the value may be an Integer or a CharSequence. A
        // missing key gives null; a value of any other type throws ClassCastException at the cast.
        @SuppressWarnings("deprecation")
        final Object value = getArguments().get(key);
        if (value instanceof Integer)
            return getText((Integer) value);
        return (CharSequence) value;
    }// getTextArgument()

}
