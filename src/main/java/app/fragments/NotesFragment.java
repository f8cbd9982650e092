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

import bratania.android.fad7.b_2;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.wls.ToastsService;

/**
 * Lists all encrypted notes and provides some actions like create, edit notes.
 */
public class NotesFragment extends bratania.android.fad7.a.d implements LoaderManager.LoaderCallbacks<Cursor>,
        bratania.android.fad7.c<bratania.android.fad7.a_2> {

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
    private final int LOADER_ID = bratania.android.c.a_2.c();

    private final Messenger messenger = new Messenger(new b_2() {
        @Override
        public void a(bratania.android.fad7.a_2 fragment, int fragmentType, Message message) {
            super.a(fragment, fragmentType, message);

            switch (fragmentType) {
                case 0:
                    // Paged cursor fragment
                    switch (message.what) {
                        case 0:
                            // A negative arg2 means no page is loaded. Otherwise the offset is
                            // page index times page size, e.g. page 2 with a page size of 20 gives
                            // offset 40.
                            if (message.arg2 >= 0) {
                                final Bundle args = new Bundle();
                                args.putInt(EXTRA_NOTES_OFFSET, message.arg1 * NotesFragment.this.o()
                                        .getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));
                                // The loader is restarted with the new offset, so the adapter only
                                // ever holds one page of notes.
                                NotesFragment.this.w().b(LOADER_ID, args, NotesFragment.this);
                            }
                            break;
                    }
                    break;

                case 1:
                    // New note
                    switch (message.what) {
                        case -3:
                            final String note = bratania.android.simpleprovider.a.c.a(fragment.k(0));
                            // An empty note is ignored and nothing is written.
                            if (TextUtils.isEmpty(note))
                                break;

                            try {
                                final ContentValues values = new ContentValues();
                                // Only the shortened hint is kept readable; the full text is
                                // stored through encryptNote.
                                values.put("hint", PrivateNoteContract.shortenHint(NotesFragment.this.m(), note));
                                values.put("note", PrivateNoteContract.encryptNote(NotesFragment.this.m(), note));

                                CPOExecutor.a.a(NotesFragment.this.m(), null,
                                        bratania.android.simpleprovider.b.a(NotesFragment.this.m(),
                                                PrivateNoteProvider.class, PrivateNoteContract.class))
                                        .a(values).a();
                            } catch (Throwable t) {
                                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                                ToastsService.b(NotesFragment.this.m(), R.string.text__unknown_error_try_again);
                            }

                            break;
                    }
                    break;

                case 2:
                    // Edit note
                    switch (message.what) {
                        case -3:
                            // A missing row ID comes back as -1, which is treated as an error and
                            // nothing is written.
                            final long noteID = fragment.k().getLong(EXTRA_ROW_ID, -1l);
                            if (noteID == -1) {
                                ToastsService.b(NotesFragment.this.m(), R.string.text__unknown_error_try_again);
                                break;
                            }

                            final String note = bratania.android.simpleprovider.a.c.a(fragment.k(0));
                            if (TextUtils.isEmpty(note))
                                break;

                            try {
                                final Uri uri = bratania.android.simpleprovider.b.a(NotesFragment.this.m(),
                                        PrivateNoteProvider.class, PrivateNoteContract.class, noteID);

                                // Hint and note are updated together in one operation so the hint
                                // always matches the encrypted text.
                                CPOExecutor.a.a(NotesFragment.this.m(), null, uri.getAuthority())
                                        .a(bratania.android.simpleprovider.a.a.b(uri)
                                        .withValue("hint", PrivateNoteContract.shortenHint(NotesFragment.this.m(), note))
                                        .withValue("note", PrivateNoteContract.encryptNote(NotesFragment.this.m(), note))
                                        .build()).a();
                            } catch (Throwable t) {
                                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                                ToastsService.b(NotesFragment.this.m(), R.string.text__unknown_error_try_again);
                            }

                            break;
                    }
                    break;

                case 3:
                    // Delete note
                    switch (message.what) {
                        case -3:
                            // The same -1 check as for editing; with no row ID nothing is deleted.
                            final long noteID = fragment.k().getLong(EXTRA_ROW_ID, -1l);
                            if (noteID == -1) {
                                ToastsService.b(NotesFragment.this.m(), R.string.text__unknown_error_try_again);
                                break;
                            }

                            final Uri uri = bratania.android.simpleprovider.b.a(NotesFragment.this.m(),
                                    PrivateNoteProvider.class, PrivateNoteContract.class, noteID);

                            // Unlike create and edit, the delete is not wrapped in a try/catch.
                            CPOExecutor.a.a(NotesFragment.this.m(), null, uri.getAuthority())
                                    .a(bratania.android.simpleprovider.a.a.c(uri).build()).a();
                            break;
                    }
                    break;
            }
        }
    }.a(this));

    private bratania.android.fad7.a.b buildDialog(final int reason) {
        // Multi-line text input with sentence capitalisation; reason selects the branch in the
        // messenger (1 = new, 2 = edit).
        return (bratania.android.fad7.a.b) new bratania.android.fad7.a.b().l(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .a(new bratania.android.fad7.c[]{this})
                .d(reason)
                .g(android.R.string.cancel);
    }

    private NotesAdapter adapter;

    @Override
    public Messenger a(bratania.android.fad7.a_2 fragment) {
        return messenger;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID) {
            final int pageSize = o().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
            // With no arguments (the first load) the list starts at offset 0.
            final int offset = args != null ? args.getInt(EXTRA_NOTES_OFFSET, 0) : 0;
            return new CursorLoader(m()
                    , bratania.android.simpleprovider.b.a(m(), PrivateNoteProvider.class, PrivateNoteContract.class)
                    , null, null, null
                    , bratania.android.simpleprovider.a.c.a("_date_modified", "DESC"
                    , "LIMIT", pageSize
                    , "OFFSET", offset));
        }

        // else
        return null;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        // Set before the superclass call so the options menu is registered during creation.
        e(true);
        super.a(savedInstanceState);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.n() == LOADER_ID)
            adapter.a((Cursor) null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.n() == LOADER_ID)
            adapter.a(cursor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment__private_notes, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        l(R.string.text__no_notes);
        adapter = new NotesAdapter(m());
        a(adapter);
    }

    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action__new_note:
                buildDialog(1)
                        .e(R.string.text__new_note)
                        .a(p());
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    protected int af() {
        return R.layout.fragment__private_notes;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // The loader is started on every creation, restores included; the paging fragment is only
        // added on a fresh creation.
        w().a(LOADER_ID, null, this);

        if (savedInstanceState == null) {
            @SuppressWarnings("unchecked")
            final bratania.android.fad7.a.a pagedFragment = (bratania.android.fad7.a.a) new bratania.android.fad7.a.a()
                    .a(bratania.android.simpleprovider.b.a(m(), PrivateNoteProvider.class, PrivateNoteContract.class))
                    .d(0) //reason
                    .a(new bratania.android.fad7.c[]{this});//the listener
            q().a()
                    .a(R.id.fragment__cppn, pagedFragment)
                    .b();
        }
    }

    private final class NotesAdapter extends bratania.android.fad7.a.c.a<RecyclerView.ViewHolder> {

        /**
         * Footer IDs count down from -99, so they cannot clash with real row IDs or with -1.
         */
        private final long FOOTER_ID = -99;

        private int idIndex;
        private int dateModifiedIndex;
        private int hintIndex;
        private int noteIndex;

        private int footerCount = 0;

        private final int tintColor;

        public NotesAdapter(Context context) {
            super(context);

            // Stable IDs depend on a(int) returning unique values for footers as well as notes.
            b(true);
            tintColor = bratania.android.c.b.b(context, R.attr.colorControlNormal
                    , Color.WHITE);
        }

        private void bindNote(NoteViewHolder viewHolder, int position) {
            final long noteId = a(position);
            // These getters read the cursor at the row a(position) moved it to.
            final String hint = c().getString(hintIndex);
            final String note = c().getString(noteIndex);
            final long dateModified = c().getLong(dateModifiedIndex);

            // Hint
            viewHolder.hintView.setText(hint);
            // Date modified
            viewHolder.dateModifiedView.setText(DateFormatter.formatNow(dateModified));
            // Clear button
            viewHolder.clearView.setColorFilter(tintColor);
            viewHolder.clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new bratania.android.fad7.a_2(3, new bratania.android.fad7.c[]{NotesFragment.this})
                            .b((CharSequence) NotesFragment.this.a(R.string.ptext__delete_note_x, hint))
                            .h(android.R.string.ok)
                            .g(android.R.string.cancel)
                            .a(NotesFragment.this.p())
                            .k()
                            .putLong(EXTRA_ROW_ID, noteId);
                }
            });
            // Whole view
            viewHolder.a_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String decrypted;
                    try {
                        // The note is decrypted only when tapped, so the list never holds
                        // decrypted text.
                        decrypted = PrivateNoteContract.decryptNote(b(), note);
                    } catch (Throwable t) {
                        Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                        ToastsService.b(b(), R.string.text__unknown_error_try_again);
                        return;
                    }

                    final bratania.android.fad7.a.b dialog = (bratania.android.fad7.a.b) NotesFragment.this.buildDialog(2)
                            .c(decrypted)
                            .e(R.string.text__edit_note);
                    dialog.k().putLong(EXTRA_ROW_ID, noteId);
                    dialog.a(NotesFragment.this.p());
                }
            });
        }

        @Override
        public synchronized void a(Cursor c) {
            if (c != null) {
                // Column indices are cached once per cursor, before the superclass swaps it in.
                idIndex = c.getColumnIndex(BaseColumns._ID);
                dateModifiedIndex = c.getColumnIndex("_date_modified");
                hintIndex = c.getColumnIndex("hint");
                noteIndex = c.getColumnIndex("note");
            }

            super.a(c);
        }

        @Override
        public int a() {
            // Reset first so an empty list leaves no footers behind.
            footerCount = 0;

            int count = super.a();
            if (count == 0)
                return 0;

            // Calculate how many footers
            final int colCount = Math.max(1, NotesFragment.this.aJ());
            // Pads the last grid row to full width plus one extra footer, e.g. 7 notes in 3
            // columns: ceil(7/3)*3 - 7 + 1 = 3 footers, 10 items in total.
            footerCount = (int) (Math.ceil((float) count / colCount) * colCount - count + 1.0);

            return count + footerCount;
        }

        @Override
        public long a(int position) {
            // a() is recomputed here because it also refreshes footerCount.
            final int itemCount = a();
            if (position >= itemCount - footerCount)
                return FOOTER_ID - (position - (itemCount - footerCount));

            //else
            return c().moveToPosition(position) ? c().getLong(idIndex) : -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NoteViewHolder)
                bindNote((NoteViewHolder) holder, position);
        }

        @Override
        public int b(int position) {
            // Layout resource IDs double as view types, which onCreateViewHolder switches on.
            if (position >= a() - footerCount)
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

                default:
                    return null;
            }
        }

        public final class NoteViewHolder extends RecyclerView.ViewHolder {

            public final TextView dateModifiedView;
            public final TextView hintView;
            public final ImageView clearView;

            public NoteViewHolder(View rootView) {
                super(rootView);
                dateModifiedView = bratania.android.fad7.b.b.a(rootView, R.id.text__date_modified);
                hintView = bratania.android.fad7.b.b.a(rootView, R.id.text__hint);
                clearView = bratania.android.fad7.b.b.a(rootView, R.id.image__clear);
            }
        }

        public final class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View rootView) {
                super(rootView);
            }
        }
    }
}
