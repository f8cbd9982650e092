/*
 * Watches window changes through the accessibility framework to trigger lock checks. Each
 * TYPE_WINDOW_STATE_CHANGED event is compared with the top of a two-entry history of components. A
 * change of package starts an AppBlockerService check for the new component, and leaving the
 * hard-coded package sends ACTION_USER_LEFT_APP internally. A screen receiver, registered in
 * onCreate and unregistered in onDestroy, stores the time of each screen on or off in settings,
 * and block option 1 in AppBlockerService reads that value.
 */
package app.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import app.activities.BaseActivity;
import app.utils.AppSettings;

import bratania.android.broadcast.Broadcasts;
import bratania.android.lockpattern.Lpa;
import bratania.android.simpleprovider.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects launching apps and check for the app to lock.
 */
public class AppLockService extends AccessibilityService {

    private static final String LOG_TAG = AppLockService.class.getName();
    private static final ComponentName SELF_COMPONENT = new ComponentName("com.applock.bloquearaplicaciones", Lpa.class.getName());

    /**
     * Stack of recent opened {@link ComponentName}s, with top is the last element.
     */
    private final List<ComponentName> recentComponents = new ArrayList<ComponentName>();

    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on and screen off both store the current time, so the value is the time of
            // the last screen change of either kind.
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action))
                AppSettings.ScreenSetting.setScreenLastOn(context, System.currentTimeMillis());
        }
    };

    /**
     * Checks if the accessibility service is enabled.
     *
     * @param context the context.
     * @return {@code true} if the accessibility service is enabled; {@code false}
     * otherwise.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Before Ice Cream Sandwich it reports disabled; otherwise it searches the enabled
        // generic-feedback services for one whose resolve package or service package is the
        // hard-coded package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return false;
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo
                .FEEDBACK_GENERIC);
        if (services != null) {
            for (AccessibilityServiceInfo service : services) {
                ResolveInfo resolveInfo = service.getResolveInfo();
                if (resolveInfo != null && ("com.applock.bloquearaplicaciones".equals(resolveInfo.resolvePackageName) || (resolveInfo.serviceInfo != null && "com.applock.bloquearaplicaciones".equals(resolveInfo.serviceInfo.packageName))))
                    return true;
            }// for
        }
        return false;
    }// isAccessibilityServiceEnabled()

    /**
     * {@inheritDoc}
     *
     * @param event {@inheritDoc}
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // Reads go through a copy of the history; new entries are added only to the field
                // below.
                List<ComponentName> recentComponents = new ArrayList<>(this.recentComponents);
                ComponentName newComponent = new ComponentName(Strings.toStringOrNull(event.getPackageName())
                        , Strings.toStringOrNull(event.getClassName()));
                // With an empty history the previous package is null, which differs from the new
                // package, so the first event starts a check.
                String recentPackageName = recentComponents.isEmpty() ? null : recentComponents.get(recentComponents.size() - 1).getPackageName();
                if ("com.applock.bloquearaplicaciones".equals(recentPackageName) && !"com.applock.bloquearaplicaciones".equals(newComponent.getPackageName()))
                    Broadcasts.sendInternalBroadcast(this, new Intent(BaseActivity.ACTION_USER_LEFT_APP));
                // Only a change of package starts a check; moving between activities inside one
                // app does not.
                if (!TextUtils.equals(recentPackageName, newComponent.getPackageName())) {
                    /* Start service to check if app is locked for the new opened app */
                    AppBlockerService.BlockerIntentBuilder.create(this, newComponent).startComponent();
                }
                // The lock screen itself and View-class events are not recorded. For example, with
                // app X on top a check starts and the lock screen appears unrecorded; when X is
                // relaunched its package still matches the top, so no second check runs.
                if (!(SELF_COMPONENT.equals(newComponent) || View.class.getName().equals(newComponent.getClassName()))) {
                    Log.d("AB_AAE20A3D_9", LOG_TAG + "#onAccessibilityEvent() >> new-component=" + newComponent);
                    this.recentComponents.add(newComponent);
                    // The history is trimmed from the oldest end, keeping the last two components.
                    while (this.recentComponents.size() > 2)
                        this.recentComponents.remove(0);
                }
                break;
        }
    }// onAccessibilityEvent()

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInterrupt() {
        Log.i("AB_AAE20A3D_9", LOG_TAG + "#onInterrupt()");
    }// onInterrupt()

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i("AB_AAE20A3D_9", LOG_TAG + "#onServiceConnected()");
    }// onServiceConnected()

    /**
     * {@inheritDoc}
     *
     * @param intent {@inheritDoc}
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("AB_AAE20A3D_9", LOG_TAG + "#onUnbind() >> " + intent);
        return super.onUnbind(intent);
    }// onUnbind()

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and removed in onDestroy, so the receiver lives as long as the service
        // does.
        registerReceiver(screenStateReceiver, Broadcasts.newIntentFilter(null, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON));
    }// onCreate()

    @Override
    public void onDestroy() {
        unregisterReceiver(screenStateReceiver);
        super.onDestroy();
    }// onDestroy()
}
