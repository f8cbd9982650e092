/*
 * Decides, for each launched component, whether to put the pattern lock screen in front of it.
 * onStartCommand turns a check intent into a BlockCheckTask run by the WakeLockService2 executor.
 * The task finds a locked row for the exact package and class, applies the configured block option
 * to that row's last_time_unlocked, and if it blocks, starts the pattern comparator with pending
 * intents for success and cancel. pendingComponents, shared by onStartCommand and running tasks,
 * stops a component from being queued again while its check runs.
 */
package app.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.providers.LockedAppProvider;
import app.utils.AppSettings;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.lockpattern.Lpa;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.util.SqlStrings;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.IntentTask;
import bratania.android.wls.WakeLockService2;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to check if a component (an app) should be blocked. If yes, block it.
 */
public final class AppBlockerService extends WakeLockService2 {

    /* BEGIN CONSTANTS */
    private static final String CLASS_NAME = AppBlockerService.class.getName();
    public static final String ACTION_CHECK_TO_BLOCK_APP = CLASS_NAME + ".CHECK_TO_BLOCK_APP";
    public static final String EXTRA_COMPONENT = CLASS_NAME + ".COMPONENT";
    /* END CONSTANTS */

    /* BEGIN members */
    /**
     * Members of this will be removed when it's done processing the task.
     */
    private final List<ComponentName> pendingComponents = new ArrayList<>();
    /* END members */

