package bratania.android.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Sends pending intents at scheduled times: an alarm delivers the command to this receiver, which
 * then sends the pending intent that the command carries.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String TAG = "WLS_AA65E7A2_12.0.0";

    private static final String CLASS_NAME = CommandReceiver.class.getName();

    /**
     * The alarm's action: send the pending intent in {@link #EXTRA_PENDING_INTENT}.
     */
    public static final String ACTION_SEND_PENDING_INTENT = CLASS_NAME + ".SEND_PENDING_INTENT";

    /**
     * {@link PendingIntent}. The pending intent to send when the alarm goes off.
     */
    public static final String EXTRA_PENDING_INTENT = CLASS_NAME + ".PENDING_INTENT";

    /**
     * Schedules an alarm, on which this receiver sends the given pending intent.<br>
     * <br>
     * The data uri tells alarms apart: a later call with the same data uri replaces the earlier
     * alarm.
     *
     * @param context       the context.
     * @param pendingIntent the pending intent to send.
     * @param dataUri       the data uri of the alarm.
     * @param time          the time to send the pending intent, in milliseconds as from
     *                      {@link System#currentTimeMillis()}.
     * @param window        the time after {@code time} within which the alarm may go off, in
     *                      milliseconds.
     */
    public static void schedule(Context context, PendingIntent pendingIntent, Uri dataUri, long time, long window) {
        // Intents that differ only in extras count as the same pending intent, while the data uri
        // makes them differ.
        Intent command = new Intent(ACTION_SEND_PENDING_INTENT, dataUri, context, CommandReceiver.class)
                .putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        // Extras do not tell pending intents apart, so one with the same data uri is the same
        // pending intent: its extras are updated, and the alarm manager replaces its alarm.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23 (M); earlier releases get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // Every alarm uses request code 0, so the data uri alone tells them apart.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, command, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads time as wall-clock milliseconds and wakes the device; the alarm goes
        // off between time and time + window.
        am.setWindow(AlarmManager.RTC_WAKEUP, time, window, alarmIntent);
    }// schedule()

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION_SEND_PENDING_INTENT.equals(intent.getAction()))
            return;

        // With no pending intent in the command, nothing is sent.
        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The target cancelled it since it was scheduled; there is nothing to send.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }// onReceive()

}
