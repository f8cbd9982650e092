package bratania.android.fad7;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.applock.bloquearaplicaciones.R;

import java.util.ArrayList;
import java.util.List;

import bratania.android.common.util.ActivityBuilder;
import bratania.android.utils.IdGenerator;

/**
 * An activity that hosts the fragment class named in its intent (see {@link IntentBuilder}). It
 * also applies the theme, the title and the action bar options of the intent, and asks for
 * permissions on behalf of its fragments (see {@link #requestPermissions(PermissionRequest)}).
 */
public class ActivityWithFragments extends AppCompatActivity {

    /**
     * Class name, used as prefix for the extras' keys.
     */
    private static final String CLASS_NAME = ActivityWithFragments.class.getName();

    /**
     * {@code Class} of a {@link Fragment}. The fragment that the activity hosts.
     */
    public static final String EXTRA_FRAGMENT_CLASS = CLASS_NAME + ".FRAGMENT_CLASS";

    /**
     * {@code Bundle}. The arguments of the fragment of {@link #EXTRA_FRAGMENT_CLASS}.
     */
    public static final String EXTRA_FRAGMENT_ARGS = CLASS_NAME + ".FRAGMENT_ARGS";

    /**
     * Boolean. {@code true} turns the fragments off: the activity neither sets its layout nor
     * hosts a fragment, its subclass shows its own views.
     */
    public static final String EXTRA_NO_FRAGMENTS = CLASS_NAME + ".NO_FRAGMENTS";

    /**
     * Boolean. Whether the activity shows an action bar. When its theme has none, the toolbar of
     * the activity's layout becomes the action bar.
     */
    public static final String EXTRA_ACTION_BAR = CLASS_NAME + ".ACTION_BAR";

    /**
     * Boolean. Whether the action bar shows the "up" button, which closes the activity.
     */
    public static final String EXTRA_SHOW_HOME_AS_UP = CLASS_NAME + ".SHOW_HOME_AS_UP";

    /**
     * The permission requests waiting for their answer, by request code.
     */
    private final SparseArray<PermissionRequest> permissionRequests = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        // The theme must be set before the window is created.
        final int themeRes = intent.getIntExtra(ActivityBuilder.EXTRA_THEME, 0);
        if (themeRes != 0)
            setTheme(themeRes);

        super.onCreate(savedInstanceState);

        final Object title = intent.getExtras() == null ? null
                : intent.getExtras().get(ActivityBuilder.EXTRA_TITLE);
        if (title instanceof Integer)
            setTitle((Integer) title);
        else if (title instanceof CharSequence)
            setTitle((CharSequence) title);

        if (intent.getBooleanExtra(EXTRA_NO_FRAGMENTS, false))
            return;

        final Class<?> fragmentClass = (Class<?>) intent.getSerializableExtra(EXTRA_FRAGMENT_CLASS);
        if (fragmentClass == null)
            return;

        setContentView(getContentLayoutId());
        setUpActionBar();