    /**
     * {@inheritDoc}
     *
     * @param intent {@inheritDoc}
     * @param flags  {@inheritDoc}
     * @param startId {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        if (ACTION_CHECK_TO_BLOCK_APP.equals(intent.getAction())) {
            ComponentName component = intent.getParcelableExtra(EXTRA_COMPONENT);
            // A missing component, or one whose check is still running, is dropped silently;
            // either way the check action returns START_NOT_STICKY, so the service is not
            // restarted to redeliver it.
            if (component != null && !pendingComponents.contains(component))
                execute(new BlockCheckTask(intent, flags, startId));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class BlockCheckTask extends IntentTask {

        private final String taskClassName = getClass().getName();
        private final ComponentName component;

        /**
         * {@inheritDoc}
         */
        public BlockCheckTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            component = intent.getParcelableExtra(EXTRA_COMPONENT);
        }// BlockCheckTask()

        /**
         * Returns true only after the lock screen has been started; every early exit, a null
         * cursor or no matching row means the app runs unlocked.
         */
        private boolean shouldBlockApp() {
            // The hard-coded package is never locked, and nothing is locked until a pattern has
            // been saved.
            if ("com.applock.bloquearaplicaciones".equals(component.getPackageName()))
                return false;
            /* Check if we have any pattern yet */
            if (bratania.android.lockpattern.LpSettings.Security.getPattern(AppBlockerService.this.getContext()) == null)
                return false;

            int blockType = AppSettings.AppBlockerSetting.getBlockOption(AppBlockerService.this.getContext());
            Uri uri = ProviderUris.getContentUri(AppBlockerService.this.getContext(), LockedAppProvider.class,
                    LockedAppProvider.LockedAppContract.class);
            // Matches only rows for this exact activity class with locked = 1; both names are
            // escaped and joined with the numeric literal, and only last_time_unlocked is fetched.
            String selection = Strings.join(new Object[]{"package_name", '=', SqlStrings.escapeString(component.getPackageName())
                    , "AND", "class_name", '=', SqlStrings.escapeString(component.getClassName())
                    , "AND", "locked", '=', 1});
            Cursor c = AppBlockerService.this.getContentResolver().query(uri, new String[]{"last_time_unlocked"}, selection, null, null);
            if (c != null) try {
                if (c.moveToFirst()) {
                    long timeUnlocked = c.getLong(c.getColumnIndex("last_time_unlocked"));
                    // Option 1 skips blocking while the last screen change is older than the
                    // unlock. Option 2 is a grace period: with a delay of 60000 ms and an unlock
                    // 30000 ms ago, 30000 <= 60000 and the app stays open; an unlock 90000 ms ago
                    // blocks. Any other option blocks on every launch.
                    switch (blockType) {
                        case 1:
                            if (AppSettings.ScreenSetting.getScreenLastOn(AppBlockerService.this.getContext()) < timeUnlocked)
                                return false;
                            break;

                        case 2:
                            long delayBlocking = AppSettings.AppBlockerSetting.getDelayBlocking(AppBlockerService.this.getContext());
                            if (System.currentTimeMillis() - timeUnlocked <= delayBlocking)
                                return false;
                            break;
                    }// switch

                    /* We will block app now */
                    PendingIntent unlockIntent = LockedAppProviderUpdaterService.ServiceBuilder.newUpdateLastTimeUnlocked(AppBlockerService.this.getContext(), component).createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent failedLoginIntent = FailedLoginService.Builder.create(AppBlockerService.this.getContext(), component).createPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    // CLEAR_TASK together with NEW_TASK clears the target's existing task, so the
                    // app reopens at its launcher activity.
                    PendingIntent launchTargetIntent = new IntentExecutorService.Builder(AppBlockerService.this.getContext(), component)
                            .setIntent(new Intent(Intent.ACTION_MAIN)
                                    .setComponent(component)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    , IntentExecutorService.IntentType.ACTIVITY)
                            .addPostPendingIntents(new PendingIntent[]{unlockIntent})
                            .createPendingIntent(0
                                    , PendingIntent.FLAG_CANCEL_CURRENT);
                    // On cancel the home screen is started instead and failedLoginIntent follows
                    // it; FLAG_UPDATE_CURRENT refreshes the extras of any matching pending intent
                    // already held.
                    PendingIntent pendingIntent = new IntentExecutorService.Builder(AppBlockerService.this.getContext()
                            , new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                            .setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                                    , IntentExecutorService.IntentType.ACTIVITY)
                            .addPostPendingIntents(new PendingIntent[]{failedLoginIntent})
                            .createPendingIntent(0
                                    , PendingIntent.FLAG_UPDATE_CURRENT);
                    Lpa.IntentBuilder builder = AppSettings.LockPatternHelper.withoutFragments(Lpa.IntentBuilder.newPatternComparator(AppBlockerService.this.getContext()))
                            .setOkPendingIntent(launchTargetIntent)
                            .setCancelledPendingIntent(pendingIntent);
                    // The no-fragments extra is removed, and NEW_TASK is added because starting an
                    // activity from a service context requires it.
                    builder.getIntent().removeExtra(ActivityWithFragments.EXTRA_NO_FRAGMENTS);
                    builder.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.start();
                    return true;
                }
            } finally {
                c.close();
            }

            return false;
        }// shouldBlockApp()

        @Override
        public void run() {
            // The component is listed as pending only while shouldBlockApp runs; the finally block
            // removes it even if the check throws, so a later launch can be checked again.
            boolean shouldBlockApp;
            try {
                pendingComponents.add(component);
                shouldBlockApp = shouldBlockApp();
            } finally {
                pendingComponents.remove(component);
            }
            // completeIntent is called only when the lock screen was started and the task was not
            // cancelled in the meantime.
            if (shouldBlockApp && !isCancelled())
                completeIntent();
        }// run()
    }// BlockCheckTask

    public static final class BlockerIntentBuilder extends WakeLockService2.ServicePendingIntent {

        /**
         * {@inheritDoc}
         */
        private BlockerIntentBuilder(Context context, String action, Uri data) {
            super(context, AppBlockerService.class, action, data);
        }// BlockerIntentBuilder()

        /**
         * Creates a builder for {@link Intent} object.
         *
         * @param context the context.
         * @param component the component to check.
         * @return the builder.
         */
        public static BlockerIntentBuilder create(Context context, ComponentName component) {
            // Sets ACTION_CHECK_TO_BLOCK_APP and stores the component under EXTRA_COMPONENT, the
            // two things onStartCommand tests.
            return new BlockerIntentBuilder(context, ACTION_CHECK_TO_BLOCK_APP, null).withComponent(component);
        }// create()

        public <T extends BlockerIntentBuilder> T withComponent(ComponentName component) {
            getIntent().putExtra(EXTRA_COMPONENT, component);
            // The cast is unchecked; a wrong T fails only where the result is used.
            return (T) this;
        }// withComponent()
    }// BlockerIntentBuilder
}
