package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.utils.AppSettings;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.ActivityWithFragments;

/**
 * The activity of this app's screens: it is in the theme of {@link AppSettings.ThemeSetting}, hosts
 * the fragment class of its intent, and closes when the user leaves the app.
 */
public class BaseActivity extends ActivityWithFragments {

    private static final String CLASS_NAME = BaseActivity.class.getName();

    /**
     * Boolean. {@code false} keeps the activity from hosting its default fragment when its intent
     * names none. Default: {@code true}.
     *
     * @see #getDefaultFragmentClass()
     */
    public static final String EXTRA_ENABLE_DEFAULT_FRAGMENT = CLASS_NAME + ".ENABLE_DEFAULT_FRAGMENT";

    /**
     * The internal broadcast that {@code AppLockService} sends when the user leaves the app.
     */
    public static final String ACTION_USER_LEFT_APP = "1b182c95-db7f-4805-ad7d-60a97acaee27.USER_LEFT_APP";

    /**
     * Whether an activity that this screen started for a result has not answered yet.
     */
    private boolean waitingForActivityResult;

    /**
     * Closes this screen when the user has left the app, so that coming back asks for the pattern
     * again. A screen that waits for the answer of an activity or a permission request that it
     * started stays open for it.
     */
    private final BroadcastReceiver userLeftAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AB_AAE20A3D_9", CLASS_NAME + " >> user left app >> " + getClass().getName());
            if (!waitingForActivityResult && !isWaitingForPermissions())
                finish();
        }// onReceive()

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.ThemeSetting.getTheme(this).styleRes);

        final Intent intent = getIntent();
        final Class<? extends Fragment> defaultFragmentClass = getDefaultFragmentClass();
        if (defaultFragmentClass != null && !intent.hasExtra(EXTRA_FRAGMENT_CLASS)
                && intent.getBooleanExtra(EXTRA_ENABLE_DEFAULT_FRAGMENT, true))
            intent.putExtra(EXTRA_FRAGMENT_CLASS, defaultFragmentClass);

        super.onCreate(savedInstanceState);

        Broadcasts.registerReceiver(this, userLeftAppReceiver,
                Broadcasts.newIntentFilter(null, ACTION_USER_LEFT_APP));
    }// onCreate()

    @Override
    protected void onDestroy() {
        unregisterReceiver(userLeftAppReceiver);
        super.onDestroy();
    }// onDestroy()

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // A negative request code asks for no result.
        waitingForActivityResult |= requestCode >= 0;
    }// startActivityForResult()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        waitingForActivityResult = false;
        super.onActivityResult(requestCode, resultCode, data);
    }// onActivityResult()

    /**
     * Gives the fragment that this activity hosts when its intent names none.
     *
     * @return the fragment class, or {@code null} for none.
     */
    protected Class<? extends Fragment> getDefaultFragmentClass() {
        return null;
    }// getDefaultFragmentClass()

}// BaseActivity
