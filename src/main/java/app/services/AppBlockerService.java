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
import bratania.android.simpleprovider.util.c;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.e;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to check if a component (an app) should be blocked. If yes, block it.
 */
public final class AppBlockerService extends e {

    /* BEGIN CONSTANTS */
    private static final String CLASS_NAME2 = AppBlockerService.class.getName();
    public static final String ACTION_CHECK_TO_BLOCK_APP = CLASS_NAME2 + ".CHECK_TO_BLOCK_APP";
    public static final String EXTRA_COMPONENT = CLASS_NAME2 + ".COMPONENT";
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
            // A component already being checked is not queued again, so repeated window events for
            // one app start only one check.
            if (component != null && !pendingComponents.contains(component))
                a(new BlockCheckTask(intent, flags, startId));
            // Not sticky: a killed check is not worth redelivering because the next window change
            // triggers a fresh one.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class BlockCheckTask extends bratania.android.wls.a {

        private final String taskClassName = getClass().getName();
        private final ComponentName component;

        /**
         * {@inheritDoc}
         */
        public BlockCheckTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            component = intent.getParcelableExtra(EXTRA_COMPONENT);
        }// BlockCheckTask()

        private boolean shouldBlockApp() {
            // This app's own screens are never blocked, otherwise the lock screen would lock
            // itself.
            if ("com.applock.bloquearaplicaciones".equals(component.getPackageName()))
                return false;
            /* Check if we have any pattern yet */
            if (bratania.android.lockpattern.b.a.b.b(AppBlockerService.this.i()) == null)
                return false;

            int blockType = AppSettings.AppBlockerSetting.getBlockOption(AppBlockerService.this.i());
            Uri uri = bratania.android.simpleprovider.b.a(AppBlockerService.this.i(), LockedAppProvider.class,
                    LockedAppProvider.LockedApps.class);
            // Matches only rows with this exact package and class that are marked locked; any
            // other component passes.
            String selection = c.a(new Object[]{"package_name", '=', bratania.android.simpleprovider.a.b.a(component.getPackageName())
                    , "AND", "class_name", '=', bratania.android.simpleprovider.a.b.a(component.getClassName())
                    , "AND", "locked", '=', 1});
            Cursor c = AppBlockerService.this.getContentResolver().query(uri, new String[]{"last_time_unlocked"}, selection, null, null);
            if (c != null) try {
                if (c.moveToFirst()) {
                    long timeUnlocked = c.getLong(c.getColumnIndex("last_time_unlocked"));
                    switch (blockType) {
                        // Option 1: an unlock counts until the screen next turns on or off, since
                        // the screen time is stamped on both events.
                        case 1:
                            if (AppSettings.ScreenSetting.getScreenLastOn(AppBlockerService.this.i()) < timeUnlocked)
                                return false;
                            break;

                        // Option 2: an unlock stays valid for the delay after it; for example a
                        // 30000 ms delay with an unlock 20000 ms ago still lets the app through.
                        case 2:
                            long delayBlocking = AppSettings.AppBlockerSetting.getDelayBlocking(AppBlockerService.this.i());
                            if (System.currentTimeMillis() - timeUnlocked <= delayBlocking)
                                return false;
                            break;
                    }// switch

                    /* We will block app now */
                    PendingIntent unlockIntent = LockedAppProviderUpdaterService.ServiceBuilder.create(AppBlockerService.this.i(), component).a(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent failedLoginIntent = FailedLoginService.Builder.create(AppBlockerService.this.i(), component).a(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    PendingIntent launchTargetIntent = new IntentExecutorService.a(AppBlockerService.this.i(), component)
                            .a(new Intent(Intent.ACTION_MAIN)
                                    .setComponent(component)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    , IntentExecutorService.c.ACTIVITY)
                            .a(new PendingIntent[]{unlockIntent})
                            .a(0
                                    , PendingIntent.FLAG_CANCEL_CURRENT);
                    // On cancel or failure the user is sent to the home screen and the failed
                    // login is recorded.
                    PendingIntent pendingIntent = new IntentExecutorService.a(AppBlockerService.this.i()
                            , new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                            .a(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                                    , IntentExecutorService.c.ACTIVITY)
                            .a(new PendingIntent[]{failedLoginIntent})
                            .a(0
                                    , PendingIntent.FLAG_UPDATE_CURRENT);
                    Lpa.b builder = AppSettings.LockPatternSetting.withoutFragments(Lpa.b.b(AppBlockerService.this.i()))
                            .a(launchTargetIntent)
                            .b(pendingIntent);
                    // The lock screen is started from a service, so it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    builder.a().removeExtra(ActivityWithFragments.q);
                    builder.a().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.c();
                    return true;
                }
            } finally {
                // Closed on every path, including the early returns inside the try.
                c.close();
            }

            // Reached when no locked row matches or the query returns null.
            return false;
        }// shouldBlockApp()

        @Override
        public void run() {
            boolean shouldBlockApp;
            try {
                // Added before the check and removed in finally, so the component never stays
                // marked pending if the check throws.
                pendingComponents.add(component);
                shouldBlockApp = shouldBlockApp();
            } finally {
                pendingComponents.remove(component);
            }
            if (shouldBlockApp && !d())
                c();
        }// run()
    }// BlockCheckTask

    public static final class BlockerIntentBuilder extends e.a {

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
            return new BlockerIntentBuilder(context, ACTION_CHECK_TO_BLOCK_APP, null).withComponent(component);
        }// create()

        /**
         * Overwrites any component set earlier on the same intent.
         */
        public <T extends BlockerIntentBuilder> T withComponent(ComponentName component) {
            g().putExtra(EXTRA_COMPONENT, component);
            return (T) this;
        }// withComponent()
    }// BlockerIntentBuilder
}
