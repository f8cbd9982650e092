package bratania.android.wls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread: each toast is shown on the main thread.
 */
public final class ToastsService {

    /**
     * No instances; all methods are static.
     */
    private ToastsService() {
    }// ToastsService()

    /**
     * Shows a long toast of a string resource.
     *
     * @param context the context.
     * @param resId   the string resource id.
     */
    public static void showToastResource(Context context, int resId) {
        postToast(context, resId, Toast.LENGTH_LONG);
    }// showToastResource()

    /**
     * Shows a short toast of a string resource.
     *
     * @param context the context.
     * @param resId   the string resource id.
     */
    public static void showShortToastResource(Context context, int resId) {
        postToast(context, resId, Toast.LENGTH_SHORT);
    }// showShortToastResource()

    /**
     * Posts the toast to the main thread, since a worker thread has no looper to show it.
     *
     * @param context  the context.
     * @param resId    the string resource id.
     * @param duration {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}.
     */
    private static void postToast(Context context, final int resId, final int duration) {
        // The application context outlives a caller (an activity or service) that may end before
        // the toast is shown.
        final Context appContext = context.getApplicationContext();
        // post() returns at once even on the main thread, so the toast is shown on a later pass of
        // the main loop, after the caller has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The resource id is resolved here on the main thread, so an unknown id throws
                // there rather than in the caller of showToastResource().
                Toast.makeText(appContext, resId, duration).show();
            }// run()
        });
    }// postToast()

}
