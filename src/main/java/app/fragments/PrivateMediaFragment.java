/*
 * Shows the encrypted private media stored in PrivateMediaProvider as a paged grid, with cells for
 * files that MediaEncrypterService is still encrypting or decrypting shown first and footer cells
 * padding the end. A CursorLoader fetches one page of visible rows at a time, and the child
 * PageNavigatorFragment reports page changes through the messenger, which restarts the loader with
 * a new row offset. Binding to the service registers a listener whose task lists are posted to the
 * main-thread handler and handed to the adapter. Picking a document starts encryption, and
 * exporting a row starts decryption once the save location comes back. Deleting goes through a
 * confirmation dialog whose positive answer runs a batch delete carrying a temp-file cleaner
 * pending intent.
 */
package app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.collection.LongSparseArray;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.applock.bloquearaplicaciones.R;

import app.activities.AdActivity;
import app.activities.BaseActivity;
import app.providers.PrivateMediaProvider;
import app.providers.TmpMediaProvider;
import app.services.MediaEncrypterService;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.fragments.PageNavigatorFragment;
import bratania.android.fad7.fragments.PagedCursorFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.util.ContentOperations;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.utils.IdGenerator;
import bratania.android.utils.ThemeUtils;
import bratania.android.common.util.IntentUtils;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

