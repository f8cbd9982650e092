package bratania.android.fad7;

import android.os.Messenger;

/**
 * Gives the {@link Messenger} that a sender (such as a {@link FragmentBase}) sends its messages
 * to.
 *
 * @param <T> the type of the sender.
 */
public interface MessengerProvider<T> {

    /**
     * Gives the messenger for a sender.
     *
     * @param from the sender.
     * @return the messenger, or {@code null} to receive nothing from {@code from}.
     */
    Messenger getMessenger(T from);

}
