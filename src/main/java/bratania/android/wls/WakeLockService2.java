package bratania.android.wls;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.common.util.ServiceBuilder;
import bratania.android.wls.WakeLockService.WakeLockServiceStub;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This service keeps the device awake if the permission
 * {@link android.Manifest.permission#WAKE_LOCK} is granted.<br>
 * <br>
 * This service creates a {@link java.util.concurrent.ThreadPoolExecutor} to execute commands, which are sent to it.
 * The executor is recreated if needed after it has been shut down.<br>
 */
public class WakeLockService2 extends Service {

    public static class ServicePendingIntent extends ServiceBuilder {

        public ServicePendingIntent(Context context, Class<? extends Service> serviceClass, String action, Uri data) {
            super(context, new Intent(action, data, context, serviceClass));
        }

        @Override
        public PendingIntent createPendingIntent(int requestCode, int flags) {
            return createServicePendingIntent(requestCode, flags);
        }
    }

    /**
     * Keeps the device awake for the given time. This may be useful if you do short work,
     * or service's thread pool executor is busy doing other tasks.
     *
     * @param context   the context.
     * @param tag       the wake-lock tag.
     * @param timeoutMs the timeout value to hold the wake-lock, in milliseconds.
     */
    @SuppressLint("Wakelock")
    public static void holdWakeLock(final Context context, final String tag, final long timeoutMs) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire(timeoutMs);
    }

    private static final String TAG = "WLS_AA65E7A2_12.0.0";

    private static final String CLASS_NAME = WakeLockService2.class.getName();

    /** Status: no task is running or pending. */
    private static final int STATUS_IDLE = -1;
    /** Status: some task is running or pending. */
    private static final int STATUS_RUNNING = -2;

    /**
     * Sends this action to the service to stop it.
     */
    public static final String ACTION_STOP_SELF = CLASS_NAME + ".STOP_SELF";
    public static final String ACTION_USE_WAKE_LOCK = CLASS_NAME + ".USE_WAKE_LOCK";

    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();
    private final BlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<>();

    private PowerManager.WakeLock wakeLock;
    private ThreadPoolExecutor executor;
    private boolean destroyed = false;
    private Handler handler;
    private Thread mainThread;

    private final WakeLockServiceStub binder = new WakeLockServiceStub() {

        @Override
        public int getStatus() {
            return WakeLockService2.this.getStatus();
        }

        @Override
        public void registerEventListener(IWakeLockServiceEventListener callback) {
            if (callback != null) {
                listeners.register(callback);
                broadcastStatus(callback);
            }
        }

        @Override
        public boolean getBoolean(String key) {
            return getBooleanOption(key);
        }

        @Override
        public float getFloat(String key) {
            return getFloatOption(key);
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener callback) {
            if (callback != null) {
                listeners.unregister(callback);
            }
        }

        @Override
        public double getDouble(String key) {
            return getDoubleOption(key);
        }

        @Override
        public int getInt(String key) {
            return getIntOption(key);
        }

        @Override
        public long getLong(String key) {
            return getLongOption(key);
        }

        @Override
        public CharSequence getCharSequence(String key) {
            return getCharSequenceOption(key);
        }

        @Override
        public String getString(String key) {
            return getStringOption(key);
        }

        @Override
        public Bundle getBundle(String key) {
            return getBundleOption(key);
        }
    };

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected Bundle getBundleOption(String key) {
        return null;
    }

    /**
     * Broadcast a message to all listeners.
     *
     * @param message the message.
     */
    protected void broadcastMessage(final Message message) {
        broadcastMessageTo(message, null);
    }

    /**
     * Broadcast a message to a specific listener. If you pass {@code null}, it will be broadcast
     * to all listeners.
     *
     * @param message  the message.
     * @param listener the listener.
     */
    protected void broadcastMessageTo(final Message message,
                                      final IWakeLockServiceEventListener listener) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // beginBroadcast must always be paired with finishBroadcast; running on the
                // handler's thread keeps broadcasts from overlapping.
                final int N = listeners.beginBroadcast();
                for (int i = 0; i < N && !Thread.currentThread().isInterrupted(); i++) {
                    try {
                        IWakeLockServiceEventListener l = listeners.getBroadcastItem(i);
                        if (listener == null || listener == l)
                            l.onMessage(message);
                        // With a target listener, the loop stops once it is reached, so only that
                        // one callback is called.
                        if (listener == l)
                            break;
                    } catch (RemoteException e) {
                        // A dead or failing listener is logged and skipped so the rest still get
                        // the message.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                listeners.finishBroadcast();
            }// run()
        });
    }

    /**
     * Broadcast the status to a specific listener. If you pass {@code null}, it will
     * be broadcast to all listeners.
     *
     * @param listener the listener.
     */
    protected void broadcastStatus(final IWakeLockServiceEventListener listener) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                final int status = getStatus();
                // The status is read once before the loop so every listener gets the same value.
                final int N = listeners.beginBroadcast();
                for (int i = 0; i < N && !Thread.currentThread().isInterrupted(); i++) {
                    try {
                        IWakeLockServiceEventListener l = listeners.getBroadcastItem(i);
                        if (listener == null || listener == l)
                            l.onStatusChanged(status);
                        if (listener == l)
                            break;
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                listeners.finishBroadcast();
            }// run()
        });
    }

    /**
     * Executes a runnable on the executor returned by {@link #getExecutor()}.
     *
     * @param r the runnable.
     */
    protected void execute(Runnable r) {
        getExecutor().execute(r);
    }

    /**
     * Passes the intent to {@link ServicePendingIntent}'s pending-intent handling.
     *
     * @param intent the intent.
     * @return the result of the pending-intent handling.
     */
    protected boolean sendPendingIntents(Intent intent) {
        return ServicePendingIntent.sendPendingIntentsIgnoringErrors(intent);
    }

    /**
     * Executes a task in service's main thread.
     *
     * @param task the task.
     */
    protected void postTask(final Runnable task) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }

                final int status = getStatus();
                // The status is compared before and after removal so listeners hear a change only
                // when this was the last outstanding task.
                pendingTasks.remove(this);
                final int newStatus = getStatus();
                if (newStatus != status)
                    notifyStatusChanged();
                // Once nothing runs or waits, a stop alarm is armed so the service ends itself
                // about 5 seconds later.
                if (newStatus == STATUS_IDLE && !isDestroyed()) {
                    scheduleStopAlarm();
                }
            }
        };

        final int status = getStatus();
        // Adding first makes getStatus report running while the task waits on the handler, and
        // cancelling the alarm keeps a pending stop from killing it.
        if (pendingTasks.add(r)) {
            cancelStopAlarm();
            handler.post(r);
        }
        if (getStatus() != status)
            notifyStatusChanged();
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected boolean getBooleanOption(String key) {
        return false;
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected float getFloatOption(String key) {
        return 0;
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected double getDoubleOption(String key) {
        return 0;
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected int getIntOption(String key) {
        return 0;
    }

    /**
     * Gets the wake-lock's tag.
     *
     * @return the wake-lock's tag.
     */
    protected String getWakeLockTag() {
        return getClass().getName();
    }

    /**
     * Checks to see if it should use wake-lock or not, by reading {@code metaData}
     * "{@code shouldUseWakeLock}" in {@code <service>}.
     * <p><b>REMARK</b>: default value is {@code true}.</p>
     *
     * @return {@code true} if it should use wake-lock.
     */
    protected boolean shouldUseWakeLock() {
        boolean result = true;

        try {
            // Reads the boolean "shouldUseWakeLock" from this service's manifest metadata; a
            // missing key or a lookup failure keeps the default of true.
            ServiceInfo si = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            if (si.metaData != null)
                result = si.metaData.getBoolean("shouldUseWakeLock", result);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected long getLongOption(String key) {
        return 0;
    }

    /**
     * Acquires wake-lock, if permission
     * {@link android.Manifest.permission#WAKE_LOCK} is granted.
     */
    @SuppressLint("Wakelock")
    protected synchronized void acquireWakeLock() {
        // Only a fresh or released lock is replaced, so repeated calls hold at most one lock;
        // without WAKE_LOCK permission nothing is acquired.
        if ((wakeLock == null || !wakeLock.isHeld()) && PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(permission.WAKE_LOCK)) {
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockTag());
            wakeLock.acquire();
        }
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected CharSequence getCharSequenceOption(String key) {
        return null;
    }

    /**
     * Releases current wake-lock.
     */
    protected synchronized void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        // Cleared even if release threw, so the next acquireWakeLock creates a new lock.
        wakeLock = null;
    }

    /**
     * The start mode when user starts the service. The result of this method is returned by {@link #onStartCommand(Intent, int, int)}.
     *
     * @return start mode.
     */
    protected int getStartMode() {
        return START_NOT_STICKY;
    }

    /**
     * Override this to provide an option, which clients read through the service's binder.
     *
     * @param key the option's key.
     * @return the option's value.
     */
    protected String getStringOption(String key) {
        return null;
    }

    /**
     * Gets the context of this service.
     *
     * @return the context of this service.
     */
    protected Context getContext() {
        return this;
    }

    /**
     * Gets the status, which may be {@link #STATUS_IDLE} or {@link #STATUS_RUNNING}.
     *
     * @return the status.
     */
    protected int getStatus() {
        ThreadPoolExecutor executor = getExecutor();
        // Busy if a worker is active, the executor queue holds work, or a posted task has not
        // finished; otherwise idle.
        return executor.getActiveCount() != 0 || !executor.getQueue().isEmpty() || !pendingTasks.isEmpty() ? STATUS_RUNNING : STATUS_IDLE;
    }

    /**
     * Notifies all listeners that the status has changed with the current status.
     */
    protected void notifyStatusChanged() {
        broadcastStatus(null);
    }

    /**
     * Checks to see if service's lifecycle has finished, which is when {@link #onDestroy()} is called.
     *
     * @return {@code true} if service's lifecycle is finished.
     * @see #onDestroy()
     */
    protected final boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The executor for threading.
     *
     * @return the executor.
     */
    protected synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // One core thread, up to one thread per processor; extra threads idle 5 seconds before
            // exiting. With an unbounded queue, threads beyond the core one are not created.
            executor = new ThreadPoolExecutor(1,
                                              Runtime.getRuntime().availableProcessors(),
                                              5, TimeUnit.SECONDS,
                                              new LinkedBlockingQueue<Runnable>()) {

                private final IdleChecker idleChecker = new IdleChecker();

                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                    // After each task, the idle checker polls until the executor drains, then
                    // announces idle and arms the stop alarm.
                    idleChecker.start();
                }// afterExecute()

                @Override
                protected void beforeExecute(Thread t, Runnable r) {
                    // A starting task cancels any pending stop alarm so the service is not stopped
                    // mid-work.
                    cancelStopAlarm();
                    idleChecker.stop();
                    super.beforeExecute(t, r);
                }// beforeExecute()

                @Override
                public void execute(Runnable command) {
                    int status = getStatus();
                    super.execute(command);
                    if (getStatus() != status)
                        notifyStatusChanged();
                }// execute()

                @Override
                protected void finalize() {
                    idleChecker.stop();
                    super.finalize();
                }// finalize()

                @Override
                public void shutdown() {
                    idleChecker.stop();
                    super.shutdown();
                }// shutdown()

                @Override
                public List<Runnable> shutdownNow() {
                    idleChecker.stop();
                    return super.shutdownNow();
                }// shutdownNow()

                @Override
                protected void terminated() {
                    idleChecker.stop();
                    super.terminated();
                }// terminated()
            };
        }
        return executor;
    }

    /**
     * Shuts down the working executor.
     */
    protected synchronized void shutdownExecutor() {
        if (executor != null) {
            // The executor is dropped so getExecutor builds a new one if work arrives after
            // shutdown.
            executor.shutdownNow();
            executor = null;
        }
        pendingTasks.clear();
        // Removes queued posted tasks, broadcasts and idle-check runs along with the executor.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Schedules an alarm that sends {@link #ACTION_STOP_SELF} to this service in 5 seconds.
     */
    protected void scheduleStopAlarm() {
        // The same request code, intent and flags are used in cancelStopAlarm, so the two resolve
        // to one PendingIntent and cancel works.
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(ACTION_STOP_SELF, null, this, getClass()), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires even while the device sleeps; 5000 ms gives the 5-second delay.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pi);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (shouldUseWakeLock())
            acquireWakeLock();
        // Handler binds to the thread running onCreate, so all broadcasts and posted tasks run on
        // the service's main thread.
        handler = new Handler();
        mainThread = Thread.currentThread();
    }

    @Override
    public void onDestroy() {
        // Set first so a posted task finishing during teardown does not schedule another stop
        // alarm.
        destroyed = true;
        releaseWakeLock();
        cancelStopAlarm();
        shutdownExecutor();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a restart with nothing to do; an idle service is set to stop
        // itself.
        if (intent == null) {
            if (getStatus() == STATUS_IDLE)
                scheduleStopAlarm();
            return getStartMode();
        }

        if (ACTION_STOP_SELF.equals(intent.getAction())) {
            // The executor is shut down before stopSelf, interrupting running work.
            shutdownExecutor();
            stopSelf();
        } else if (getStatus() == STATUS_IDLE) {
            scheduleStopAlarm();
        }
        return getStartMode();
    }

    /**
     * Calls this to cancel the alarm for stopping the service.
     */
    protected void cancelStopAlarm() {
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(ACTION_STOP_SELF, null, this, getClass()), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Checks for idle state.
     */
    protected class IdleChecker implements Runnable {

        private boolean stopped = false;

        /**
         * Starts checking idle state. This method may be called several times.
         */
        public synchronized void start() {
            // Removing before posting keeps at most one pending check however often start is
            // called.
            handler.removeCallbacks(this);
            stopped = false;
            handler.post(this);
        }// start()

        /**
         * Stops checking idle state.
         */
        public void stop() {
            stopped = true;
            handler.removeCallbacks(this);
        }// stop()

        @Override
        public void run() {
            // A task that ends after onDestroy posts this check again: a destroyed service skips it.
            if (isDestroyed()) return;
            if (getStatus() == STATUS_IDLE) {
                stop();
                notifyStatusChanged();
                scheduleStopAlarm();
            } else if (!stopped) {
                // Polls every 500 ms while work remains, until stopped or idle.
                handler.postDelayed(this, 500);
            }
        }// run()

    }// IdleChecker

}