public class PrivateMediaFragment extends PagedCursorFragment
        implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<FragmentBase> {

    private static final String TAG = "AB_AAE20A3D_9";

    /**
     * Every key is prefixed with the class name so it cannot clash with other entries in the
     * bundles it shares: dialog arguments, loader arguments and this fragment's own arguments.
     */
    private static final String classTag = PrivateMediaFragment.class.getName();
    private static final String rowIdKey = classTag + ".ROW_ID";
    private static final String rowOffsetKey = classTag + ".ROW_OFFSET";
    private static final String encryptedPathKey = classTag +
            ".ENCRYPTED_MEDIA_FILE_PATH";
    private static final String thumbnailPathKey = classTag + ".THUMBNAIL_FILE_PATH";
    private static final String mediaTypeKey = classTag + ".MEDIA_TYPE";

    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy, so it is null whenever
     * the fragment is not bound.
     */
    private WakeLockService service;

    /**
     * Built on the thread that creates the fragment; postTasks uses it to move task lists from the
     * service listener onto that thread before the adapter is touched.
     */
    private final Handler handler = new Handler();

    /**
     * Every loader callback compares against this id, so callbacks for other loaders are ignored.
     */
    private final int loaderId = IdGenerator.nextId();

    /**
     * Created in onViewCreated; the message handler, the service listener and the loader callbacks
     * all write into it.
     */
    private MediaAdapter adapter;

    /**
     * Receives the answer of the delete dialog (request 0) and page changes of the page navigator (request 1).
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {

        @Override
        public void onMessage(FragmentBase from, int requestId, Message message) {
            super.onMessage(from, requestId, message);

            // Request 0 is the id given to the delete dialog in the menu handler, and request 1 is
            // the id set on the page navigator in onActivityCreated.
            switch (requestId) {
                case 0:
                    switch (message.what) {
                        case FragmentBase.MSG_POSITIVE:
                            // The dialog arguments carry the row id; -1 means it is missing, and
                            // then nothing is deleted.
                            final long rowId = from.getArguments().getLong(rowIdKey, -1);
                            if (rowId != -1) {
                                //noinspection ConstantConditions
                                final PendingIntent pi = TempFileCleanerService.CleanerBuilder.forCleanUpWithId(
                                        PrivateMediaFragment.this.getContext(),
                                        PrivateMediaProvider.PrivateMediaContract.UUID + rowId)
                                        .setTempFilePaths(new CharSequence[]{
                                                from.getArguments().getString(encryptedPathKey),
                                                from.getArguments().getString(thumbnailPathKey)})
                                        .createPendingIntent(
                                                0, PendingIntent.FLAG_CANCEL_CURRENT);
                                final Uri uri = ProviderUris.getContentUri(
                                        PrivateMediaFragment.this.getContext(), PrivateMediaProvider.class,
                                        PrivateMediaProvider.PrivateMediaContract.class, rowId);
                                // Deletes the single row through a batch sent to the row URI's
                                // authority, with the cleaner pending intent attached to the
                                // batch.
                                CPOExecutor.BatchBuilder.newInstance(PrivateMediaFragment.this.getContext(), null,
                                        uri.getAuthority())
                                        .addOperation(ContentOperations.delete(uri).build())
                                        .setPendingIntent(pi)
                                        .start();
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (message.what) {
                        case PageNavigatorFragment.MSG_PAGE:
                            // arg1 is the page index and becomes a row offset by multiplying by
                            // the page size. For example, page 2 with a page size of 20 gives
                            // offset 40, which onCreateLoader puts into the OFFSET clause.
                            if (message.arg2 >= 0) {
                                final Bundle args = new Bundle();
                                args.putInt(rowOffsetKey, message.arg1 * PrivateMediaFragment.this.getResources()
                                        .getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));
                                // restartLoader replaces the running query, so onCreateLoader runs
                                // again with the new offset and onLoadFinished swaps the adapter's
                                // cursor.
                                PrivateMediaFragment.this.getLoaderManager().restartLoader(loaderId, args, PrivateMediaFragment.this);
                            }
                            break;
                    }
                    break;
            }//switch (requestId)
        }
    }.attach(this));

    private final IWakeLockServiceEventListener serviceCallback =
            new IWakeLockServiceEventListener.Stub() {

                // Listener calls may arrive off the main thread, so the list is applied to the
                // adapter only inside the posted Runnable.
                private void postTasks(final List<MediaEncrypterService.TaskInfo> tasks) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            adapter.setTasks(tasks);
                        }
                    });
                }

                @Override
                public void onStatusChanged(int status) throws RemoteException {
                    // Pulls the service's current list of running tasks. The class loader has to
                    // be set before reading, otherwise the bundle cannot unmarshal the TaskInfo
                    // parcelables.
                    Bundle data = service.getBundle(MediaEncrypterService.REQUEST_ENCRYPTING_FILES);
                    data.setClassLoader(MediaEncrypterService.TaskInfo.class.getClassLoader());
                    postTasks(data.<MediaEncrypterService.TaskInfo>
                            getParcelableArrayList(MediaEncrypterService.EXTRA_ENCRYPTING_FILES));
                }

                @Override
                public void onMessage(final Message msg) {
                    // Only message 0 carries a task list; any other message is ignored.
                    switch (msg.what) {
                        case 0:
                            msg.getData()
                                    .setClassLoader(MediaEncrypterService.TaskInfo.class.getClassLoader());
                            postTasks(msg.getData()
                                    .<MediaEncrypterService.TaskInfo>getParcelableArrayList(
                                            MediaEncrypterService.EXTRA_ENCRYPTING_FILES));
                            break;
                    }
                }
            };//serviceCallback

    private final View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button__add:
                    // ACTION_OPEN_DOCUMENT with EXTRA_MIME_TYPES lets the picker offer both images
                    // and videos. Request code 0 leads to the import branch of onActivityResult.
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters and unbinds only when a connection was made. Any failure is logged so that
        // super.onDestroy still runs.
        if (service != null) {
            try {
                service.unregisterEventListener(serviceCallback);
                getContext().unbindService(this);
                service = null;
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__private_media;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Widens the base class's grid by one column, so a span count of 3 becomes 4; any other
        // kind of layout manager is returned unchanged.
        final RecyclerView.LayoutManager ret = super.createLayoutManager();
        if (ret instanceof GridLayoutManager) {
            ((GridLayoutManager) ret).setSpanCount(((GridLayoutManager) ret).getSpanCount() + 1);
        }
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding is asynchronous, and the listener is registered only once onServiceConnected
        // fires.
        getContext().bindService(new Intent(getContext(), MediaEncrypterService.class), this, Context.BIND_AUTO_CREATE);
        // Rows that a task ended without showing again (its process died) become visible.
        MediaEncrypterService.ServiceStarter.forVisibilityUpdate(getContext()).startComponent();
        // Null arguments make onCreateLoader use offset 0, which is the first page.
        getLoaderManager().initLoader(loaderId, null, this);

        // The pager is added only on first creation, because on recreation the child fragment
        // manager restores the one already added.
        if (savedInstanceState == null) {
            final PageNavigatorFragment pager = (PageNavigatorFragment) new PageNavigatorFragment()
                    .setUri(ProviderUris.getContentUri(getContext(), PrivateMediaProvider.class,
                            PrivateMediaProvider.PrivateMediaContract.class))
                    .setRequestId(1)
                    .setMessengerProviders(new MessengerProvider[]{this});
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment__cppn, pager)
                    .commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.text__no_media);

        // A new adapter is made for each view, so thumbnail cache and decode tasks live only as
        // long as the view.
        setAdapter(adapter = new MediaAdapter(getContext()));

        // Each listed button id gets the shared click listener, which switches on the view id.
        for (final int btnId : new int[]{
                R.id.button__add,
        }) {
            //noinspection ConstantConditions
            view.findViewById(btnId).setOnClickListener(addClickListener);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    // Any other result, such as a cancel, does nothing.
                    case Activity.RESULT_OK:
                        // Only the resolver's MIME type decides the media type. A null or empty
                        // type, or one that is neither image nor video, shows a toast and starts
                        // nothing.
                        String mimeType = getContext().getContentResolver().getType(data.getData());
                        int type;
                        if (TextUtils.isEmpty(mimeType)) {
                            ToastsService.showToastResource(getContext(), R.string.text__unsupported_file_type);
                            break;
                        } else if (mimeType.startsWith("image/")) {
                            type = PrivateMediaProvider.PrivateMediaContract.TYPE_PHOTO;
                        } else if (mimeType.startsWith("video/")) {
                            type = PrivateMediaProvider.PrivateMediaContract.TYPE_VIDEO;
                        } else {
                            ToastsService.showToastResource(getContext(), R.string.text__unsupported_file_type);
                            break;
                        }

                        try {
                            // If taking the URI permission fails, an I/O error toast is shown and
                            // encryption is not started.
                            IntentUtils.takeUriPermission(getContext(), data);
                        } catch (Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            ToastsService.showToastResource(getContext(), R.string.text__io_error);
                            break;
                        }

                        // Hands the picked URI and the detected media type to the service, which
                        // does the encryption.
                        MediaEncrypterService.ServiceStarter
                                .forEncrypt(getContext(), data.getData())
                                .setMediaType(type)
                                .startComponent();
                        break;
                }
                break;//Import
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The row id and media type were stored in this fragment's arguments by
                        // the export menu item, because the result arrives later in a separate
                        // callback. Both read back as -1 if missing.
                        try {
                            IntentUtils.takeUriPermission(getContext(), data);
                        } catch (Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            ToastsService.showToastResource(getContext(), R.string.text__io_error);
                            break;
                        }

                        MediaEncrypterService.ServiceStarter
                                .forDecrypt(getContext(), ProviderUris.getContentUri(getContext(),
                                        PrivateMediaProvider.class,
                                        PrivateMediaProvider.PrivateMediaContract.class,
                                        getArguments().getLong(rowIdKey, -1)), data.getData())
                                .setMediaType(getArguments().getInt(mediaTypeKey, -1))
                                .startComponent();
                        // Cleared after a successful export so a later export cannot reuse this
                        // row; a cancelled picker leaves them in place until the next export
                        // overwrites them.
                        getArguments().remove(rowIdKey);
                        getArguments().remove(mediaTypeKey);
                        break;
                }
                break;//Export
        }//switch (requestCode)
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for any id other than loaderId.
        CursorLoader ret = null;
        if (id == loaderId) {
            final int pageSize =
                    getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size);
            final int rowOffset = args != null ? args.getInt(rowOffsetKey, 0) : 0;

            final Uri uri = ProviderUris.getContentUri(
                    getContext(), PrivateMediaProvider.class, PrivateMediaProvider.PrivateMediaContract.class);
            // Paging happens in the query itself: the selection keeps only visible rows, and the
            // sort string adds newest-first order by creation date, followed by LIMIT of one page
            // and OFFSET from the arguments.
            ret = new CursorLoader(getContext(), uri, null,
                    Strings.join(new Object[] { "visible", '=', 1 }),
                    null,
                    Strings.join(new Object[] { "_date_created", "DESC",
                            "LIMIT", pageSize, "OFFSET", rowOffset }));
        }//if (id == loaderId)

        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            // setCursor closes the previous cursor when it is replaced.
            adapter.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == loaderId) {
            // Dropping the cursor leaves only task rows and footers in the grid.
            adapter.setCursor(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder so the fragment can call the service interface directly.
        this.service = WakeLockService.WakeLockServiceStub.asInterface(service);

        try {
            // If registration fails it is only logged, and the grid then receives no task updates.
            this.service.registerEventListener(serviceCallback);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; the listener is not unregistered here.
        this.service = null;
    }

    @Override
    public Messenger getMessenger(FragmentBase which) {
        // One messenger serves both the dialog and the pager, and the request id tells them apart.
        return messenger;
    }

    /**
     * Decrypts a thumbnail file from disk and decodes it to a Bitmap on a background thread. It
     * returns null when the path is not a file or when anything fails.
     */
    private class DecodeThumbnailTask extends AsyncTask<String, /*Progress*/Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap ret = null;
            try {
                File file = new File(params[0]);
                if (file.isFile()) {
                    // The file is read buffered and decrypted on the fly by the cipher from the
                    // contract, so no plain copy is written to disk.
                    InputStream is = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)),
                            PrivateMediaProvider.PrivateMediaContract.getDecryptCipher(getContext()));
                    Bitmap decoded;
                    try {
                        decoded = BitmapFactory.decodeStream(is);
                    } finally {
                        // Closing the cipher stream closes the buffered and file streams beneath
                        // it.
                        is.close();
                    }
                    ret = decoded;
                }//if
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return ret;
        }

    }

    /**
     * Adapter for media.
     */
    private final class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The view type values are layout ids, so onCreateViewHolder can inflate the view type
         * directly.
         */
        private final int VIEW_TYPE_MEDIA = R.layout.fragment__private_media__list_item__private_media;
        private final int VIEW_TYPE_ENCRYPTING = R.layout.fragment__private_media__list_item__encrypting_file;
        private final int VIEW_TYPE_FOOTER = R.layout.fragment__private_media__list_item__footer;

        /**
         * Save thumbnails here.
         */
        private final LruCache<Long, Bitmap> bitmapCache;

        /**
         * The key is row ID, and the value is the task.
         */
        private final LongSparseArray<DecodeThumbnailTask> bitmapTasks = new LongSparseArray<>();

        /**
         * Running tasks from the service. They occupy the first positions, before any cursor rows.
         */
        private List<MediaEncrypterService.TaskInfo> mediaItems;

        /**
         * Column indexes are resolved in setCursor and used by getItemId and bindMediaHolder.
         */
        private int idColumn;
        private int uriColumn;
        private int mimeColumn;
        private int thumbnailUriColumn;
        private int typeColumn;
        private int nameColumn;
        private Cursor cursor;

        /**
         * Written by getItemCount each time it runs, so every method that uses it calls
         * getItemCount first.
         */
        private int footerCount = 0;

        /**
         * The theme's colorControlNormal, with white as the fallback. It tints the menu and cancel
         * buttons and colours the separators.
         */
        private final int tintColor;

        public class MediaViewHolder extends RecyclerView.ViewHolder {

            public final View thumbnailContainer;
            public final ImageView thumbnail;
            public final ImageView playIcon;
            public final ImageView menuButton;
            public final TextView name;
            public final ProgressBar progressBar;
            public final View separator;

            public MediaViewHolder(View itemView) {
                super(itemView);

                name = Views.findView(itemView, R.id.text__display_name);
                thumbnailContainer = Views.findView(itemView, R.id.container__thumbnail);
                thumbnail = Views.findView(itemView, R.id.image__thumbnail);
                menuButton = Views.findView(itemView, R.id.image__menu);
                playIcon = Views.findView(itemView, R.id.image__play);
                progressBar = Views.findView(itemView, R.id.progress_bar);
                separator = Views.findView(itemView, R.id.list__horizontal_separator);
            }
        }

        public class EncryptingViewHolder extends RecyclerView.ViewHolder {

            public final ImageView thumbnail;
            public final ImageView playIcon;
            public final ImageView cancelButton;
            public final ProgressBar progressBar;
            public final TextView statusText;
            public final View separator;

            public EncryptingViewHolder(View itemView) {
                super(itemView);

                thumbnail = Views.findView(itemView, R.id.image__thumbnail);
                playIcon = Views.findView(itemView, R.id.image__play);
                cancelButton = Views.findView(itemView, R.id.image__cancel);
                progressBar = Views.findView(itemView, R.id.progress_bar);
                statusText = Views.findView(itemView, R.id.text__status);
                separator = Views.findView(itemView, R.id.list__horizontal_separator);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        public MediaAdapter(Context context) {
            // Stable ids come from getItemId: the task id, the row id, or a value just below
            // Long.MAX_VALUE for footers.
            setHasStableIds(true);
            tintColor = ThemeUtils.resolveColor(
                    context, R.attr.colorControlNormal, Color.WHITE);
            bitmapCache = new LruCache<>(
                    context.getResources().getInteger(R.integer.fragment__private_media__item_cache_size));
        }

        @Override
        public int getItemCount() {
            // Counts task rows plus cursor rows, then adds footers. The footers fill out the last
            // grid row and then add one more cell.
            footerCount = 0;
            int ret = 0;
            if (mediaItems != null) {
                ret += mediaItems.size();
            }
            if (cursor != null) {
                ret += cursor.getCount();
            }
            if (ret > 0) {
                // Footers fill up the last row, plus one more
                final int packSize = Math.max(1, PrivateMediaFragment.this.getColumnCount());
                // For example, 7 items in 3 columns gives ceil(7/3) * 3 - 7 + 1 = 3 footers and 10
                // cells in all. With 6 items only 1 footer is added, and with no items none are.
                footerCount = (int) (Math.ceil((float) ret / packSize) * packSize - ret + 1);
                ret = ret + footerCount;
            }
            return ret;
        }

        @Override
        public long getItemId(int position) {
            // Footers count down from the maximum: with 10 cells and 3 footers, position 7 gets
            // Long.MAX_VALUE - 3 and position 9 gets Long.MAX_VALUE - 1. Cursor rows use their _id
            // column, or -1 if the cursor cannot reach that position. This also leaves the cursor
            // on that row.
            final int count = getItemCount();
            return position >= count - footerCount ?
                    Long.MAX_VALUE - (count - position) :
                    mediaItems != null && position < mediaItems.size() ?
                            mediaItems.get(position).id :
                            cursor.moveToPosition(toDataPosition(position)) ?
                                    cursor.getLong(idColumn) : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The order is task cells first, then media rows, then footers at the end.
            return position >= getItemCount() - footerCount ?
                    VIEW_TYPE_FOOTER :
                    position < (mediaItems != null ? mediaItems.size() : 0) ?
                            VIEW_TYPE_ENCRYPTING : VIEW_TYPE_MEDIA;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            RecyclerView.ViewHolder ret = null;

            switch (viewType) {
                case R.layout.fragment__private_media__list_item__private_media:
                    ret = new MediaViewHolder(view);
                    break;
                case R.layout.fragment__private_media__list_item__encrypting_file:
                    ret = new EncryptingViewHolder(view);
                    break;
                case R.layout.fragment__private_media__list_item__footer:
                    ret = new FooterViewHolder(view);
                    break;
            }//switch (viewType)

            return ret;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Each holder type has its own binder, and the view type decided which holder was
            // created.
            if (holder instanceof EncryptingViewHolder) {
                bindEncryptingHolder((EncryptingViewHolder) holder, position);
            } else if (holder instanceof MediaViewHolder) {
                bindMediaHolder((MediaViewHolder) holder, position);
            } else if (holder instanceof FooterViewHolder) {
                bindFooterHolder((FooterViewHolder) holder, position);
            }
        }

        private void bindMediaHolder(final MediaViewHolder holder, int position) {
            // Besides giving the id, getItemId moves the cursor to this row, so the cursor reads
            // below come from the right row.
            final long id = getItemId(position);
            // The uri column holds the encrypted file's URI; only its path is kept, for the delete
            // dialog.
            final String path = Uri.parse(cursor.getString(uriColumn)).getPath();
            final String thumbnailPath = cursor.getString(thumbnailUriColumn);
            final String name = cursor.getString(nameColumn);
            final int type = cursor.getInt(typeColumn);
            final String mimeType = cursor.getString(mimeColumn);
            // A final holder that the menu listener can read. It becomes true when a running task
            // targets this row, and it is set again on every rebind, which setTasks triggers.
            final AtomicBoolean inProgress = new AtomicBoolean();
            if (mediaItems != null) {
                for (MediaEncrypterService.TaskInfo t : mediaItems) {
                    if (t.rowId == id) {
                        inProgress.set(true);
                        break;
                    }
                }
            }

            holder.name.setText(name);

            // A recycled holder drops the decode of its previous row, whose late result would paint
            // that row's thumbnail here, and keeps the one still running for this row.
            holder.thumbnail.setTag(bitmapTasks.get(id));
            // A cached bitmap is shown at once; otherwise a spinner is shown until a decode
            // delivers one.
            Bitmap bitmap = bitmapCache.get(id);
            if (bitmap == null) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // A new decode starts only when no decode is already running for the row and the
                // row has a thumbnail path.
                if (bitmapTasks.indexOfKey(id) < 0 && !TextUtils.isEmpty(thumbnailPath)) {
                    DecodeThumbnailTask tmpTask = new DecodeThumbnailTask() {

                        @Override
                        protected void onPostExecute(Bitmap decodeBitmap) {
                            super.onPostExecute(decodeBitmap);
                            try {
                                // The bitmap is shown and cached only while the holder is still
                                // tagged with this task. If the holder has moved to another row,
                                // the result is dropped.
                                if (holder.thumbnail.getTag() == this) {
                                    if (decodeBitmap != null) {
                                        holder.thumbnail.setImageBitmap(decodeBitmap);
                                        holder.thumbnail.setTag(null);
                                        bitmapCache.put(id, decodeBitmap);
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.thumbnail.setVisibility(View.VISIBLE);
                                    }
                                }
                            } finally {
                                // The task is forgotten whatever the outcome, so a failed or
                                // dropped decode can be started again on a later bind.
                                bitmapTasks.remove(id);
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            // Clears the tag only if it still points at this task, so a newer
                            // decode's tag is kept.
                            if (holder.thumbnail.getTag() == this) {
                                holder.thumbnail.setTag(null);
                            }
                            bitmapTasks.remove(id);
                        }
                    };
                    // Registering the task, tagging the holder and only then executing means
                    // onPostExecute always finds its tag. THREAD_POOL_EXECUTOR lets several
                    // thumbnails decode in parallel.
                    bitmapTasks.put(id, tmpTask);
                    holder.thumbnail.setTag(tmpTask);
                    tmpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Uri.parse(thumbnailPath).getPath());
                }
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.thumbnail.setImageBitmap(bitmap);
                holder.thumbnail.setVisibility(View.VISIBLE);
            }
            // Clicking opens a viewer for the row's id, chosen by media type; any other type does
            // nothing.
            holder.thumbnailContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final FragmentActivity host = PrivateMediaFragment.this.getActivity();
                    switch (type) {
                        case PrivateMediaProvider.PrivateMediaContract.TYPE_PHOTO: {
                            // Builds an ACTION_VIEW intent on the TmpMediaProvider URI for this
                            // row with read permission granted. When the host is an AdActivity
                            // whose showInterstitialAd returns true, the pending intent is handed
                            // over and not sent here.
                            final PendingIntent pi = PendingIntent.getActivity(PrivateMediaFragment.this.getContext(), 0,
                                    new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(TmpMediaProvider.buildPrivateMediaUri(
                                                    PrivateMediaFragment.this.getContext(), id), mimeType)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            if (host instanceof AdActivity) {
                                if (((AdActivity) host).showInterstitialAd(pi)) {
                                    // Leaves the switch without sending, since the ad call
                                    // accepted the pending intent.
                                    break;
                                }
                            }
                            try {
                                pi.send();
                            } catch (Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                                ToastsService.showToastResource(PrivateMediaFragment.this.getContext(),
                                        R.string.text__unknown_error_try_again);
                            }
                        }
                        break;
                        case PrivateMediaProvider.PrivateMediaContract.TYPE_VIDEO:
                            // Videos open in BaseActivity hosting VideoPlayerFragment, which gets
                            // the temporary URI and uses the original name as its title.
                            final Bundle args = new Bundle();
                            args.putParcelable(VideoPlayerFragment.EXTRA_VIDEO_URI,
                                    TmpMediaProvider.buildPrivateMediaUri(PrivateMediaFragment.this.getContext(), id));
                            final PendingIntent pi = new ActivityWithFragments.IntentBuilder(
                                    PrivateMediaFragment.this.getContext(), BaseActivity.class)
                                    .setShowHomeAsUp(false)
                                    .setFragment(VideoPlayerFragment.class, args)
                                    .setTitle(name)
                                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                            if (host instanceof AdActivity) {
                                if (((AdActivity) host).showInterstitialAd(pi)) {
                                    break;
                                }
                            }
                            try {
                                pi.send();
                            } catch (Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                                ToastsService.showToastResource(PrivateMediaFragment.this.getContext(),
                                        R.string.text__unknown_error_try_again);
                            }
                            break;
                    }//switch (type)
                }
            });
            // The play overlay marks videos only.
            holder.playIcon.setVisibility(type == PrivateMediaProvider.PrivateMediaContract.TYPE_VIDEO ? View.VISIBLE : View.GONE);
            holder.menuButton.setColorFilter(tintColor);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // show pop-up menu
                    final PopupMenu popup = new PopupMenu(PrivateMediaFragment.this.getContext(), v);
                    popup.inflate(R.menu.fragment__private_media__list_item__private_media);
                    // Delete is disabled while a task still targets this row.
                    popup.getMenu().findItem(R.id.action__delete).setEnabled(!inProgress.get());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean ret = false;

                            switch (item.getItemId()) {
                                case R.id.action__delete: {
                                    final int strId = type == PrivateMediaProvider.PrivateMediaContract.TYPE_PHOTO ?
                                            R.string.text__delete_this_photo : R.string.text__delete_this_video;
                                    // The dialog is created with request id 0 and this fragment as
                                    // its messenger provider, so its answer arrives in case 0 of
                                    // the messenger handler.
                                    final FragmentBase dlg = new FragmentBase(0,
                                            new MessengerProvider[]{PrivateMediaFragment.this})
                                            .setMessage(strId)
                                            .setPositiveButton(android.R.string.yes)
                                            .setNegativeButton(android.R.string.cancel);
                                    final Bundle args = dlg.getArguments();
                                    // The row id and file paths go in the dialog's arguments,
                                    // because the handler reads them back from there once the user
                                    // answers.
                                    args.putLong(rowIdKey, id);
                                    args.putString(encryptedPathKey, path);
                                    // An empty thumbnail value is stored as null instead of a
                                    // parsed path.
                                    args.putString(thumbnailPathKey,
                                            TextUtils.isEmpty(thumbnailPath) ? null : Uri.parse(thumbnailPath).getPath());
                                    dlg.show(PrivateMediaFragment.this.getFragmentManager());
                                    ret = true;
                                    break;
                                }

                                case R.id.action__export: {
                                    // The row is stored in this fragment's arguments until the
                                    // save location comes back in onActivityResult request 1. This
                                    // relies on the fragment having an arguments bundle.
                                    PrivateMediaFragment.this.getArguments().putLong(rowIdKey, id);
                                    PrivateMediaFragment.this.getArguments().putInt(mediaTypeKey, type);
                                    // The original name is suggested as the file name, and the
                                    // MIME filter follows the media type.
                                    final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType(type == PrivateMediaProvider.PrivateMediaContract.TYPE_PHOTO ? "image/*" : "video/*")
                                            .putExtra(Intent.EXTRA_TITLE, name);
                                    startActivityForResult(intent, 1);
                                    ret = true;
                                    break;
                                }
                            }//switch

                            return ret;
                        }//onMenuItemClick
                    });
                    popup.show();
                }//onClick
            });

            holder.separator.setBackgroundColor(tintColor);
        }

        private void bindEncryptingHolder(final EncryptingViewHolder holder, int position) {
            // Task cells come first, so the adapter position indexes the task list directly.
            final MediaEncrypterService.TaskInfo mediaItem = mediaItems.get(position);

            // A NaN progress shows an indeterminate bar. Otherwise progress is rounded onto 0 to
            // 100, so 42.6 shows as 43.
            holder.progressBar.setIndeterminate(Float.isNaN(mediaItem.progress));
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(Math.round(mediaItem.progress));
            holder.statusText.setText(mediaItem.taskName);
            holder.thumbnail.setImageBitmap(mediaItem.thumbnail);
            holder.playIcon.setVisibility(mediaItem.mediaType == PrivateMediaProvider.PrivateMediaContract.TYPE_VIDEO ? View.VISIBLE : View.GONE);
            holder.cancelButton.setColorFilter(tintColor);
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A task with no row id (-1) is cancelled as an encryption; one with a row id
                    // is cancelled as a decryption.
                    if (mediaItem.rowId == -1l) {
                        MediaEncrypterService.ServiceStarter.forCancelEncrypt(PrivateMediaFragment.this.getContext(),
                                mediaItem.id)
                                .startComponent();
                    } else {
                        MediaEncrypterService.ServiceStarter.forCancelDecrypt(PrivateMediaFragment.this.getContext(),
                                mediaItem.id)
                                .startComponent();
                    }
                }//onClick
            });

            holder.separator.setBackgroundColor(tintColor);
        }

        /**
         * Footers only pad the grid and have nothing to bind.
         */
        private void bindFooterHolder(final FooterViewHolder holder, int position) {
        }

        /**
         * Footer positions map to their index among the footers, and data positions skip past the
         * task cells. For example, with 2 tasks, position 5 is cursor row 3.
         */
        private int toDataPosition(final int position) {
            final int c = getItemCount();
            if (position >= c - footerCount) {
                return footerCount - (c - position);
            }
            return position >=
                    (mediaItems != null ? mediaItems.size() : 0) ?
                    position - (mediaItems != null ? mediaItems.size() : 0) :
                    position;
        }

        /**
         * Synchronized like setTasks. An old cursor is closed only when a different one replaces
         * it.
         */
        public synchronized void setCursor(Cursor c) {
            if (cursor != null && cursor != c) {
                cursor.close();
            }
            cursor = c;
            // Column indexes are resolved only when the cursor has a first row; an empty cursor
            // keeps the previous indexes, which no bind reads.
            if (cursor != null && cursor.moveToFirst()) {
                idColumn = cursor.getColumnIndex("_id");
                uriColumn = cursor.getColumnIndex("uri");
                mimeColumn = cursor.getColumnIndex("mime");
                thumbnailUriColumn = cursor
                        .getColumnIndex("thumbnail_uri");
                typeColumn = cursor.getColumnIndex("type");
                nameColumn = cursor.getColumnIndex("original_name");
            }
            notifyDataSetChanged();
        }

        /**
         * Called through the main-thread handler. Replacing the list and notifying also rebinds
         * media rows so their in-progress state refreshes.
         */
        public synchronized void setTasks(List<MediaEncrypterService.TaskInfo> items) {
            this.mediaItems = items;
            notifyDataSetChanged();
        }
    }//MediaAdapter
}
