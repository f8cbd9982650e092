/*
 * Shows a horizontal row of up to three locked app icons, a line counting the remaining locked
 * apps, and either the icon list or a button to open accessibility settings. Two loaders run
 * against the locked-app provider: one counts locked rows other than the app's own package, and
 * the other fetches at most three of those rows. onLoadFinished and onLoaderReset route each
 * cursor by loader id, to updateCount or to the icon adapter. onViewCreated must run before any
 * cursor arrives, since both callbacks use descriptionText and adapter, which it assigns. onResume
 * picks the visible view depending on whether AppLockService is enabled as an accessibility
 * service.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applock.bloquearaplicaciones.R;

import app.activities.BaseActivity;
import app.providers.LockedAppProvider;
import app.services.AppLockService;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.util.SqlStrings;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.utils.IdGenerator;

/**
 * Locked apps quick-view.
 * <p>
 * If {@link AppLockService} is not enabled, this fragment displays a button
 * to open the accessibility settings to enable the service.
 * </p>
 */
public class LockedAppsQuickViewFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Ids come from IdGenerator rather than constants, so the loader callbacks tell the two
     * queries apart by comparing against these fields.
     */
    private final int previewLoaderId = IdGenerator.nextId();
    private final int countLoaderId = IdGenerator.nextId();
    private View recyclerView, enableServiceButton;
    private TextView descriptionText;
    private Cursor cursor;
    private LockedAppsQuickViewFragment.AppIconAdapter adapter;

    /**
     * Takes ownership of the count cursor and closes the previous one unless it is the same
     * object; a null or empty cursor counts as 0.
     */
    private void updateCount(Cursor cursor) {
        if (this.cursor != null && this.cursor != cursor) this.cursor.close();
        this.cursor = cursor;
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        // The first three locked apps already appear as icons, so only the excess is shown: a
        // count of 5 gives 2 in the plural text, while counts of 0 to 3 hide the line.
        if (count > 3) {
            count -= 3;
            descriptionText.setText(getContext().getResources()
                    .getQuantityString(R.plurals.ptext__and_x_others, count, count));
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }//updateCount()

    /**
     * Opens LockedAppsFragment in a BaseActivity only while the accessibility service is enabled;
     * otherwise a tap does nothing.
     */
    private void openLockedAppsManager() {
        if (AppLockService.isAccessibilityServiceEnabled(getContext()))
            new ActivityWithFragments.IntentBuilder(getContext(), BaseActivity.class).withDefaultTheme().withHomeAsUp()
                    .withActionBar().setFragmentClass(LockedAppsFragment.class)
                    .setTitleRes(R.string.text__locked_apps).start();
    }//openLockedAppsManager()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = ProviderUris.getContentUri(
                getContext(),
                LockedAppProvider.class,
                LockedAppProvider.LockedAppContract.class);

        // Both queries share the selection locked = 1 AND package_name != the app's own package,
        // escaped as an SQL string literal. This one projects only COUNT(*), which is why
        // updateCount reads column 0.
        if (id == countLoaderId) {
            return new CursorLoader(getContext(), uri, new String[]{"COUNT(*)"}, Strings.join(new Object[] {
                    "locked", '=', 1,
                    "AND", "package_name", "!=", SqlStrings
                            .escapeString("com.applock.bloquearaplicaciones") }),
                    null,
                    null);
        } else if (id == previewLoaderId) {
            // Fetches all columns but adds the provider's limit query parameter of 3, matching the
            // three icons that updateCount subtracts from the total.
            return new CursorLoader(getContext(), uri
                    .buildUpon()
                    .appendQueryParameter(
                            SimpleContentProvider.QUERY_PARAM_LIMIT, Integer.toString(3)).build(), null,
                    Strings.join(new Object[] {
                            "locked", '=', 1,
                            "AND", "package_name", "!=", SqlStrings
                                    .escapeString("com.applock.bloquearaplicaciones") }),
                    null,
                    null);
        }

        // Any other id gets no loader.
        return null;
    }//onCreateLoader()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null closes the held count cursor and hides the description; the adapter is
        // handed null so it drops the preview cursor.
        int lid = loader.getId();
        if (lid == countLoaderId) updateCount(null);
        else if (lid == previewLoaderId) adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int lid = loader.getId();
        if (lid == countLoaderId) updateCount(data);
        else if (lid == previewLoaderId) adapter.changeCursor(data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enableServiceButton = Views.findView(view, R.id.button__enable_app_lock_service);
        recyclerView = Views.findView(view, R.id.fragment__recycler_view);
        descriptionText = Views.findView(view, R.id.text__description);
        setEmptyText(R.string.text__no_apps);

        // The root and the manage button share clickListener, which opens the manager.
        for (int id : new int[] { R.id.root, R.id.button__manage, }) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        enableServiceButton.setOnClickListener(clickListener);

        // Created here after the views are found, so it is in place before the loaders started in
        // onActivityCreated deliver results.
        adapter = new AppIconAdapter(getContext());
        setAdapter(adapter);
    }//onViewCreated()

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__locked_apps_quick_view;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both loaders use this fragment as callbacks; initLoader reuses an existing loader with
        // the same id instead of starting a new query.
        for (int id : new int[] { countLoaderId, previewLoaderId, })
            getLoaderManager().initLoader(id, null, this);
    }//onActivityCreated()

    @Override
    public void onResume() {
        super.onResume();

        // Checked on each resume, so coming back from accessibility settings switches between the
        // enable button and the icon list.
        if (AppLockService.isAccessibilityServiceEnabled(getContext())) {
            enableServiceButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            enableServiceButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Also matches the fragment's own view id from getId().
            if (id == R.id.root || id == getId() || id == R.id.button__manage) {
                openLockedAppsManager();
            } else if (id == R.id.button__enable_app_lock_service) {
                try {
                    // Request code 0; onActivityResult only passes the result on to super. If no
                    // settings screen exists, the error is only logged.
                    startActivityForResult(new Intent(
                            Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
                } catch (ActivityNotFoundException e) {
                    Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                }
            }
        }//onClick()

    };//clickListener

    /**
     * Binds the preview cursor's rows to icon views, using the _id column as stable item ids.
     */
    private final class AppIconAdapter extends RecyclerFragment.CursorAdapter<RecyclerView.ViewHolder> {

        private int columnIdIndex, packageNameIndex, classNameIndex;
        /**
         * Holds up to three icons keyed by row id, one per previewed row, so rebinding skips the
         * PackageManager lookup.
         */
        private final LruCache<Long, Drawable> iconCache =
                new LruCache<>(3);

        public AppIconAdapter(Context context) {
            super(context);
            setHasStableIds(true);
        }//Constructor

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the position as a side effect; bindIcon relies on that
            // position when it reads the package and class names.
            getCursor().moveToPosition(position);
            return getCursor().getLong(columnIdIndex);
        }//getItemId()

        /**
         * {@inheritDoc}
         * <p>
         * Assigns indices for columns in the new {@link Cursor} before
         * changing it.
         * </p>
         */
        @Override
        public synchronized void changeCursor(Cursor newCursor) {
            // Column indices are refreshed only for a non-empty cursor; for null or empty cursors
            // the previous indices are kept.
            if (newCursor != null && newCursor.getCount() > 0) {
                columnIdIndex = newCursor.getColumnIndex(BaseColumns._ID);
                packageNameIndex = newCursor
                        .getColumnIndex("package_name");
                classNameIndex = newCursor
                        .getColumnIndex("class_name");
            }
            super.changeCursor(newCursor);
        }//changeCursor()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof IconViewHolder) bindIcon((IconViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment__locked_apps_quick_view__list_item__locked_app, parent,
                    false);
            return new IconViewHolder(view);
        }

        private void bindIcon(IconViewHolder holder, int position) {
            long id = getItemId(position);
            // Reads the row that getItemId just moved the cursor to.
            String packageName = getCursor().getString(packageNameIndex),
                    className = getCursor().getString(classNameIndex);
            Drawable icon = iconCache.get(id);
            if (icon == null) {
                // The icon comes from the activity named by package and class; a missing component
                // is logged and not cached, so the lookup is tried again on the next bind and the
                // image is cleared meanwhile.
                try {
                    icon = getContext().getPackageManager()
                            .getActivityIcon(new ComponentName(packageName, className));
                    iconCache.put(id, icon);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                }
            }//if

            if (icon == null) holder.icon.setImageBitmap(null);
            else holder.icon.setImageDrawable(icon);

            // Every icon opens the manager, like a tap on the root.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openLockedAppsManager();
                }//onClick()

            });//setOnClickListener()
        }//bindIcon()

        public final class IconViewHolder extends RecyclerView.ViewHolder {

            public final ImageView icon;

            public IconViewHolder(View view) {
                super(view);
                // Finds the image view once per holder, so binding does not search the item layout
                // again.
                icon = Views.findView(view, R.id.image__icon);
            }

        }//IconViewHolder

    }//AppIconAdapter

}
