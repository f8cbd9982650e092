/*
 * Shows a paged, newest-first grid of failed login records from FailedLoginProvider, each with its
 * app name, time and a photo thumbnail decoded in the background. A CursorLoader fetches one page
 * at a time. The child PageNavigatorFragment reports page changes through the shared Messenger,
 * which restarts the loader with a new row offset. The same Messenger receives the confirm
 * dialog's answer and deletes the row with a provider batch that also carries a pending intent for
 * its temp files. When overlay or camera permission is missing, the list is hidden behind an
 * enable button that requests the camera or opens the overlay settings screen.
 */
package app.fragments;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.providers.FailedLoginProvider;
import app.providers.TmpMediaProvider;
import app.utils.DateFormatter;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.fragments.PageNavigatorFragment;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.wls.ToastsService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Displays failed logins.
 */
public class FailedLoginsFragment extends bratania.android.fad7.fragments.PagedCursorFragment implements LoaderManager.LoaderCallbacks <Cursor>,
        bratania.android.fad7.MessengerProvider <bratania.android.fad7.FragmentBase> {
    private static final String CLASS_NAME = FailedLoginsFragment.class.getName();
    /**
     * Keys for the delete dialog's arguments and the loader's args bundle, prefixed with the class
     * name. The Messenger handler reads the dialog's keys back from the sender when the user
     * confirms.
     */
    private static final String EXTRA_ROW_ID = CLASS_NAME + ".ROW_ID";
    private static final String EXTRA_ROW_OFFSET = CLASS_NAME + ".ROW_OFFSET";
    private static final String EXTRA_PHOTO_FILE_PATH = CLASS_NAME + ".PHOTO_FILE_PATH";
    private static final String EXTRA_PHOTO_THUMBNAIL_FILE_PATH = CLASS_NAME + ".PHOTO_THUMBNAIL_FILE_PATH";

    /**
     * Id from IdGenerator, used for initLoader and restartLoader; every loader callback ignores
     * loaders with any other id.
     */
    private final int loaderId = bratania.android.utils.IdGenerator.nextId();
    /** Handles messages from the delete dialog and the page selector. */
    private final Messenger messenger = new Messenger(new bratania.android.fad7.FragmentMessageHandler() {
        @Override
        public void onMessage(bratania.android.fad7.FragmentBase sender, int requestId, Message data) {
            super.onMessage(sender, requestId, data);
            // requestId 0 comes from the delete confirmation dialog built in the row's popup menu,
            // and 1 from the page navigator, which onActivityCreated sets up with request id 1.
            switch (requestId) {
                case 0:
                    switch (data.what) {
                        case FragmentBase.MSG_POSITIVE:
                            /*
                             * Removes failed login.
                             */
                            long id = sender.getArguments().getLong(EXTRA_ROW_ID, -1);
                            // -1 is the default when the dialog's arguments carry no row id, and
                            // then nothing is deleted.
                            if (id != -1) {
                                /*
                                 * Pending intent to clean up temporary files after the record is deleted.
                                 */
                                PendingIntent cleaner = TempFileCleanerService.CleanerBuilder.forCleanUpWithId(FailedLoginsFragment.this.getContext(),
                                        FailedLoginProvider.FailedLoginContract.UUID + id)
                                        .setTempFilePaths(new CharSequence[]{sender.getArguments().getString(EXTRA_PHOTO_FILE_PATH), sender.getArguments().getString(EXTRA_PHOTO_THUMBNAIL_FILE_PATH)})
                                        .createPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                                // Content URI of this one row; its authority also picks the
                                // provider that the batch below is sent to.
                                Uri uri = bratania.android.simpleprovider.ProviderUris.getContentUri(FailedLoginsFragment.this.getContext(), FailedLoginProvider.class,
                                        FailedLoginProvider.FailedLoginContract.class, id);
                                // Runs the delete as a one-operation batch with the cleaner
                                // attached. The cleaner is keyed by the contract's UUID prefix
                                // plus the row id and carries the photo and thumbnail paths saved
                                // when the menu was opened; either path may be null.
                                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
                                // same key.
                                CPOExecutor.BatchBuilder.newInstance(FailedLoginsFragment.this.getContext(), null, uri.getAuthority())
                                        .addOperation(bratania.android.simpleprovider.util.ContentOperations.delete(uri).build())
                                        .setPendingIntent(cleaner)
                                        .start();
                            }
                            break;
                    }
                    break;
                case 1: {
                    switch (data.what) {
                        case PageNavigatorFragment.MSG_PAGE:
                            /*
                             * Notify loader about new state.
                             */
                            if (data.arg2 >= 0) {
                                Bundle args = new Bundle();
                                int pageSize = FailedLoginsFragment.this.getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
                                // arg1 is the page index, so the offset is index times page size:
                                // with a page size of 20, page 2 gives offset 40 and the query
                                // returns rows 41 to 60. It is the same resource onCreateLoader
                                // uses for LIMIT, so offsets and pages line up.
                                args.putInt(EXTRA_ROW_OFFSET, data.arg1 * pageSize);
                                // restartLoader drops the current loader and calls onCreateLoader
                                // with these args; initLoader would keep the existing loader and
                                // ignore them.
                                FailedLoginsFragment.this.getLoaderManager().restartLoader(loaderId, args, FailedLoginsFragment.this);
                            }
                            break;
                    }
                    break;
                }
            }
        }
    }.attach(this));
    private FailedLoginsAdapter adapter;

    private View contentView;
    private View enableButton;

    /**
     * Decodes one thumbnail off the main thread; the adapter subclasses it per row to deliver the
     * bitmap to a holder.
     */
    private class ThumbnailLoadTask extends AsyncTask <String, Void, Bitmap> {

        protected Bitmap decodeThumbnail(String... paths) {
            try {
                // Only the first path is used.
                final File file = new File(paths[0]);
                // A missing file, or a path that names a directory, yields null without opening
                // anything.
                if (file.isFile()) {
                    // The file is read through the provider contract's decrypt cipher, so
                    // BitmapFactory receives the decrypted image bytes.
                    final InputStream in = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)),
                            FailedLoginProvider.FailedLoginContract.getDecryptCipher(FailedLoginsFragment.this.getContext()));
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        // Closing the cipher stream also closes the buffered and file streams it
                        // wraps.
                        in.close();
                    }
                }
            } catch (final Throwable e) {
                // Any failure, including a cipher or decode error, is logged and treated as no
                // thumbnail.
                Log.e("AB_AAE20A3D_9", e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeThumbnail(params);
        }

    }

    /**
     * Returns the same Messenger whatever the sender; both the delete dialog and the page
     * navigator list this fragment as their messenger provider.
     */
    @Override
    public Messenger getMessenger(bratania.android.fad7.FragmentBase which) {
        return messenger;
    }

    @Override
    public Loader <Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == loaderId) {
            final int pageSize = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
            // initLoader passes null args, so the first load starts at offset 0.
            final int offset = args == null ? 0 : args.getInt(EXTRA_ROW_OFFSET, 0);
            // The sort order carries the LIMIT and OFFSET clauses after _date_modified DESC, so
            // each query returns one page, newest first. Projection and selection are null, so
            // every column of every row is eligible.
            loader = new CursorLoader(getContext(), bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(), FailedLoginProvider.class, FailedLoginProvider.FailedLoginContract.class),
                    null, null, null,
                    bratania.android.simpleprovider.util.Strings.join(new Object[]{"_date_modified", "DESC", "LIMIT",
                            pageSize, "OFFSET", offset}));
        }
        // Null for any id other than loaderId.
        return loader;
    }

    /**
     * Nothing to handle here: results from the overlay settings screen (request 0) and the image
     * viewer (request 1) are followed by onResume, which refreshes the permission views.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * swapCursor(null) closes the adapter's cursor and empties the list.
     */
    @Override
    public void onLoaderReset(Loader <Cursor> loader) {
        if (loader.getId() == loaderId)
            //noinspection ConstantConditions
            adapter.swapCursor(null);
    }

    /**
     * swapCursor closes the previous page's cursor, reads the column indexes from the new one and
     * redraws.
     */
    @Override
    public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId)
            //noinspection ConstantConditions
            adapter.swapCursor(data);
    }

    /**
     * The adapter is created here, before onActivityCreated starts the loader, so the loader
     * callbacks find it set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both views are kept for updatePermissionViews, which switches between them on every
        // resume and every enable click.
        enableButton = bratania.android.fad7.utils.Views.findView(view, R.id.button__enable);
        contentView = bratania.android.fad7.utils.Views.findView(view, R.id.content);

        /*
         * +----------------------------
         * | Setup List View
         * +----------------------------
         */
        setEmptyText(R.string.text__no_failed_logins);
        adapter = new FailedLoginsAdapter(getContext());
        setAdapter(adapter);

        /*
         * +----------------------------
         * | Set listeners
         * +----------------------------
         */
        enableButton.setOnClickListener(enableClickListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__failed_logins;
    }

    /**
     * Starts from the base class's manager; only a GridLayoutManager is changed, and any other
     * kind is returned as is.
     */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        RecyclerView.LayoutManager result = super.createLayoutManager();
        if (result instanceof GridLayoutManager) {
            /*
             * Uses one more span than the default.
             */
            ((GridLayoutManager) result).setSpanCount(((GridLayoutManager) result).getSpanCount() + 1);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
         * Init loaders.
         */
        getLoaderManager().initLoader(loaderId, null, this);

        // After a configuration change the child fragment manager restores the navigator itself,
        // so it is added only on first creation and no second copy appears.
        if (savedInstanceState == null) {
            // The navigator gets the same content URI as the loader and request id 1, which routes
            // its page messages into case 1 of the Messenger handler.
            final bratania.android.fad7.fragments.PageNavigatorFragment f = (bratania.android.fad7.fragments.PageNavigatorFragment) new bratania.android.fad7.fragments.PageNavigatorFragment()
                    .setUri(bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(), FailedLoginProvider.class, FailedLoginProvider.FailedLoginContract.class))
                    .setRequestId(1)
                    .setMessengerProviders(new bratania.android.fad7.MessengerProvider[]{this});
            getChildFragmentManager().beginTransaction().add(R.id.fragment__cppn, f).commit();
        }
    }

    /**
     * Refreshes on every resume, so returning from the overlay settings screen updates which view
     * is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePermissionViews();
    }

    //region Private functions

    /**
     * Shows the enable button if overlay or camera permission is missing, otherwise shows the content.
     */
    private void updatePermissionViews() {
        // Below API 23 neither check is a runtime permission, so the content is always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either missing permission is enough to hide the list.
            if (!Settings.canDrawOverlays(getContext()) || getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                contentView.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
                return;
            }
        }

        enableButton.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    //endregion

    //region inner classes

    private final class FailedLoginsAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

        /**
         * Cursor of the current page, or null; swapCursor closes it when another cursor replaces
         * it.
         */
        private Cursor cursor;
        /**
         * Column indexes, set only by swapCursor when the new cursor has at least one row.
         */
        private int idColumn;
        private int dateColumn;
        private int photoUriColumn;
        private int thumbnailUriColumn;
        private int appNameColumn;

        /**
         * Empty holder for the padding cells that getItemCount appends after the last record.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {super(itemView);}
        }// FooterViewHolder

        public class FailedLoginViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final TextView dateView;
            public final View thumbnailContainer;
            public final ImageView thumbnailView;
            public final ImageView menuButton;
            public final ProgressBar progressBar;
            public final View separator;

            public FailedLoginViewHolder(View itemView) {
                super(itemView);
                nameView = bratania.android.fad7.utils.Views.findView(itemView, R.id.text__display_name);
                dateView = bratania.android.fad7.utils.Views.findView(itemView, R.id.text__date);
                thumbnailContainer = bratania.android.fad7.utils.Views.findView(itemView, R.id.container__thumbnail);
                thumbnailView = bratania.android.fad7.utils.Views.findView(itemView, R.id.image__thumbnail);
                menuButton = bratania.android.fad7.utils.Views.findView(itemView, R.id.image__menu);
                progressBar = bratania.android.fad7.utils.Views.findView(itemView, R.id.progress_bar);
                separator = bratania.android.fad7.utils.Views.findView(itemView, R.id.list__horizontal_separator);
            }
        }// FailedLoginViewHolder

        public FailedLoginsAdapter(Context context) {
            // Stable ids come from getItemId: row ids for records, and ids counting down from
            // Long.MAX_VALUE for footers.
            setHasStableIds(true);
            // Falls back to white when the theme does not resolve colorControlNormal; used for the
            // menu icon and the separator.
            tintColor = bratania.android.utils.ThemeUtils.resolveColor(context, R.attr.colorControlNormal, Color.WHITE);
            // LruCache counts entries here, so the resource value is the number of thumbnails
            // kept.
            thumbnailCache = new androidx.collection.LruCache<Long, Bitmap>(context.getResources().getInteger(R.integer.fragment__failed_logins__item_cache_size));
        }// FailedLoginsAdapter()

        //region Private vars

        private final int tintColor;
        /**
         * Map <ID, AsyncTask> to control tasks.
         */
        private final androidx.collection.LongSparseArray <ThumbnailLoadTask> thumbnailTasks = new androidx.collection.LongSparseArray <>();
        /**
         * Keyed by row id, filled only by a finished decode whose holder still shows that row, and
         * read first on every bind.
         */
        private final androidx.collection.LruCache <Long, Bitmap> thumbnailCache;

        /**
         * Recomputed on every getItemCount call. getItemViewType, getItemId and toCursorPosition
         * call getItemCount first, so they compare against the current value.
         */
        private int footerCount = 0;

        //endregion Private vars

        //region Overrides & Implements

        @Override
        public int getItemCount() {
            // The list is padded with footer rows so that the last page fills a whole grid of
            // columnCount cells, plus one extra row. With 23 rows and 10 columns the list is
            // padded to 30, giving 7 + 1 = 8 footers and 31 items. An empty cursor shows no
            // footers.
            int result = 0;
            if (cursor != null)
                result += cursor.getCount();
            footerCount = 0;
            if (result > 0) {
                // Math.max guards against a zero column count, which would otherwise cause a division
                // by zero.
                int columnCount = Math.max(1, FailedLoginsFragment.this.getColumnCount());
                footerCount = (int) ((Math.ceil((float) result / columnCount) * columnCount) - result + 1);
                result += footerCount;
            }
            return result;
        }// getItemCount()

        @Override
        public int getItemViewType(int position) {
            // Layout resource ids serve as view types, so onCreateViewHolder can inflate the type
            // directly. Positions from count minus footerCount onward are footers.
            return position >= getItemCount() - footerCount ? R.layout.fragment__failed_logins__list_item__footer
                    : R.layout.fragment__failed_logins__list_item__failed_login;
        }// getItemViewType()

        @Override
        public long getItemId(int position) {
            /*
             * If we show footer, we give it ID = max(long) - (item count - position).
             */
            final int count = getItemCount();
            // With 31 items and 8 footers, position 30 gets Long.MAX_VALUE - 1 and position 23
            // gets Long.MAX_VALUE - 8. For a record this call moves the cursor to the row, which
            // bindFailedLogin relies on; a failed move gives NO_ID.
            return position >= count - footerCount
                    ? Long.MAX_VALUE - (count - position)
                    : (cursor.moveToPosition(toCursorPosition(position)) ? cursor.getLong(idColumn) : RecyclerView.NO_ID);
        }// getItemId()

        //endregion Overrides & Implements

        /**
         * Converts an adapter position to a cursor position.
         */
        private int toCursorPosition(final int position) {
            final int count = getItemCount();
            // getItemId calls this only for positions before the footers, where adapter and cursor
            // positions are the same.
            return position >= count - footerCount ? footerCount - (count - position) : position;
        }// toCursorPosition()

        //region Methods

        /**
         * Replaces the current Cursor with a new one and closes the old one.
         *
         * @param cursor new {@code Cursor} to set, can be {@code null}.
         */
        public synchronized void swapCursor(Cursor cursor) {
            // The identity check keeps a cursor that is passed in again from being closed while it
            // is still in use.
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();

            this.cursor = cursor;

            // moveToFirst is false for an empty cursor. The old column indexes then stay, but
            // getItemCount returns 0, so no row is bound with them.
            if (cursor != null && cursor.moveToFirst()) {
                idColumn = cursor.getColumnIndex("_id");
                dateColumn = cursor.getColumnIndex("_date_modified");
                photoUriColumn = cursor.getColumnIndex("photo_uri");
                thumbnailUriColumn = cursor.getColumnIndex("photo_thumbnail_uri");
                appNameColumn = cursor.getColumnIndex("app_name");
            }

            // Redraws everything, which also makes getItemCount recompute the footer padding for
            // the new row count.
            notifyDataSetChanged();
        }// swapCursor()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FailedLoginViewHolder)
                bindFailedLogin((FailedLoginViewHolder) holder, position);
            else if (holder instanceof FooterViewHolder)
                bindFooter((FooterViewHolder) holder, position);
        }// onBindViewHolder()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a view type other than the two layouts that getItemViewType
            // returns.
            RecyclerView.ViewHolder result = null;
            // viewType is a layout resource id; see getItemViewType.
            final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                case R.layout.fragment__failed_logins__list_item__failed_login:
                    result = new FailedLoginViewHolder(v);
                    break;
                case R.layout.fragment__failed_logins__list_item__footer:
                    result = new FooterViewHolder(v);
                    break;
            }
            return result;
        }// onCreateViewHolder()

        private void bindFailedLogin(final FailedLoginViewHolder holder, int position) {
            // getItemId(position) moves the cursor to this row, so it must run before the getters below.
            final long id = getItemId(position);
            // These values are captured by the click listeners below, so each listener acts on the
            // row it was bound with.
            long dateModified = cursor.getLong(dateColumn);
            final String photoUri = cursor.getString(photoUriColumn);
            final String thumbnailUri = cursor.getString(thumbnailUriColumn);
            final String appName = cursor.getString(appNameColumn);

            holder.nameView.setText(appName);

            holder.dateView.setText(DateFormatter.formatNow(dateModified));

            // The cache is keyed by row id, so a recycled holder shows the correct bitmap.
            // It drops the decode of its previous row, whose late result would paint that row here,
            // and keeps the one still running for this row.
            holder.thumbnailView.setTag(thumbnailTasks.get(id));
            // A cache hit shows the bitmap at once; otherwise the row shows progress until a
            // decode for this id finishes.
            final Bitmap thumbnail = thumbnailCache.get(id);
            if (thumbnail == null) {
                holder.thumbnailView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // A new decode starts only when none is running for this id and the row has a
                // thumbnail URI; a row with no URI keeps showing progress.
                if (thumbnailTasks.indexOfKey(id) < 0 && !TextUtils.isEmpty(thumbnailUri)) {
                    final ThumbnailLoadTask t = new ThumbnailLoadTask() {
                        protected void showThumbnail(Bitmap result) {
                            super.onPostExecute(result);
                            try {
                                // The tag check stops a holder that has since been rebound to
                                // another row from showing this bitmap. In that case the bitmap is
                                // neither shown nor cached, and a null result leaves the progress
                                // bar showing.
                                if (holder.thumbnailView.getTag() == this && result != null) {
                                    holder.thumbnailView.setImageBitmap(result);
                                    holder.thumbnailView.setTag(null);
                                    thumbnailCache.put(id, result);
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.thumbnailView.setVisibility(View.VISIBLE);
                                }
                            } finally {
                                // Removed from the map whatever the outcome, so a later bind of
                                // this row can start a new decode.
                                thumbnailTasks.remove(id);
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            // A cancelled task frees its id the same way, and clears the tag only
                            // if the holder still points at it.
                            super.onCancelled();
                            if (holder.thumbnailView.getTag() == this)
                                holder.thumbnailView.setTag(null);
                            thumbnailTasks.remove(id);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            showThumbnail(result);
                        }
                    };

                    // Registered in the map and tagged on the holder before it runs, so the result
                    // callback's tag check matches.
                    thumbnailTasks.put(id, t);
                    holder.thumbnailView.setTag(t);
                    // The thumbnail URI is turned into a plain file path for ThumbnailLoadTask;
                    // decodes run in parallel on the thread pool executor.
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Uri.parse(thumbnailUri).getPath());
                }
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.thumbnailView.setImageBitmap(thumbnail);
                holder.thumbnailView.setVisibility(View.VISIBLE);
            }

            // Opens the full photo in an external viewer through TmpMediaProvider's URI for this
            // row, granting the chosen app read access; request code 1.
            holder.thumbnailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FailedLoginsFragment.this.startActivityForResult(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(TmpMediaProvider.buildFailedLoginUri(FailedLoginsFragment.this.getContext(), id), "image/jpeg")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                1);
                    } catch (ActivityNotFoundException e) {
                        // When no app can view JPEG images, the error is logged and reported with
                        // a toast.
                        Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                        ToastsService.showToastResource(FailedLoginsFragment.this.getContext(), R.string.text__unknown_error_try_again);
                    }
                }
            });

            // The menu icon and the separator are tinted with the theme color resolved in the
            // constructor.
            holder.menuButton.setColorFilter(tintColor);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu menu = new PopupMenu(FailedLoginsFragment.this.getContext(), v);
                    menu.inflate(R.menu.fragment__failed_logins__list_item__failed_login);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean result = true;
                            // Delete is the only handled item; any other returns false, so the
                            // click is not consumed.
                            switch (item.getItemId()) {
                                case R.id.action__delete:
                                    // Request id 0, with this fragment as messenger provider,
                                    // routes the dialog's answer into case 0 of the Messenger
                                    // handler.
                                    bratania.android.fad7.FragmentBase f = new bratania.android.fad7.FragmentBase(0,
                                            new bratania.android.fad7.MessengerProvider[]{FailedLoginsFragment.this})
                                            .setMessage(R.string.text__delete_this_record).setPositiveButton(android.R.string.yes)
                                            .setNegativeButton(android.R.string.cancel);
                                    // The dialog's own arguments carry the row id and file paths,
                                    // which the handler reads back from the sender.
                                    Bundle params = f.getArguments();
                                    params.putLong(EXTRA_ROW_ID, id);
                                    // An empty URI is stored as a null path, for the photo and the
                                    // thumbnail alike.
                                    params.putString(EXTRA_PHOTO_FILE_PATH, TextUtils.isEmpty(photoUri) ? null : Uri.parse(photoUri).getPath());
                                    params.putString(EXTRA_PHOTO_THUMBNAIL_FILE_PATH, TextUtils.isEmpty(thumbnailUri) ? null : Uri.parse(thumbnailUri).getPath());
                                    f.show(FailedLoginsFragment.this.getFragmentManager());
                                    break;
                                default:
                                    result = false;
                            }
                            return result;
                        }
                    });
                    menu.show();
                }
            });

            holder.separator.setBackgroundColor(tintColor);
        }// bindFailedLogin()

        /**
         * Footers are blank padding, so nothing is bound.
         */
        private void bindFooter(FooterViewHolder holder, int position) {
            // Do nothing now.
        }// bindFooter()

        //endregion Methods

    }// FailedLoginsAdapter

    //endregion inner classes

    //region Private variables

    private final View.OnClickListener enableClickListener = new View.OnClickListener() {
        // Re-checks permissions first, so a permission granted elsewhere just swaps the button for
        // the list. While the button stays visible, camera is requested before overlay: granting
        // camera clicks the button again, which then shows the list or moves on to the overlay
        // settings screen.
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.button__enable:
                    updatePermissionViews();
                    if (v.getVisibility() == View.VISIBLE) {
                        // updatePermissionViews hides the button below API 23, so the else branch
                        // runs only when camera is granted and overlay permission is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            getActivityWithFragments().requestPermissions(new ActivityWithFragments.PermissionRequest() {
                                @Override
                                public String[] getPermissions() {
                                    return new String[]{Manifest.permission.CAMERA};
                                }

                                @Override
                                public CharSequence getRationaleTitle() {
                                    return null;
                                }

                                @Override
                                public CharSequence getRationaleMessage() {
                                    return null;
                                }

                                @Override
                                public void onPermissionsGranted() {
                                    // Runs the whole check again, now with camera granted.
                                    v.performClick();
                                }

                                @Override
                                public boolean shouldFinishIfDenied() {
                                    // A denial leaves the activity open and the enable button
                                    // visible.
                                    return false;
                                }
                            });
                        } else {
                            try {
                                // Opens this package's overlay permission screen with request code
                                // 0; onResume, not onActivityResult, picks up the outcome.
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.applock.bloquearaplicaciones")),
                                        0);
                            } catch (Throwable e) {
                                // Any failure to start the settings screen is logged and reported
                                // with a short toast.
                                Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                                ToastsService.showShortToastResource(getContext(), R.string.text__unknown_error_try_again);
                            }
                        }
                    }
                    break;
            }
        }
    };

    //endregion Private variables

}
