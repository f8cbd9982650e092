/*
 * Keeps a content provider's table of launcher activities in step with the installed apps, and
 * records when a locked activity is unlocked. Callers build intents with ServiceBuilder.
 * onStartCommand sends each action to one of two IntentTask subclasses through execute. A full
 * update reads launcher activities from the PackageManager and pages through the locked rows to
 * carry over their unlock times and failed attempts. It then replaces the whole table in one
 * batch: a delete followed by inserts. The updating flag is shared between onStartCommand and the
 * update task, and no new full update starts while it is set.
 */
package app.services;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.activities.MainActivity;
import app.providers.LockedAppProvider;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.ContentOperations;
import bratania.android.simpleprovider.util.SqlStrings;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.wls.IntentTask;
import bratania.android.wls.WakeLockService2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LockedAppProviderUpdaterService extends WakeLockService2 {

    private static final String CLASS_NAME = LockedAppProviderUpdaterService.class.getName();

    /**
     * Handled by onStartCommand as a full rebuild of the provider table; requests that arrive
     * while a rebuild has set the updating flag are dropped.
     */
    public static final String ACTION_UPDATE = CLASS_NAME + ".UPDATE";

    /**
     * Requires EXTRA_COMPONENT; without it the task returns without touching the provider.
     */
    public static final String ACTION_UPDATE_LAST_TIME_UNLOCKED = CLASS_NAME
            + ".UPDATE_LAST_TIME_UNLOCKED";

    /**
     * Holds a ComponentName parcelable that UpdateLastTimeUnlockedTask reads in its constructor.
     */
    public static final String EXTRA_COMPONENT = CLASS_NAME + ".COMPONENT";

    /**
     * Optional unlock time in milliseconds; if the intent lacks it, the task uses
     * System.currentTimeMillis() at the moment it runs.
     */
    public static final String EXTRA_TIME = CLASS_NAME + ".TIME";

    /**
     * Builds intents for this service.
     */
    public static final class ServiceBuilder extends WakeLockService2.ServicePendingIntent {

        /**
         * Private, so intents come only from the factory methods below, both of which pass a null
         * data URI.
         */
        private ServiceBuilder(Context context, String action, Uri dataUri) {
            super(context, LockedAppProviderUpdaterService.class, action, dataUri);

            setGrantUriPermissions(true);
        }// ServiceBuilder()

        /**
         * @param context the context.
         * @return a builder for {@link #ACTION_UPDATE}.
         */
        public static ServiceBuilder newUpdate(Context context) {
            return new ServiceBuilder(context, ACTION_UPDATE, null);
        }// newUpdate()

        /**
         * @param context the context.
         * @param component the unlocked {@link ComponentName component}.
         * @return a builder for {@link #ACTION_UPDATE_LAST_TIME_UNLOCKED}.
         */
        public static ServiceBuilder newUpdateLastTimeUnlocked(Context context,
                ComponentName component) {
            // Only the component is set here; EXTRA_TIME is left out, so the recorded time falls
            // back to the time the task runs.
            return new ServiceBuilder(context, ACTION_UPDATE_LAST_TIME_UNLOCKED, null)
                    .setComponent(component);
        }// newUpdateLastTimeUnlocked()

        /**
         * @param component see {@link #EXTRA_COMPONENT}.
         */
        public <T extends ServiceBuilder> T setComponent(ComponentName component) {
            getIntent().putExtra(EXTRA_COMPONENT, component);
            // The cast to T is unchecked; the result is always this same builder, typed as
            // whatever the caller assigns it to.
            return (T) this;
        }// setComponent()

    }// ServiceBuilder

    /**
     * Set while a full update of the locked apps is running.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch, so the superclass handles it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            // If a rebuild is already flagged, this request queues no task but still falls through
            // to START_NOT_STICKY.
            if (!updating.get())
                execute(new UpdateLockedAppsTask(intent, flags, startId));
        } else if (ACTION_UPDATE_LAST_TIME_UNLOCKED.equals(action)) {
            // Unlock updates are always queued, even while a full rebuild is running.
            execute(new UpdateLastTimeUnlockedTask(intent, flags, startId));
        } else
            return super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not recreate the service to redeliver these
        // intents if it is killed.
        return START_NOT_STICKY;
    }// onStartCommand()

    /**
     * Rebuilds the provider's list of launcher activities, keeping their lock states.
     */
    private final class UpdateLockedAppsTask extends IntentTask {

        /**
         * Filled by loadLockedStates and read by saveActivities. Keys are the same ActivityInfo
         * objects from getLauncherActivities, so lookups use those instances.
         */
        final Map<ActivityInfo, Long> lastTimeUnlockedByActivity = new HashMap<>();

        final Map<ActivityInfo, Integer> failedAttemptsByActivity = new HashMap<>();

        public UpdateLockedAppsTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// UpdateLockedAppsTask()

        /**
         * Pages through the locked rows of the provider and matches them against the given activities,
         * remembering their last unlock time and failed unlocking attempts.
         * 
         * @param activities the activities to look up.
         * @return the activities that are locked.
         */
        private List<ActivityInfo> loadLockedStates(List<ActivityInfo> activities) {
            // Working copy that loses each matched activity, so later rows scan fewer entries; the
            // caller's list is left unchanged.
            final List<ActivityInfo> remain = new ArrayList<>(activities);
            final List<ActivityInfo> locked = new ArrayList<>();
            int offset = 0;
            while (true) {
                // Asks for rows whose locked column is 1, ordered by package_name, with at most 50
                // rows per page starting at offset.
                Cursor cursor = getContentResolver().query(
                        ProviderUris.getContentUri(LockedAppProviderUpdaterService.this.getContext(),
                                LockedAppProvider.class, LockedAppProvider.LockedAppContract.class),
                        new String[] { "_id", "package_name",
                                "class_name", "last_time_unlocked",
                                "failed_unlocking_attempts" },
                        Strings.join(new Object[] { "locked", '=', 1 }), null,
                        Strings.join(new Object[] { "package_name",
                                "LIMIT", 50,
                                "OFFSET", offset }));
                try {
                    // A null or empty page ends paging. For example, 120 locked rows give pages of
                    // 50, 50 and 20 at offsets 0, 50 and 100; the query at offset 150 is empty and
                    // breaks out.
                    if (cursor == null || !cursor.moveToFirst())
                        break;

                    /**
                     * The index of the "{@code _id}" {@link Cursor#getColumnIndex(String) column}.
                     */
                    final int idIdx = cursor.getColumnIndex("_id");

                    /**
                     * The index of the "{@code package_name}" {@link Cursor#getColumnIndex(String) column}.
                     */
                    final int packageNameIdx = cursor.getColumnIndex("package_name");

                    /**
                     * The index of the "{@code class_name}" {@link Cursor#getColumnIndex(String) column}.
                     */
                    final int classNameIdx = cursor.getColumnIndex("class_name");

                    /**
                     * The index of the "{@code last_time_unlocked}" {@link Cursor#getColumnIndex(String) column}.
                     */
                    final int lastTimeUnlockedIdx = cursor
                            .getColumnIndex("last_time_unlocked");

                    /**
                     * The index of the "{@code failed_unlocking_attempts}"
                     * {@link Cursor#getColumnIndex(String) column}.
                     */
                    final int failedAttemptsIdx = cursor
                            .getColumnIndex("failed_unlocking_attempts");

                    do {
                        String packageName = cursor.getString(packageNameIdx);
                        String clsName = cursor.getString(classNameIdx);
                        long lastTimeUnlocked = cursor.getLong(lastTimeUnlockedIdx);
                        int failedAttempts = cursor.getInt(failedAttemptsIdx);

                        // Matches on both package and class name. Rows with no installed match are
                        // ignored, so they vanish when saveActivities rewrites the table.
                        loop: for (ActivityInfo activity : remain) {
                            if (TextUtils.equals(activity.packageName, packageName)
                                    && TextUtils.equals(activity.name, clsName)) {
                                locked.add(activity);
                                // Removing during the for-each is followed straight away by break,
                                // so the iterator is never advanced after the list changes.
                                remain.remove(activity);

                                lastTimeUnlockedByActivity.put(activity, Long.valueOf(lastTimeUnlocked));
                                failedAttemptsByActivity.put(activity, Integer.valueOf(failedAttempts));

                                break loop;
                            }
                        }// loop:
                    } while (cursor.moveToNext());
                } finally {
                    // Runs on the break path too, so every page's cursor is closed.
                    if (cursor != null)
                        cursor.close();
                    cursor = null;
                }

                offset += 50;
            }// while (true)

            return locked;
        }// loadLockedStates()

        /**
         * @param activities all activities.
         * @param locked the locked activities.
         * @return {@code true} if and only if this method runs successfully.
         */
        private boolean saveActivities(List<ActivityInfo> activities,
                List<ActivityInfo> locked) {
            final Uri contentUriProvider = ProviderUris.getContentUri(
                    LockedAppProviderUpdaterService.this.getContext(),
                    LockedAppProvider.class, LockedAppProvider.LockedAppContract.class);

            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Operations run in list order, so this delete empties the table before the inserts.
            // The table then holds exactly the current activity list.
            operations.add(ContentOperations.delete(contentUriProvider)
                    .build());

            final PackageManager packageManager = getPackageManager();

            for (ActivityInfo activity : activities) {
                CharSequence displayName = activity.loadLabel(packageManager);
                Integer failedAttempts = failedAttemptsByActivity.get(activity);
                // An activity is stored as locked if it was locked before, or if it is
                // MainActivity in the package named in the condition, which is always written as
                // locked.
                int locked_ = locked.contains(activity)
                        || (TextUtils.equals("com.applock.bloquearaplicaciones", activity.packageName)
                        && TextUtils.equals(MainActivity.class.getName(), activity.name))
                        ? 1 : 0/* not-locked */;

                // last_time_unlocked is null for activities with no earlier locked row, failed
                // attempts default to 0, and the label is trimmed.
                ContentProviderOperation.Builder operation = ContentOperations
                        .insert(contentUriProvider)
                        .withValue("package_name", activity.packageName)
                        .withValue("class_name", activity.name)
                        .withValue("locked", Integer.valueOf(locked_))
                        .withValue("last_time_unlocked",
                                lastTimeUnlockedByActivity.get(activity))
                        .withValue("failed_unlocking_attempts",
                                Integer.valueOf(failedAttempts != null ? failedAttempts.intValue() : 0))
                        .withValue("display_name",
                                displayName != null ? displayName.toString().trim() : null);

                operations.add(operation.build());
            }// for()

            boolean result;
            try {
                // Any Throwable from the batch is logged and turns into false, so run does not
                // complete the intent.
                getContentResolver().applyBatch(contentUriProvider.getAuthority(), operations);
                result = true;
            } catch (Throwable t) {
                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                result = false;
            }

            return result;
        }// saveActivities()

        /**
         * @return the launcher activities, without this app's own activities other than {@link MainActivity}.
         */
        private List<ActivityInfo> getLauncherActivities() {
            // Every activity that answers MAIN with the LAUNCHER category, with no query flags.
            List<ResolveInfo> resolveInfos = getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);

            List<ActivityInfo> result = new ArrayList<>();
            for (ResolveInfo r : resolveInfos) {
                // Drops the activities of the named package except MainActivity, matching the name
                // that saveActivities forces to locked.
                if (TextUtils.equals("com.applock.bloquearaplicaciones", r.activityInfo.packageName)
                        && !TextUtils.equals(MainActivity.class.getName(), r.activityInfo.name))
                    continue;

                result.add(r.activityInfo);
            }// for()

            return result;
        }// getLauncherActivities()

        @Override
        public void run() {
            // The finally block clears the flag on every exit, including early returns on
            // cancellation and exceptions.
            updating.set(true);

            boolean success = false;
            try {
                List<ActivityInfo> activities = getLauncherActivities();
                // Cancellation is checked between steps, so a cancelled task never reaches the
                // delete-and-insert batch.
                if (isCancelled())
                    return;

                List<ActivityInfo> locked = loadLockedStates(activities);
                if (isCancelled())
                    return;

                success = saveActivities(activities, locked);
            } finally {
                updating.set(false);
            }

            // The intent is completed only after a successful save that was not cancelled
            // meanwhile.
            if (success && !isCancelled())
                completeIntent();
        }// run()

    }// UpdateLockedAppsTask

    /**
     * Stores the time a locked component was unlocked and resets its failed unlocking attempts.
     */
    private final class UpdateLastTimeUnlockedTask extends IntentTask {

        /**
         * The {@link ComponentName component} which has the information of the component that was unlocked, via the
         * action {@link #ACTION_UPDATE_LAST_TIME_UNLOCKED ACTION_UPDATE_LAST_TIME_UNLOCKED}.
         * 
         * @see ServiceBuilder#newUpdateLastTimeUnlocked(Context, ComponentName)
         */
        private final ComponentName component;

        /**
         * @param intent the {@link Intent Intent}.
         */
        public UpdateLastTimeUnlockedTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            // Read once here; if the extra is missing, the value is null and run exits early.
            this.component = intent.getParcelableExtra(EXTRA_COMPONENT);
        }// UpdateLastTimeUnlockedTask()

        @Override
        public void run() {
            {
                boolean updated = false;
                try {
                    // Returning here still runs the finally block, but updated is false, so the
                    // intent is not completed.
                    if (component == null)
                        return;

                    ContentValues values = new ContentValues();
                    values.put("last_time_unlocked", Long.valueOf(getIntent().getLongExtra(EXTRA_TIME,
                            System.currentTimeMillis())));
                    values.put("failed_unlocking_attempts", Integer.valueOf(0));

                    // Package and class names are escaped through SqlStrings.escapeString. The
                    // locked = 1 term means an unlocked component's row is left unchanged.
                    final String selection = Strings.join(new Object[] { "package_name", '=',
                            SqlStrings.escapeString(component.getPackageName()),
                            "AND", "class_name", '=',
                            SqlStrings.escapeString(component.getClassName()), "AND", "locked", '=', 1 });

                    // True when at least one row changed; a component with no locked row gives 0
                    // and stays false.
                    updated = getContentResolver().update(ProviderUris.getContentUri(
                            LockedAppProviderUpdaterService.this.getContext(),
                            LockedAppProvider.class, LockedAppProvider.LockedAppContract.class), values, selection,
                            null) > 0;
                } finally {
                    // Completion needs a changed row and no cancellation; any other path leaves
                    // the intent uncompleted.
                    if (updated && !isCancelled())
                        completeIntent();
                }
            }
        }// run()

    }// UpdateLastTimeUnlockedTask

}// LockedAppProviderUpdaterService
