/*
 * Shows the stored notes as a paged, newest-first grid and lets the user add, edit and delete
 * notes through dialogs whose results come back as messages. onActivityCreated starts the cursor
 * loader and, on first creation, adds a page navigator child fragment. Page changes return to the
 * messenger with request ID 0, which restarts the loader with a new offset. The new-note, edit and
 * delete dialogs use request IDs 1, 2 and 3; on a positive answer the handler sends an insert,
 * update or delete batch to the notes provider, storing a shortened plain hint beside the
 * encrypted text. NotesAdapter binds the loaded cursor and pads the grid with footer cells.
 */
package app.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applock.bloquearaplicaciones.R;

import app.providers.PrivateNoteProvider;
import app.providers.PrivateNoteProvider.PrivateNoteContract;
import app.utils.DateFormatter;

import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.fragments.PageNavigatorFragment;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.wls.ToastsService;

/**
 * Lists all encrypted notes and provides some actions like create, edit notes.
 */
public class NotesFragment extends bratania.android.fad7.fragments.PagedCursorFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        bratania.android.fad7.MessengerProvider<bratania.android.fad7.FragmentBase> {

    /**
     * Prefix for the bundle keys below, so they do not clash with keys set by the shared dialog
     * and page fragments.
     */
    private static final String CLASS_NAME = NotesFragment.class.getName();

    /**
     * The bundle argument represents the offset notes.
     *
     * @see #onCreateLoader(int, Bundle)
     */
    private static final String EXTRA_NOTES_OFFSET = CLASS_NAME + ".NOTES_OFFSET";

    /**
     * The bundle argument holding the row ID of the note to edit or delete.
     */
    private static final String EXTRA_ROW_ID = CLASS_NAME + ".ROW_ID";

    /**
     * The ID of the loader to fetch notes.
     */
    private final int LOADER_ID = bratania.android.utils.IdGenerator.nextId();

