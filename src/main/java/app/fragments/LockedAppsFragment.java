/*
 * Lists every app row in LockedAppProvider except this app's own package, each with its activity
 * icon, display name and a locked checkbox. A CursorLoader feeds the adapter, which reads column
 * indexes when a cursor arrives and relies on getItemId moving the cursor to the row being bound.
 * Icons load on a thread pool with one task per row id, are matched to holders through view tags
 * and are kept in an LRU cache. Tapping a row or its checkbox sends a batch update that flips the
 * row's locked value.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.providers.LockedAppProvider;

import com.applock.bloquearaplicaciones.R;

import bratania.android.utils.IdGenerator;
import bratania.android.simpleprovider.services.CPOExecutor;

/**
 * Displays locked apps.
 */
public class LockedAppsFragment extends bratania.android.fad7.fragments.RecyclerFragment implements LoaderManager.LoaderCallbacks <Cursor> {

    /**
     * Loader id from IdGenerator; the callbacks ignore any loader with another id.
     */
    private final int loaderId = IdGenerator.nextId();
    /**
     * Created in onViewCreated, before onActivityCreated starts the loader, so the loader
     * callbacks find it set.
     */
    private LockedAppsAdapter adapter;

    @Override
    public Loader <Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == loaderId) {
            // The selection is package_name != the escaped, quoted package name, which leaves this
            // app out of its own list; no sort order is given.
            loader = new CursorLoader(getContext(),
                    bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(),
                            LockedAppProvider.class, LockedAppProvider.LockedAppContract.class),
                    null,
                    bratania.android.simpleprovider.util.Strings.join(new Object[]{"package_name", "!=",
                            bratania.android.simpleprovider.util.SqlStrings.escapeString("com.applock.bloquearaplicaciones")}),
                    null, null);
        }
        // Null for any other id.
        return loader;
    }

    /**
     * changeCursor(null) clears the list when the loader's data goes away.
     */
    @Override
    public void onLoaderReset(Loader <Cursor> loader) {
        if (loader.getId() == loaderId)
            //noinspection ConstantConditions
            adapter.changeCursor(null);
    }

    /**
     * The overridden changeCursor reads column indexes before handing the cursor to the base
     * adapter.
     */
    @Override
    public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId)
            //noinspection ConstantConditions
            adapter.changeCursor(data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new LockedAppsAdapter(getContext());
        setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
         * Init loaders.
         */
        getLoaderManager().initLoader(loaderId, null, this);
    }

    //region inner classes

    private final class LockedAppsAdapter extends bratania.android.fad7.fragments.RecyclerFragment.CursorAdapter <RecyclerView.ViewHolder> {

        /**
         * Column indexes, read by changeCursor only from a cursor that has rows.
         */
        private int idColumn;
        private int packageNameColumn;
        private int classNameColumn;
        private int displayNameColumn;
        private int lockedColumn;

        public LockedAppsAdapter(Context context) {
            super(context);
            // Row ids serve as stable ids, and as keys for the icon tasks and the icon cache.
            setHasStableIds(true);
            // LruCache counts entries here, so the resource value is the number of icons kept.
            iconCache = new androidx.collection.LruCache<Long, Drawable>(context.getResources().getInteger(R.integer.fragment__locked_apps__item_cache_size));
        }// LockedAppsAdapter()

        //region Nested classes

        public final class LockedAppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView iconView;
            public final View progressView;
            public final TextView nameView;
            public final CheckBox checkBox;

            public LockedAppViewHolder(View itemView) {
                super(itemView);
                iconView = bratania.android.fad7.utils.Views.findView(itemView, R.id.image__icon);
                progressView = bratania.android.fad7.utils.Views.findView(itemView, R.id.progress_bar__icon);
                nameView = bratania.android.fad7.utils.Views.findView(itemView, R.id.text__name);
                checkBox = bratania.android.fad7.utils.Views.findView(itemView, R.id.check__selected);
            }
        }// LockedAppViewHolder

        /**
         * Looks up an activity icon off the main thread; each row subclasses it to deliver the
         * result to its holder.
         */
        private class IconLoadTask extends AsyncTask <ComponentName, Void, Drawable> {

            protected Drawable loadIcon(ComponentName... params) {
                Drawable result = null;
                try {
                    // Only the first component is used. An app that is no longer installed makes
                    // the lookup throw, which is logged and gives null.
                    result = LockedAppsFragment.this.getContext().getPackageManager().getActivityIcon(params[0]);
                } catch (Throwable e) {
                    Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected Drawable doInBackground(ComponentName... params) {
                return loadIcon(params);
            }

        }

        //endregion Nested classes

        //region Private vars

        /**
         * Map <ID, AsyncTask> to control tasks.
         */
        private final androidx.collection.LongSparseArray <IconLoadTask> iconTasks = new androidx.collection.LongSparseArray <>();

        /**
         * Keyed by row id and filled only by a finished task whose holder still shows that row.
         */
        private final androidx.collection.LruCache <Long, Drawable> iconCache;

        //endregion Private vars

        //region Overrides & Implements

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the row as a side effect; bindLockedApp depends on this
            // before it reads the other columns.
            getCursor().moveToPosition(position);
            return getCursor().getLong(idColumn);
        }// getItemId()

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // A null or empty cursor leaves the previous indexes unchanged.
            if (cursor != null && cursor.getCount() > 0) {
                idColumn = cursor.getColumnIndex("_id");
                packageNameColumn = cursor.getColumnIndex("package_name");
                classNameColumn = cursor.getColumnIndex("class_name");
                displayNameColumn = cursor.getColumnIndex("display_name");
                lockedColumn = cursor.getColumnIndex("locked");
            }
            super.changeCursor(cursor);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof LockedAppViewHolder)
                bindLockedApp((LockedAppViewHolder) holder, position);
        }// onBindViewHolder()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is only one item layout, so viewType is not checked.
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__locked_apps__list_item__locked_app, parent, false);
            return new LockedAppViewHolder(v);
        }// onCreateViewHolder()

        //endregion Overrides & Implements

        //region Private functions

        private void bindLockedApp(final LockedAppViewHolder holder, final int position) {
            // Must come first, because it positions the cursor on this row.
            final long id = getItemId(position);
            final String packageName = getCursor().getString(packageNameColumn);
            final String className = getCursor().getString(classNameColumn);
            final String displayName = getCursor().getString(displayNameColumn);
            final int locked = getCursor().getInt(lockedColumn);

            // Flips the locked value captured at bind time: 1 becomes 0, and anything else becomes
            // 1. A row tap does not touch the checkbox, which shows the new state only when the
            // row is bound again from a cursor.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Uri uri = bratania.android.simpleprovider.ProviderUris.getContentUri(getContext(), LockedAppProvider.class,
                            LockedAppProvider.LockedAppContract.class, id);
                    final ContentProviderOperation cpo = bratania.android.simpleprovider.util.ContentOperations.update(uri)
                            .withValue("locked", locked == 1 ? 0 : 1)
                            .build();
                    // Sent as a one-operation batch to the provider named by the row URI's
                    // authority.
                    CPOExecutor.BatchBuilder.newInstance(getContext(), null, uri.getAuthority())
                            .addOperation(cpo)
                            .execute();
                }
            });

            // Icons are cached by row id, and only one load runs per id at a time.
            // A recycled holder drops the load of its previous row, whose late icon would win,
            // and keeps the one still running for this row.
            holder.iconView.setTag(iconTasks.get(id));
            final Drawable icon = iconCache.get(id);
            if (icon == null) {
                holder.iconView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
                /*
                 * Load icon.
                 */
                if (iconTasks.indexOfKey(id) < 0) {
                    final IconLoadTask t = new IconLoadTask() {
                        protected void showIcon(Drawable result) {
                            super.onPostExecute(result);
                            try {
                                // The tag check keeps a holder that has been rebound to another
                                // row from showing this icon.
                                if (holder.iconView.getTag() == this && result != null) {
                                    holder.iconView.setImageDrawable(result);
                                    holder.iconView.setTag(null);
                                    iconCache.put(id, result);
                                    holder.progressView.setVisibility(View.GONE);
                                    holder.iconView.setVisibility(View.VISIBLE);
                                } else if (holder.iconView.getTag() == this) {
                                    // No icon could be loaded: the row stops showing progress.
                                    holder.progressView.setVisibility(View.GONE);
                                }
                            } finally {
                                // Removed from the map in every case, so a later bind can try
                                // again.
                                iconTasks.remove(id);
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            // Clears the tag only if this holder still points at the cancelled
                            // task, then frees the id.
                            super.onCancelled();
                            if (holder.iconView.getTag() == this)
                                holder.iconView.setTag(null);
                            iconTasks.remove(id);
                        }

                        @Override
                        protected void onPostExecute(Drawable result) {
                            showIcon(result);
                        }
                    };

                    // Registered and tagged before it runs, so the result callback's tag check
                    // matches.
                    iconTasks.put(id, t);
                    holder.iconView.setTag(t);
                    // Icon lookups run in parallel on the thread pool executor.
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ComponentName(packageName, className));
                }
            } else {
                // On a cache hit the icon is shown at once and no task starts.
                holder.progressView.setVisibility(View.GONE);
                holder.iconView.setImageDrawable(icon);
                holder.iconView.setVisibility(View.VISIBLE);
            }

            holder.nameView.setText(displayName);

            // The old listener is removed first, so setting a recycled holder's checked state does
            // not fire it and toggle the row it was bound to before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(locked == 1);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any checkbox change goes through the row's click listener, so both use the
                    // same update.
                    holder.itemView.performClick();
                }
            });
        }// bindLockedApp()

        //endregion Private functions

    }// LockedAppsAdapter

    //endregion inner classes

}
