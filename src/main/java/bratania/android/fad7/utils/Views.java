package bratania.android.fad7.utils;

import android.app.Activity;
import android.view.View;

/**
 * Finds views without casts at the call.
 */
public final class Views {

    /**
     * Utility class.
     */
    private Views() {
    }// constructor

    /**
     * Finds a view in a view tree.
     *
     * @param root the root of the tree.
     * @param id   the view id.
     * @param <T>  the type of the view.
     * @return the view, or {@code null} if there is none.
     */
    public static <T extends View> T findView(View root, int id) {
        // T comes from the call site. A wrong T throws ClassCastException at the caller's
        // assignment, not here.
        return root.findViewById(id);
    }// findView()

    /**
     * Finds a view in an activity's content.
     *
     * @param activity the activity.
     * @param id       the view id.
     * @param <T>      the type of the view.
     * @return the view, or {@code null} if there is none.
     */
    public static <T extends View> T findView(Activity activity, int id) {
        // As above, the view's type is checked only at the caller's assignment.
        return activity.findViewById(id);
    }// findView()

}