    /**
     * Receives results from the dialogs and the page navigator created in this class, all of which
     * name this fragment as their messenger provider. requestId tells the sender apart: 0 page
     * navigator, 1 new note, 2 edit note, 3 delete note. Messages with any other what value fall
     * through without effect.
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void onMessage(bratania.android.fad7.FragmentBase fragment, int requestId, Message message) {
            super.onMessage(fragment, requestId, message);

            switch (requestId) {
                case 0:
                    // Paged cursor fragment
                    switch (message.what) {
                        case PageNavigatorFragment.MSG_PAGE:
                            // Only a non-negative arg2 restarts the loader; arg1 is used as the
                            // zero-based page index.
                            if (message.arg2 >= 0) {
                                final Bundle args = new Bundle();
                                // Offset is page index times page size. For example, page 2 with a
                                // page size of 20 gives offset 40, which onCreateLoader reads back
                                // from this bundle.
                                args.putInt(EXTRA_NOTES_OFFSET, message.arg1 * NotesFragment.this.getResources()
                                        .getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));
                                // restartLoader, unlike initLoader, drops the running query so the
                                // new offset takes effect.
                                NotesFragment.this.getLoaderManager().restartLoader(LOADER_ID, args, NotesFragment.this);
                            }
                            break;
                    }
                    break;

                case 1:
                    // New note
                    switch (message.what) {
                        case FragmentBase.MSG_POSITIVE:
                            // Reads the dialog's first input field. Null or empty text closes the
                            // dialog without saving anything.
                            final String note = bratania.android.simpleprovider.util.Strings.toStringOrNull(fragment.getInputText(0));
                            if (TextUtils.isEmpty(note))
                                break;

                            try {
                                final ContentValues values = new ContentValues();
                                // The hint is kept as shortened plain text for the list. The note
                                // column holds only the encrypted text, which is decrypted when a
                                // note is opened for editing.
                                values.put("hint", PrivateNoteContract.shortenHint(NotesFragment.this.getContext(), note));
                                values.put("note", PrivateNoteContract.encryptNote(NotesFragment.this.getContext(), note));

                                // Inserts into the collection URI of the notes provider.
                                CPOExecutor.BatchBuilder.newInstance(NotesFragment.this.getContext(), null,
                                        bratania.android.simpleprovider.ProviderUris.getContentUri(NotesFragment.this.getContext(),
                                                PrivateNoteProvider.class, PrivateNoteContract.class))
                                        .addInsert(values).execute();
                            } catch (Throwable t) {
                                // Any failure, including one in shortening or encryption, is
                                // logged and shown as a generic retry toast. The typed text is not
                                // kept.
                                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                                ToastsService.showToastResource(NotesFragment.this.getContext(), R.string.text__unknown_error_try_again);
                            }

                            break;
                    }
                    break;

                case 2:
                    // Edit note
                    switch (message.what) {
                        case FragmentBase.MSG_POSITIVE:
                            // bindNote put the row ID into the dialog's arguments. The -1 default
                            // marks a missing ID, which is reported as an error instead of
                            // updating an arbitrary row.
                            final long noteID = fragment.getArguments().getLong(EXTRA_ROW_ID, -1l);
                            if (noteID == -1) {
                                ToastsService.showToastResource(NotesFragment.this.getContext(), R.string.text__unknown_error_try_again);
                                break;
                            }

                            final String note = bratania.android.simpleprovider.util.Strings.toStringOrNull(fragment.getInputText(0));
                            if (TextUtils.isEmpty(note))
                                break;

                            try {
                                // Appending the row ID makes the URI address only that note. The
                                // batch is built from the URI's authority.
                                final Uri uri = bratania.android.simpleprovider.ProviderUris.getContentUri(NotesFragment.this.getContext(),
                                        PrivateNoteProvider.class, PrivateNoteContract.class, noteID);

                                // Hint and encrypted text are rewritten in one operation so the
                                // list preview matches the stored note.
                                CPOExecutor.BatchBuilder.newInstance(NotesFragment.this.getContext(), null, uri.getAuthority())
                                        .addOperation(bratania.android.simpleprovider.util.ContentOperations.update(uri)
                                        .withValue("hint", PrivateNoteContract.shortenHint(NotesFragment.this.getContext(), note))
                                        .withValue("note", PrivateNoteContract.encryptNote(NotesFragment.this.getContext(), note))
                                        .build()).execute();
                            } catch (Throwable t) {
                                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                                ToastsService.showToastResource(NotesFragment.this.getContext(), R.string.text__unknown_error_try_again);
                            }

                            break;
                    }
                    break;

                case 3:
                    // Delete note
                    switch (message.what) {
                        case FragmentBase.MSG_POSITIVE:
                            // The delete confirmation dialog carries the row ID, set after it was
                            // shown; -1 means it is absent.
                            final long noteID = fragment.getArguments().getLong(EXTRA_ROW_ID, -1l);
                            if (noteID == -1) {
                                ToastsService.showToastResource(NotesFragment.this.getContext(), R.string.text__unknown_error_try_again);
                                break;
                            }

                            final Uri uri = bratania.android.simpleprovider.ProviderUris.getContentUri(NotesFragment.this.getContext(),
                                    PrivateNoteProvider.class, PrivateNoteContract.class, noteID);

                            // Deletes the single row addressed by the ID-bearing URI.
                            CPOExecutor.BatchBuilder.newInstance(NotesFragment.this.getContext(), null, uri.getAuthority())
                                    .addOperation(bratania.android.simpleprovider.util.ContentOperations.delete(uri).build()).execute();
                            break;
                    }
                    break;
            }
        }
    }.attach(this));

    /**
     * Builds the text input dialog shared by new-note (reason 1) and edit-note (reason 2). The
     * reason becomes the request ID that the messenger switches on, and this fragment is set as
     * its messenger provider. The input takes multi-line text with sentence capitalisation.
     * Callers add the title, any initial text and the row ID before showing it.
     */
    private bratania.android.fad7.fragments.TextInputFragment buildDialog(final int reason) {
        return (bratania.android.fad7.fragments.TextInputFragment) new bratania.android.fad7.fragments.TextInputFragment().setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .setMessengerProviders(new bratania.android.fad7.MessengerProvider[]{this})
                .setRequestId(reason)
                .setNegativeButton(android.R.string.cancel);
    }

    /**
     * Created in onViewCreated; the loader callbacks pass cursors to it.
     */
    private NotesAdapter adapter;

