package bratania.android.fad7.fragments;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.utils.Views;
import bratania.android.utils.IdGenerator;

/**
 * Splits the rows of a content uri into pages of
 * {@code R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size} rows and lets the user
 * choose one. It counts the rows with a {@code COUNT(*)} projection and counts again whenever
 * the uri's content changes.
 * <p>
 * When the page changes, it sends {@link #MSG_PAGE} to its messenger providers: {@code arg1} is
 * the page index (from {@code 0}) and {@code arg2} the number of pages, or {@code -1} when there
 * are no rows. It shows itself only when there is more than one page.
 * </p>
 */
public class PageNavigatorFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Class name, used as prefix for the arguments' keys.
     */
    private static final String CLASS_NAME = PageNavigatorFragment.class.getName();

    /**
     * Message {@code what} of a page change.
     */
    public static final int MSG_PAGE = 0;

    /**
     * {@code Uri}. The rows to split into pages.
     */
    private static final String EXTRA_URI = CLASS_NAME + ".URI";

    /**
     * Integer. The index of the current page.
     */
    private static final String EXTRA_PAGE = CLASS_NAME + ".PAGE";

    /**
     * initLoader and restartLoader must use this same id so they reach the same count loader.
     */
    private final int loaderId = IdGenerator.nextId();

    private Spinner pageSpinner;

    private int pageCount = 0;

    /**
     * Counts the rows again when the content of the uri changes.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive while the fragment is detached; the loader is restarted only
            // while it is added.
            if (isAdded())
                LoaderManager.getInstance(PageNavigatorFragment.this)
                        .restartLoader(loaderId, null, PageNavigatorFragment.this);
        }// onChange()

    };// contentObserver

    /**
     * Sets the uri whose rows are split into pages.
     *
     * @param uri the content uri.
     * @return this object.
     */
    public PageNavigatorFragment setUri(Uri uri) {
        getArguments().putParcelable(EXTRA_URI, uri);
        return this;
    }// setUri()

    /**
     * @return the uri whose rows are split into pages.
     */
    private Uri getUri() {
        return getArguments().getParcelable(EXTRA_URI);
    }// getUri()

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fad7_f5f48ccd__fragment__cppn, container, false);
    }// onCreateView()

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pageSpinner = Views.findView(view, R.id.fad7_f5f48ccd__fragment__cppn__spinner);
        pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                selectPage(position);
            }// onItemSelected()

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }// onNothingSelected()

        });
        // Stays hidden until a count shows more than one page.
        view.setVisibility(View.GONE);

        // true: changes to descendant uris also trigger a recount. Must stay paired with the
        // unregister in onDestroyView.
        requireContext().getContentResolver().registerContentObserver(getUri(), true, contentObserver);
        // initLoader reuses a loader that survived view recreation, then delivers its last cursor
        // to onLoadFinished.
        LoaderManager.getInstance(this).initLoader(loaderId, null, this);
    }// onViewCreated()

    @Override
    public void onDestroyView() {
        requireContext().getContentResolver().unregisterContentObserver(contentObserver);
        pageSpinner = null;
        super.onDestroyView();
    }// onDestroyView()

    /**
     * Makes {@code page} the current page; if it differs from the current one, tells the
     * messenger providers.
     *
     * @param page the page index.
     */
    private void selectPage(int page) {
        // A page equal to the stored one, including the first page 0 when none is stored, sends no
        // message. A change in the page count alone therefore sends nothing.
        if (page == getArguments().getInt(EXTRA_PAGE, 0))
            return;
        getArguments().putInt(EXTRA_PAGE, page);
        // arg2 is -1 when there are no rows.
        sendMessage(MSG_PAGE, page, pageCount > 0 ? pageCount : -1);
    }// selectPage()

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The provider must accept a COUNT(*) projection; the count is read from column 0 of the
        // first row.
        return new CursorLoader(requireContext(), getUri(), new String[]{"COUNT(*)"}, null, null, null);
    }// onCreateLoader()

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor counts as 0 rows.
        final int rowCount = data != null && data.moveToFirst() ? data.getInt(0) : 0;
        final int pageSize = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
        // Ceiling division: 25 rows with a page size of 10 give (25 + 9) / 10 = 3 pages; 0 rows
        // give 0 pages.
        pageCount = (rowCount + pageSize - 1) / pageSize;

        final String[] pages = new String[pageCount];
        for (int i = 0; i < pageCount; i++)
            pages[i] = getString(R.string.fad7_f5f48ccd__ptext__page_x_of_y, i + 1, pageCount);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, pages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The current page stays unless the rows shrank below it: then the last page is chosen.
        final int page = Math.max(0, Math.min(getArguments().getInt(EXTRA_PAGE, 0), pageCount - 1));
        // The clamp above turns a stored page 4 with 3 pages into 2, and any page with 0 pages
        // into 0. The adapter goes in before the selection that indexes into it.
        pageSpinner.setAdapter(adapter);
        // An empty adapter takes no selection.
        if (pageCount > 0)
            pageSpinner.setSelection(page, false);
        // Called directly rather than relying on the spinner's listener. The repeat check in
        // selectPage keeps a later listener call from sending the message twice.
        selectPage(page);
        getView().setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
    }// onLoadFinished()

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The spinner keeps its adapter; only the count is reset.
        pageCount = 0;
    }// onLoaderReset()

}
