package bratania.android.common.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;

/**
 * {@code ActivityBuilder} helps creating full data/flags for an activity's
 * intent.
 *
 */
public class ActivityBuilder extends IntentBuilder {
    /**
     * Class name, used as prefix for the extras' keys.
     */
    private static final String CLASS_NAME = ActivityBuilder.class.getName();

    /**
     * {@code CharSequence} or title resource-id. Set the title for the activity.
     */
    public static final String EXTRA_TITLE = CLASS_NAME + ".TITLE";

    /**
     * Integer. Set the theme for the activity.
     */
    public static final String EXTRA_THEME = CLASS_NAME + ".THEME";

    /**
     * <strong>Internal use only<strong>. The extra saves the style of the
     * activity.
     */
    public static final String EXTRA_STYLES = CLASS_NAME + ".STYLES";

    /**
     * <strong>Internal use only</strong>. The extra saves the attribute-styles
     * of the activity.
     */
    public static final String EXTRA_ATTR_STYLES = CLASS_NAME + ".ATTR_STYLES";

    /**
     * Creates new {@code ActivityBuilder} by the context and intent.
     *
     * @param context {@code Context} .
     * @param intent {@code Intent} to start/launch activity .
     */
    public ActivityBuilder(@NonNull Context context, @NonNull Intent intent) {
        // Builder for intents that start an activity, adding title and theme extras.
        super(context, intent);
    }// constructor

    /**
     * Creates a pending intent to start the activity, without options.
     */
    public PendingIntent createPendingIntent(int requestCode, int flags) {
        return createPendingIntent(requestCode, flags, null);
    }// createPendingIntent()

    /**
     * Creates a pending intent to start the activity.
     */
    public PendingIntent createPendingIntent(int requestCode, int flags, Bundle options) {
        return createActivityPendingIntent(requestCode, flags, options);
    }// createPendingIntent()

    /**
     * Sets title for the activity. This is different from {@link Activity#setTitle(CharSequence)}.
     *
     * @param title activity's title .
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setTitle(CharSequence title) {
        // Stores the title as a CharSequence under EXTRA_TITLE; setTitleRes uses the same key with
        // an int, so the last call wins.
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }// setTitle()

    /**
     * Sets title resource-id for the activity. This is different from {@link Activity#setTitle(int)}.
     *
     * @param titleRes title resource-id .
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setTitleRes(int titleRes) {
        // Resource id 0 means "none", so the extra is removed rather than stored as 0.
        if (titleRes != 0)
            getIntent().putExtra(EXTRA_TITLE, titleRes);
        else
            getIntent().removeExtra(EXTRA_TITLE);
        return (T) this;
    }// setTitleRes()

    /**
     * Sets theme resource-id for the activity.
     *
     * @param themeRes theme resource-id .
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setThemeRes(int themeRes) {
        // Same rule as titles: theme id 0 clears the extra.
        if (themeRes != 0)
            getIntent().putExtra(EXTRA_THEME, themeRes);
        else
            getIntent().removeExtra(EXTRA_THEME);
        return (T) this;
    }// setThemeRes()

    public void start() {
        startActivity();
    }// start()

    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T addNewTaskClearTopFlags() {
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
        // instance forward by finishing the activities above it.
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }// addNewTaskClearTopFlags()

}