    @Override
    public Messenger getMessenger(bratania.android.fad7.FragmentBase fragment) {
        return messenger;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every note column, newest modification first. Paging is done by joining LIMIT
        // pageSize and OFFSET offset onto the sort order. Offset defaults to 0 when there are no
        // args, as with the initial initLoader call.
        if (id == LOADER_ID) {
            final int pageSize = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
            final int offset = args != null ? args.getInt(EXTRA_NOTES_OFFSET, 0) : 0;
            return new CursorLoader(getContext()
                    , bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(), PrivateNoteProvider.class, PrivateNoteContract.class)
                    , null, null, null
                    , bratania.android.simpleprovider.util.Strings.join((Object) "_date_modified", "DESC"
                    , "LIMIT", pageSize
                    , "OFFSET", offset));
        }

        // else
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which adds the new-note action.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading one the loader is about to close.
        if (loader.getId() == LOADER_ID)
            adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor refreshes the column indexes before the list reads the new rows.
        if (loader.getId() == LOADER_ID)
            adapter.changeCursor(cursor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment__private_notes, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.text__no_notes);
        adapter = new NotesAdapter(getContext());
        setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens an empty input dialog with request ID 1; the messenger handles the result in
            // case 1.
            case R.id.action__new_note:
                buildDialog(1)
                        .setTitle(R.string.text__new_note)
                        .show(getFragmentManager());
                break;

