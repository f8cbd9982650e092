package bratania.android.fad7.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.utils.Views;

/**
 * A fragment that shows a {@link RecyclerView} (id {@code R.id.fragment__recycler_view}) and an
 * empty text (id {@code R.id.fragment__recycler_empty_text}), shown while the adapter has no
 * items. Subclasses may give their own layout with {@link #getLayoutId()}; it holds the same
 * views.
 */
public class RecyclerFragment extends FragmentBase {

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    /**
     * Kept so the empty observer can be unregistered from it later.
     */
    private RecyclerView.Adapter<?> adapter;

    /**
     * Shows the empty text while the adapter has no items.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {

        // Only changes that can alter the item count are handled; changed or moved ranges keep the
        // count.
        @Override
        public void onChanged() {
            updateEmptyText();
        }// onChanged()

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyText();
        }// onItemRangeInserted()

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyText();
        }// onItemRangeRemoved()

    };// emptyObserver

    /**
     * @return the layout of the fragment.
     */
    protected int getLayoutId() {
        return R.layout.fad7_f5f48ccd__fragment__recycler;
    }// getLayoutId()

    /**
     * Creates the layout manager of the list: a grid of
     * {@code R.integer.fad7_f5f48ccd__fragment__recycler__column_count} columns.
     *
     * @return the layout manager.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__recycler__column_count));
    }// createLayoutManager()

    /**
     * @return the number of columns of the list: the span count of a grid, else {@code 1}.
     */
    public int getColumnCount() {
        // Gives 1 before the view is created or after it is destroyed.
        final RecyclerView.LayoutManager layoutManager = recyclerView == null ? null
                : recyclerView.getLayoutManager();
        return layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }// getColumnCount()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }// onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both ids must be present in the layout from getLayoutId(), or findView gives null.
        recyclerView = Views.findView(view, R.id.fragment__recycler_view);
        emptyTextView = Views.findView(view, R.id.fragment__recycler_empty_text);
        // A new layout manager is created each time the view is created.
        recyclerView.setLayoutManager(createLayoutManager());
    }// onViewCreated()

    @Override
    public void onDestroyView() {
        // Detaches the adapter and unregisters the observer while the views still exist. After the
        // view is recreated, the adapter must be set again.
        setAdapter(null);
        recyclerView = null;
        emptyTextView = null;
        super.onDestroyView();
    }// onDestroyView()

    /**
     * Sets the text shown while the list is empty.
     *
     * @param textRes the string resource id.
     */
    public void setEmptyText(int textRes) {
        // Before the view exists, or after it is destroyed, the call does nothing and the text is
        // not kept.
        if (emptyTextView != null)
            emptyTextView.setText(textRes);
    }// setEmptyText()

    /**
     * Sets the adapter of the list.
     *
     * @param adapter the adapter, {@code null} to remove it.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // The old adapter is unregistered first, so it no longer drives the empty text. This also
        // lets the same adapter be set twice, since registering one observer twice throws.
        if (this.adapter != null)
            this.adapter.unregisterAdapterDataObserver(emptyObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerAdapterDataObserver(emptyObserver);
        // Before the view exists only the field is set. The list gets the adapter only from a call
        // made after onViewCreated.
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);
        // A null adapter counts as empty and shows the empty text.
        updateEmptyText();
    }// setAdapter()

    /**
     * Shows the empty text when there are no items, hides it otherwise.
     */
    private void updateEmptyText() {
        if (emptyTextView != null)
            emptyTextView.setVisibility(adapter == null || adapter.getItemCount() == 0
                    ? View.VISIBLE : View.GONE);
    }// updateEmptyText()

    /**
     * An adapter over the rows of a {@link Cursor}: one item per row.
     *
     * @param <VH> the view holder.
     */
    public static abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        private final Context context;
        private Cursor cursor;

        /**
         * Creates an adapter without cursor.
         *
         * @param context the context.
         */
        public CursorAdapter(Context context) {
            this.context = context;
        }// constructor

        /**
         * @return the context.
         */
        public Context getContext() {
            return context;
        }// getContext()

        /**
         * @return the cursor, or {@code null}.
         */
        public Cursor getCursor() {
            return cursor;
        }// getCursor()

        /**
         * Changes the cursor and closes the old one.
         *
         * @param newCursor the new cursor, can be {@code null}.
         */
        public synchronized void changeCursor(Cursor newCursor) {
            // Setting the current cursor again neither closes it nor notifies.
            if (newCursor == cursor)
                return;
            final Cursor oldCursor = cursor;
            // The adapter owns each cursor given to it. The field changes before the old cursor is
            // closed, so the count never comes from the closed one.
            cursor = newCursor;
            if (oldCursor != null && !oldCursor.isClosed())
                oldCursor.close();
            notifyDataSetChanged();
        }// changeCursor()

        @Override
        public int getItemCount() {
            // A null or closed cursor gives 0 items.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }// getItemCount()

    }// CursorAdapter

}