        // After a restart the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), fragmentClass.getName());
            final Bundle args = intent.getBundleExtra(EXTRA_FRAGMENT_ARGS);
            if (args != null)
                fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fad7_f5f48ccd__activity_with_fragments__container, fragment).commit();
        }
    }// onCreate()

    /**
     * Gives the layout that hosts the fragment. It holds a view group with id
     * {@code R.id.fad7_f5f48ccd__activity_with_fragments__container} and may hold a toolbar with
     * id {@code R.id.fad7_f5f48ccd__activity_with_fragments__toolbar}.
     *
     * @return the layout resource id.
     */
    protected int getContentLayoutId() {
        return R.layout.fad7_f5f48ccd__activity_with_fragments;
    }// getContentLayoutId()

    /**
     * Shows or hides the action bar and its "up" button as the intent asks.
     */
    private void setUpActionBar() {
        final Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        if (intent.hasExtra(EXTRA_ACTION_BAR)) {
            final boolean show = intent.getBooleanExtra(EXTRA_ACTION_BAR, false);
            final Toolbar toolbar = findViewById(R.id.fad7_f5f48ccd__activity_with_fragments__toolbar);
            if (show && actionBar == null && toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
                actionBar = getSupportActionBar();
            } else if (!show && actionBar != null)
                actionBar.hide();
        }// if

        if (actionBar != null && intent.hasExtra(EXTRA_SHOW_HOME_AS_UP))
            actionBar.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_SHOW_HOME_AS_UP, false));
    }// setUpActionBar()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home
                && getIntent().getBooleanExtra(EXTRA_SHOW_HOME_AS_UP, false)) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }// onOptionsItemSelected()

    /**
     * @return this activity, as a context.
     */
    public Context getContext() {
        return this;
    }// getContext()

    /**
     * Asks for the permissions of {@code request} that are not granted yet. When the system says
     * a rationale should be shown and the request has a rationale message, a dialog shows it
     * first. {@link PermissionRequest#onPermissionsGranted()} is called once the user has
     * granted them all (at once when every permission is granted already).
     *
     * @param request the request.
     */
    public void requestPermissions(@NonNull final PermissionRequest request) {
        final List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : request.getPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }// for

        if (missing.isEmpty()) {
            request.onPermissionsGranted();
            return;
        }

        final String[] permissions = missing.toArray(new String[0]);
        // Activity request codes must fit in 16 bits.
        final int requestCode = IdGenerator.nextId() & 0xffff;
        permissionRequests.put(requestCode, request);
        if (showRationale && request.getRationaleMessage() != null) {
            new AlertDialog.Builder(this)
                    .setTitle(request.getRationaleTitle())
                    .setMessage(request.getRationaleMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ActivityWithFragments.this, permissions, requestCode);
                        }// onClick()
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPermissionsAnswered(requestCode, false);
                        }// onClick()
                    })
                    .setCancelable(false)
                    .show();
        } else
            ActivityCompat.requestPermissions(this, permissions, requestCode);
    }// requestPermissions()

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted.
        boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        onPermissionsAnswered(requestCode, granted);
    }// onRequestPermissionsResult()

    /**
     * Hands the answer to the waiting request of {@code requestCode}, if any.
     *
     * @param requestCode the request code.
     * @param granted     whether every permission asked for is granted.
     */
    private void onPermissionsAnswered(int requestCode, boolean granted) {
        final PermissionRequest request = permissionRequests.get(requestCode);
        if (request == null)
            return;
        permissionRequests.remove(requestCode);

        if (granted)
            request.onPermissionsGranted();
        else if (request.shouldFinishIfDenied())
            finish();
    }// onPermissionsAnswered()

    /**
     * @return {@code true} while a permission request waits for the user's answer.
     */
    protected boolean isWaitingForPermissions() {
        return permissionRequests.size() > 0;
    }// isWaitingForPermissions()

    /**
     * A request for permissions, asked through {@link #requestPermissions(PermissionRequest)}.
     */
    public interface PermissionRequest {

        /**
         * @return the permissions to ask for.
         */
        String[] getPermissions();

        /**
         * @return the title of the rationale dialog, or {@code null}.
         */
        CharSequence getRationaleTitle();

        /**
         * @return the message of the rationale dialog, or {@code null} to show none.
         */
        CharSequence getRationaleMessage();

        /**
         * Called when every permission asked for is granted.
         */
        void onPermissionsGranted();

        /**
         * @return {@code true} to finish the activity when a permission is denied.
         */
        boolean shouldFinishIfDenied();

    }// PermissionRequest

    /**
     * Builds the intent of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder extends ActivityBuilder {

        /**
         * Creates a builder for the activity class.
         *
         * @param context       the context.
         * @param activityClass the activity, an {@link ActivityWithFragments}.
         */
        public IntentBuilder(@NonNull Context context,
                             @NonNull Class<? extends ActivityWithFragments> activityClass) {
            super(context, new Intent(context, activityClass));
        }// constructor

        /**
         * Creates a builder over an intent that names its activity already.
         *
         * @param context the context.
         * @param intent  the intent.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            super(context, intent);
        }// constructor

        /**
         * The activity keeps its default theme (the one of its manifest entry): any theme set
         * before is removed.
         *
         * @return this object.
         */
        public IntentBuilder withDefaultTheme() {
            return setThemeRes(0);
        }// withDefaultTheme()

        /**
         * Shows the "up" button on the action bar.
         *
         * @return this object.
         */
        public IntentBuilder withHomeAsUp() {
            return setShowHomeAsUp(true);
        }// withHomeAsUp()

        /**
         * Sets whether the action bar shows the "up" button.
         *
         * @param showHomeAsUp {@code true} to show it.
         * @return this object.
         */
        public IntentBuilder setShowHomeAsUp(boolean showHomeAsUp) {
            getIntent().putExtra(EXTRA_SHOW_HOME_AS_UP, showHomeAsUp);
            return this;
        }// setShowHomeAsUp()

        /**
         * Shows an action bar.
         *
         * @return this object.
         */
        public IntentBuilder withActionBar() {
            getIntent().putExtra(EXTRA_ACTION_BAR, true);
            return this;
        }// withActionBar()

        /**
         * Sets the fragment that the activity hosts, without arguments.
         *
         * @param fragmentClass the fragment class.
         * @return this object.
         */
        public IntentBuilder setFragmentClass(@NonNull Class<? extends Fragment> fragmentClass) {
            return setFragment(fragmentClass, null);
        }// setFragmentClass()

        /**
         * Sets the fragment that the activity hosts.
         *
         * @param fragmentClass the fragment class.
         * @param args          the fragment's arguments, can be {@code null}.
         * @return this object.
         */
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass, Bundle args) {
            getIntent().putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
            if (args != null)
                getIntent().putExtra(EXTRA_FRAGMENT_ARGS, args);
            else
                getIntent().removeExtra(EXTRA_FRAGMENT_ARGS);
            return this;
        }// setFragment()

    }// IntentBuilder

}