            default:
                // Returning false lets other handlers process menu items not handled here.
                return false;
        }

        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__private_notes;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null args give the first page, offset 0. After a configuration change the existing
        // loader and its data are reused.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // The navigator is added only on first creation. After a restore the child fragment
        // manager restores it, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            @SuppressWarnings("unchecked")
            final bratania.android.fad7.fragments.PageNavigatorFragment pagedFragment = (bratania.android.fad7.fragments.PageNavigatorFragment) new bratania.android.fad7.fragments.PageNavigatorFragment()
                    .setUri(bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(), PrivateNoteProvider.class, PrivateNoteContract.class))
                    .setRequestId(0) //reason
                    .setMessengerProviders(new bratania.android.fad7.MessengerProvider[]{this});//the listener
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment__cppn, pagedFragment)
                    .commit();
        }
    }

    /**
     * Adapts the notes cursor to a grid and appends footer cells after the notes. Item IDs are
     * note row IDs for notes and negative values from FOOTER_ID downward for footers, so stable
     * IDs hold across both kinds.
     */
    private final class NotesAdapter extends bratania.android.fad7.fragments.RecyclerFragment.CursorAdapter<RecyclerView.ViewHolder> {

        /**
         * Footer k (counting from 0) gets ID FOOTER_ID - k, that is -99, -100, and so on.
         */
        private final long FOOTER_ID = -99;

        /**
         * Column positions in the current cursor, refreshed in changeCursor.
         */
        private int idIndex;
        private int dateModifiedIndex;
        private int hintIndex;
        private int noteIndex;

        /**
         * Set as a side effect of getItemCount; getItemId and getItemViewType depend on it being
         * current.
         */
        private int footerCount = 0;

        /**
         * The theme's colorControlNormal, falling back to white, used to tint the clear icon.
         */
        private final int tintColor;

        public NotesAdapter(Context context) {
            super(context);

            // Stable IDs depend on getItemId(int) returning unique values for footers as well as notes.
            setHasStableIds(true);
            tintColor = bratania.android.utils.ThemeUtils.resolveColor(context, R.attr.colorControlNormal
                    , Color.WHITE);
        }

        private void bindNote(NoteViewHolder viewHolder, int position) {
            // The row ID is captured here for both click listeners, which may fire after the
            // cursor has moved elsewhere.
            final long noteId = getItemId(position);
            // These getters read the cursor at the row getItemId(position) moved it to.
            final String hint = getCursor().getString(hintIndex);
            final String note = getCursor().getString(noteIndex);
            final long dateModified = getCursor().getLong(dateModifiedIndex);

            // Hint
            viewHolder.hintView.setText(hint);
            // Date modified
            viewHolder.dateModifiedView.setText(DateFormatter.formatNow(dateModified));
            // Clear button
            viewHolder.clearView.setColorFilter(tintColor);
            viewHolder.clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete confirmation with request ID 3. The row ID is added to the shown
                    // dialog's arguments for messenger case 3.
                    new bratania.android.fad7.FragmentBase(3, new bratania.android.fad7.MessengerProvider[]{NotesFragment.this})
                            .setMessage(NotesFragment.this.getString(R.string.ptext__delete_note_x, hint))
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .show(NotesFragment.this.getFragmentManager())
                            .getArguments()
                            .putLong(EXTRA_ROW_ID, noteId);
                }
            });
            // Whole view
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String decrypted;
                    try {
                        // Decrypted only on tap. On failure the error is logged, a retry toast is
                        // shown and no dialog opens.
                        decrypted = PrivateNoteContract.decryptNote(getContext(), note);
                    } catch (Throwable t) {
                        Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                        ToastsService.showToastResource(getContext(), R.string.text__unknown_error_try_again);
                        return;
                    }

                    // Edit dialog with request ID 2, prefilled with the decrypted text.
                    final bratania.android.fad7.fragments.TextInputFragment dialog = (bratania.android.fad7.fragments.TextInputFragment) NotesFragment.this.buildDialog(2)
                            .setText(decrypted)
                            .setTitle(R.string.text__edit_note);
                    // Read back in messenger case 2 to address the row to update.
                    dialog.getArguments().putLong(EXTRA_ROW_ID, noteId);
                    dialog.show(NotesFragment.this.getFragmentManager());
                }
            });
        }

        /**
         * Column indexes are refreshed only for a non-null cursor. A null cursor clears the data
         * but keeps the old indexes.
         */
        @Override
        public synchronized void changeCursor(Cursor c) {
            if (c != null) {
                idIndex = c.getColumnIndex(BaseColumns._ID);
                dateModifiedIndex = c.getColumnIndex("_date_modified");
                hintIndex = c.getColumnIndex("hint");
                noteIndex = c.getColumnIndex("note");
            }

            super.changeCursor(c);
        }

        @Override
        public int getItemCount() {
            // Reset first so an empty list reports no footers.
            footerCount = 0;

            int count = super.getItemCount();
            if (count == 0)
                return 0;

            // Calculate how many footers
            final int colCount = Math.max(1, NotesFragment.this.getColumnCount());
            // Pads the last row to full width and adds one extra footer. For example, 7 notes in 3
            // columns: ceil(7/3)=3, 3*3=9, 9-7+1=3 footers, 10 items. With 6 notes: 6-6+1 gives 1
            // footer. There is always at least one footer when notes exist.
            footerCount = (int) (Math.ceil((float) count / colCount) * colCount - count + 1.0);

            return count + footerCount;
        }

        @Override
        public long getItemId(int position) {
            // getItemCount() is recomputed here because it also refreshes footerCount.
            final int itemCount = getItemCount();
            // Positions past the notes are footers. For example, with 10 items and 3 footers,
            // positions 7, 8 and 9 get IDs -99, -100 and -101.
            if (position >= itemCount - footerCount)
                return FOOTER_ID - (position - (itemCount - footerCount));

            //else
            return getCursor().moveToPosition(position) ? getCursor().getLong(idIndex) : -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Footer holders have nothing to bind.
            if (holder instanceof NoteViewHolder)
                bindNote((NoteViewHolder) holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource ID, so onCreateViewHolder can inflate it
            // directly.
            if (position >= getItemCount() - footerCount)
                return R.layout.fragment__private_notes__list_item__footer;

            //else
            return R.layout.fragment__private_notes__list_item__note;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            switch (viewType) {
                case R.layout.fragment__private_notes__list_item__note:
                    return new NoteViewHolder(view);

                case R.layout.fragment__private_notes__list_item__footer:
                    return new FooterViewHolder(view);

                // Only the two layout types above are ever returned by getItemViewType.
                default:
                    return null;
            }
        }

        /**
         * Holds the date, hint and clear views of one note cell.
         */
        public final class NoteViewHolder extends RecyclerView.ViewHolder {

            public final TextView dateModifiedView;
            public final TextView hintView;
            public final ImageView clearView;

            public NoteViewHolder(View rootView) {
                super(rootView);
                dateModifiedView = bratania.android.fad7.utils.Views.findView(rootView, R.id.text__date_modified);
                hintView = bratania.android.fad7.utils.Views.findView(rootView, R.id.text__hint);
                clearView = bratania.android.fad7.utils.Views.findView(rootView, R.id.image__clear);
            }
        }

        /**
         * Footer cells carry no views or data.
         */
        public final class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View rootView) {
                super(rootView);
            }
        }
    }
}
