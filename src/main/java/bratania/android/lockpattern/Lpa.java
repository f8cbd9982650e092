package bratania.android.lockpattern;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * The lock pattern activity. It creates a pattern (drawn twice, then stored through the
 * {@link Encrypter} into {@link LpSettings.Security}) or compares a drawn pattern with the stored
 * one. On success it sends the pending intent {@link #EXTRA_OK_PENDING_INTENT}; on cancel, or
 * after {@code R.integer.lockpattern__max_retries} wrong patterns, it sends
 * {@link #EXTRA_CANCELLED_PENDING_INTENT}. It finishes either way. Start it through
 * {@link IntentBuilder}.<br>
 * <br>
 * The app names its {@link Encrypter} class in the meta-data {@link #METADATA_ENCRYPTER_CLASS}
 * of this activity's manifest entry.
 */
public class Lpa extends ActivityWithFragments {

    private static final String TAG = "LP_5C1E07B3_1.0.0";

    /**
     * Class name, used as prefix for the actions and extras.
     */
    private static final String CLASS_NAME = Lpa.class.getName();

    /**
     * Action: creates a new pattern and stores it.
     */
    public static final String ACTION_CREATE_PATTERN = CLASS_NAME + ".CREATE_PATTERN";

    /**
     * Action: compares a drawn pattern with the stored one.
     */
    public static final String ACTION_COMPARE_PATTERN = CLASS_NAME + ".COMPARE_PATTERN";

    /**
     * {@link PendingIntent}. Sent when the pattern is created, or when the drawn pattern is the
     * stored one.
     */
    public static final String EXTRA_OK_PENDING_INTENT = CLASS_NAME + ".OK_PENDING_INTENT";

    /**
     * {@link PendingIntent}. Sent when the user cancels, or draws too many wrong patterns.
     */
    public static final String EXTRA_CANCELLED_PENDING_INTENT = CLASS_NAME + ".CANCELLED_PENDING_INTENT";

    /**
     * Name of the meta-data, in this activity's manifest entry, whose value is the full class
     * name of the app's {@link Encrypter}.
     */
    public static final String METADATA_ENCRYPTER_CLASS = "bratania.android.lockpattern.encrypter_class";

    private Encrypter encrypter;
    private TextView textInfo;
    private LockPatternView lockPatternView;

    /**
     * Create mode: the first drawing, waiting for its confirmation; {@code null} before it.
     */
    private List<LockPatternView.Cell> firstPattern;

    /**
     * Compare mode: the wrong patterns drawn so far.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockpattern__activity);

        // Built before any view is wired, so a manifest without a usable encrypter fails here in
        // onCreate, not on the first drawing.
        encrypter = newEncrypter();

        textInfo = findViewById(R.id.lockpattern__text_info);
        textInfo.setText(isCreatingPattern() ? R.string.lockpattern__msg_draw_pattern
                : R.string.lockpattern__msg_draw_to_unlock);

        lockPatternView = findViewById(R.id.lockpattern__view_lock_pattern);
        // Read once per onCreate; changing the setting while the activity is shown has no effect
        // on this view.
        lockPatternView.setLinesHidden(LpSettings.Display.isPatternLinesHidden(this));
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // The mode comes from the intent action on every drawing; any action but create,
                // null included, compares.
                if (isCreatingPattern())
                    onPatternCreated(pattern);
                else
                    onPatternCompared(pattern);
            }// onPatternDetected()

        });

        findViewById(R.id.lockpattern__button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithFailure();
            }// onClick()

        });
    }// onCreate()

    @Override
    public void onBackPressed() {
        finishWithFailure();
    }// onBackPressed()

    /**
     * Creates the app's {@link Encrypter}, whose class the manifest names.
     *
     * @return the encrypter.
     * @throws IllegalStateException if the meta-data does not name an encrypter that can be
     *                               created.
     */
    private Encrypter newEncrypter() {
        try {
            final Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle, a missing class, a class that is not an Encrypter or one
            // without a no-argument constructor all throw here and are rethrown below as
            // IllegalStateException.
            return (Encrypter) Class.forName(metaData.getString(METADATA_ENCRYPTER_CLASS))
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("The meta-data " + METADATA_ENCRYPTER_CLASS
                    + " of " + CLASS_NAME + " must name an " + Encrypter.class.getName(), e);
        }
    }// newEncrypter()

    private boolean isCreatingPattern() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }// isCreatingPattern()

    /**
     * Create mode: the first drawing waits for a second, equal one; then the pattern is stored.
     * A second drawing that differs starts again.
     */
    private void onPatternCreated(List<LockPatternView.Cell> pattern) {
        if (firstPattern == null) {
            // The view hands over a copy, so the clearPattern call below does not empty this first
            // drawing.
            firstPattern = pattern;
            lockPatternView.clearPattern();
            textInfo.setText(R.string.lockpattern__msg_confirm_pattern);
        } else if (firstPattern.equals(pattern)) {
            // Only the encrypted form is stored, and it replaces any earlier pattern.
            LpSettings.Security.setPattern(this, encrypter.encrypt(this, pattern));
            finishWithSuccess();
        } else {
            // Resetting sends the next drawing back to the first step, not to confirmation; the
            // red look stays until the next touch.
            firstPattern = null;
            lockPatternView.setPatternWrong(true);
            textInfo.setText(R.string.lockpattern__msg_patterns_differ);
        }
    }// onPatternCreated()

    /**
     * Compare mode: the right pattern succeeds; a wrong one may be tried again until the
     * tries run out.
     */
    private void onPatternCompared(List<LockPatternView.Cell> pattern) {
        final char[] storedPattern = LpSettings.Security.getPattern(this);
        // With no stored pattern every drawing counts as wrong, so compare mode can only end in
        // failure. The decrypted result must equal the list of cells.
        if (storedPattern != null && pattern.equals(encrypter.decrypt(this, storedPattern))) {
            finishWithSuccess();
            return;
        }

        // Example: with max_retries at 3, the first two wrong drawings show the wrong-pattern
        // message and the third finishes with failure.
        retryCount++;
        if (retryCount >= getResources().getInteger(R.integer.lockpattern__max_retries)) {
            finishWithFailure();
        } else {
            lockPatternView.setPatternWrong(true);
            textInfo.setText(R.string.lockpattern__msg_wrong_pattern);
        }
    }// onPatternCompared()

    private void finishWithSuccess() {
        // Only success sets a result; failure leaves the activity's default, RESULT_CANCELED.
        setResult(RESULT_OK);
        sendPendingIntent(EXTRA_OK_PENDING_INTENT);
        finish();
    }// finishWithSuccess()

    /**
     * Both the cancel button and the back key end up here.
     */
    private void finishWithFailure() {
        sendPendingIntent(EXTRA_CANCELLED_PENDING_INTENT);
        finish();
    }// finishWithFailure()

    /**
     * Sends the pending intent of an extra, if the intent has one.
     */
    private void sendPendingIntent(String extra) {
        // Without the extra this is null and nothing is sent, so a caller may set only one of the
        // two pending intents.
        final PendingIntent pendingIntent = getIntent().getParcelableExtra(extra);
        if (pendingIntent != null) try {
            // A cancelled pending intent is only logged; the activity still finishes.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }// sendPendingIntent()

    /**
     * Builds the intent of {@link Lpa}.
     */
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * Creates a builder for an action of {@link Lpa}.
         *
         * @param context the context.
         * @param action  {@link #ACTION_CREATE_PATTERN} or {@link #ACTION_COMPARE_PATTERN}.
         */
        public IntentBuilder(@NonNull Context context, @NonNull String action) {
            // The action set here is what isCreatingPattern reads back from getIntent().
            super(context, new Intent(action, null, context, Lpa.class));
        }// IntentBuilder()

        /**
         * Creates a builder that creates a new pattern.
         *
         * @param context the context.
         * @return the builder.
         */
        public static IntentBuilder newPatternCreator(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_CREATE_PATTERN);
        }// newPatternCreator()

        /**
         * Creates a builder that compares a drawn pattern with the stored one.
         *
         * @param context the context.
         * @return the builder.
         */
        public static IntentBuilder newPatternComparator(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_COMPARE_PATTERN);
        }// newPatternComparator()

        /**
         * Sets the pending intent sent on success.
         *
         * @param pendingIntent the pending intent.
         * @return this object.
         * @see #EXTRA_OK_PENDING_INTENT
         */
        public IntentBuilder setOkPendingIntent(PendingIntent pendingIntent) {
            getIntent().putExtra(EXTRA_OK_PENDING_INTENT, pendingIntent);
            return this;
        }// setOkPendingIntent()

        /**
         * Sets the pending intent sent on cancel or failure.
         *
         * @param pendingIntent the pending intent.
         * @return this object.
         * @see #EXTRA_CANCELLED_PENDING_INTENT
         */
        public IntentBuilder setCancelledPendingIntent(PendingIntent pendingIntent) {
            getIntent().putExtra(EXTRA_CANCELLED_PENDING_INTENT, pendingIntent);
            return this;
        }// setCancelledPendingIntent()

    }// IntentBuilder

}// Lpa
