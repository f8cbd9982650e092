package bratania.android.fad7.fragments;

import com.applock.bloquearaplicaciones.R;

/**
 * A {@link RecyclerFragment} that shows one page of rows: its layout holds, below the list, the
 * container {@code R.id.fragment__cppn} of a {@link PageNavigatorFragment}, which the subclass
 * adds and listens to.
 */
public class PagedCursorFragment extends RecyclerFragment {

    @Override
    protected int getLayoutId() {
        // Only the layout differs; it must still hold both views that RecyclerFragment looks up.
        return R.layout.fad7_f5f48ccd__fragment__paged_cursor;
    }// getLayoutId()

}
