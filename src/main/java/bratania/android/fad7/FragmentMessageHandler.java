package bratania.android.fad7;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Receives the messages that {@link FragmentBase}s send (see
 * {@link FragmentBase#sendMessage(int, int, int)}) and hands each one to
 * {@link #onMessage(FragmentBase, int, Message)} on the main thread, with its sender and the
 * sender's request id. Wrap it in a {@link android.os.Messenger} and give that messenger out
 * through {@link MessengerProvider}.
 */
public class FragmentMessageHandler extends Handler {

    private static final String TAG = "FAD7_F5F48CCD";

    /**
     * The fragment that receives the messages, or {@code null} when none is attached.
     */
    private WeakReference<Fragment> fragment;

    /**
     * Creates a handler on the main thread.
     */
    public FragmentMessageHandler() {
        // Bound to the main looper, so onMessage runs on the UI thread whatever thread sent the
        // message.
        super(Looper.getMainLooper());
    }// constructor

    /**
     * Attaches the fragment that receives the messages: messages that arrive when it is gone or
     * no longer added to its activity are dropped.
     *
     * @param fragment the fragment.
     * @return this object.
     */
    public FragmentMessageHandler attach(Fragment fragment) {
        this.fragment = new WeakReference<>(fragment);
        return this;
    }// attach()

    @Override
    public void handleMessage(Message msg) {
        // Messages not sent by a FragmentBase go to the default Handler handling.
        if (!(msg.obj instanceof FragmentBase)) {
            super.handleMessage(msg);
            return;
        }

        // Without attach() every message is delivered. Messages are dropped only once an attached
        // fragment is collected or no longer added.
        if (fragment != null) {
            final Fragment receiver = fragment.get();
            if (receiver == null || !receiver.isAdded()) {
                Log.d(TAG, "Message " + msg.what + " dropped, its receiver is gone");
                return;
            }
        }// if

        final FragmentBase from = (FragmentBase) msg.obj;
        // The request id is read at delivery, from the sender's arguments.
        onMessage(from, from.getRequestId(), msg);
    }// handleMessage()

    /**
     * Called for each message of a {@link FragmentBase}.
     *
     * @param from      the sender.
     * @param requestId the sender's request id (see {@link FragmentBase#setRequestId(int)}).
     * @param message   the message. For a dialog button, {@code what} is
     *                  {@link FragmentBase#MSG_POSITIVE} or {@link FragmentBase#MSG_NEGATIVE}.
     */
    public void onMessage(FragmentBase from, int requestId, Message message) {
        Log.d(TAG, from.getClass().getName() + " #" + requestId + " >> message " + message.what);
    }// onMessage()

}
