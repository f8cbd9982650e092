package bratania.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static helpers for app-private broadcasts: receivers and senders both use the permission string
 * from getInternalPermission, so the two sides must be paired to see each other.
 */
public final class Broadcasts
{
    /**
     * Build date: <i><b>{@code 2016/12/23}</i></b>.
     */
    public static final Calendar BUILD_DATE = new GregorianCalendar(2016, 11, 23);

    /**
     * Same as {@link #registerReceiver(Context, BroadcastReceiver, IntentFilter, Handler)} but
     * with {@code scheduler} is {@code null}.
     * 
     * @param context
     *            your {@code Context} .
     * @param receiver
     *            the broadcast receiver .
     * @param filter
     *            the intent filter .
     * @return the first sticky intent that matches the filter, or {@code null} if there are none .
     */
    @Nullable
    public static Intent registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver,
            @NonNull IntentFilter filter)
    {
        return registerReceiver(context, receiver, filter, null);
    }// registerReceiver()

    /**
     * Same as {@link Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler)} but
     * with {@code broadcastPermission} is {@link #getInternalPermission(Context)}, so that only
     * broadcasts sent via {@link #sendInternalBroadcast(Context, Intent)} are received.
     * 
     * @param context
     *            your {@code Context} .
     * @param receiver
     *            to receive intents for action .
     * @param filter
     *            the intent filter .
     * @param scheduler
     *            {@code Handler} thread to receive the intent on, or {@code null} for the current
     *            thread of the process .
     * @return the first sticky intent that matches the filter, or {@code null} if there are none .
     * @see #sendInternalBroadcast(Context, Intent)
     */
    @Nullable
    public static Intent registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver,
            @NonNull IntentFilter filter, @Nullable Handler scheduler)
    {
        // The permission argument means only senders holding getInternalPermission(context) can reach
        // this receiver; a broadcast sent without it is not delivered here.
        return context.registerReceiver(receiver, filter, getInternalPermission(context), scheduler);
    }// registerReceiver()

    /**
     * Creates new {@link IntentFilter} with the categories and actions are added.
     * 
     * @param categories
     *            the categories .
     * @param actions
     *            the actions .
     * @return new {@code IntentFilter} .
     */
    @NonNull
    public static IntentFilter newIntentFilter(@Nullable String[] categories, @NonNull String... actions)
    {
        IntentFilter res = new IntentFilter();

        // A null categories array adds no categories; actions are always added, and an empty
        // varargs yields a filter with no actions.
        if (categories != null)
        {
            for (String category : categories)
            {
                res.addCategory(category);
            }
        }

        for (String action : actions)
        {
            res.addAction(action);
        }

        return res;
    }// newIntentFilter()

    /**
     * Gets the internal permission string. To hide a broadcast in your application only, register
     * receivers and send broadcasts with this permission.<br />
     * It is the package name of the application/library (via {@link Context#getPackageName()})
     * followed by a fixed suffix.
     * 
     * @param context
     *            your {@code Context} .
     * @return the internal permission string .
     */
    @NonNull
    public static final String getInternalPermission(@NonNull Context context)
    {
        // The string depends on the package name, so each app or library package gets its own
        // permission; changing the suffix breaks pairing with receivers already registered under
        // the old value.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST"; //$NON-NLS-1$
    }// getInternalPermission()

    /**
     * Similar to {@link Context#sendBroadcast(Intent, String)} with {@code receiverPermission} is
     * {@link #getInternalPermission(Context)}. The intent's package is set to the application's
     * package name.
     * 
     * @param context
     *            your {@code Context} .
     * @param intent
     *            the {@code Intent} to broadcast .
     * @see #registerReceiver(Context, BroadcastReceiver, IntentFilter, Handler)
     */
    public static void sendInternalBroadcast(@NonNull Context context, @NonNull Intent intent)
    {
        // Restricting the intent to our own package keeps it from reaching receivers in other
        // apps, in addition to the permission check on the next line.
        intent.setPackage(context.getPackageName());
        // Receivers registered without the same permission will not get this broadcast.
        context.sendBroadcast(intent, getInternalPermission(context));
    }// sendInternalBroadcast()

}
