/*
 * Shows all themes in a grid, marks the active one and asks for confirmation before switching.
 * Tapping a theme that is not active opens a dialog with request ID 0 carrying that theme's ID. On
 * a positive answer the messenger saves the theme and relaunches MainActivity as a new task
 * showing this fragment again. The adapter takes its items and stable IDs straight from
 * Theme.THEMES.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applock.bloquearaplicaciones.R;

import app.activities.MainActivity;
import app.utils.AppSettings;
import app.utils.Theme;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.FragmentMessageHandler;

/**
 * List themes and let user select one.
 */
public class ThemesFragment extends bratania.android.fad7.fragments.RecyclerFragment
        implements bratania.android.fad7.MessengerProvider<bratania.android.fad7.FragmentBase> {

    private static final String CLASS_NAME = ThemesFragment.class.getName();

    /**
     * Bundle argument represents the theme ID.
     */
    private static final String EXTRA_THEME_ID = CLASS_NAME + ".THEME_ID";

    /**
     * Handles only request ID 0, the apply-theme confirmation; other messages fall through without
     * effect.
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void onMessage(bratania.android.fad7.FragmentBase fragment, int requestId, Message message) {
            super.onMessage(fragment, requestId, message);

            switch (requestId) {
                case 0:
                    // Apply theme dialog
                    switch (message.what) {
                        case FragmentBase.MSG_POSITIVE:
                            // Reads the ID that bindTheme put into the dialog's arguments, with 0
                            // when it is absent.
                            final Theme theme = Theme.fromId(fragment.getArguments()
                                    .getLong(EXTRA_THEME_ID, 0L));
                            AppSettings.ThemeSetting.setTheme(ThemesFragment.this.getContext(), theme);
                            // The new-task and clear-top flags start MainActivity fresh. The
                            // fragment class extra reopens this screen after the relaunch.
                            final ActivityWithFragments.IntentBuilder builder = new ActivityWithFragments.IntentBuilder(
                                    ThemesFragment.this.getContext(), MainActivity.class)
                                    .addNewTaskClearTopFlags();
                            builder.getIntent().putExtra(MainActivity.EXTRA_FRAGMENT_CLASS, ThemesFragment.class);
                            builder.start();

                            break;
                    }
                    break;
            }
        }
    }.attach(this));

    @Override
    public Messenger getMessenger(bratania.android.fad7.FragmentBase fragment) {
        return messenger;
    }

    private ThemesAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new ThemesAdapter(getContext());
        setAdapter(adapter);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Gives the grid one more column than the base layout manager chooses. Other layout
        // managers are returned unchanged.
        final RecyclerView.LayoutManager result = super.createLayoutManager();
        if (result instanceof GridLayoutManager)
            ((GridLayoutManager) result).setSpanCount(((GridLayoutManager) result).getSpanCount() + 1);

        return result;
    }

    /**
     * Lists Theme.THEMES in array order. Each item ID is the theme's ID, which also serves as its
     * stable ID and is turned back into a Theme when binding.
     */
    private final class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int accentColor;

        public ThemesAdapter(Context context) {
            setHasStableIds(true);
            // Check-mark tint: the theme's colorPrimary, or white if it cannot be resolved.
            accentColor = bratania.android.utils.ThemeUtils.resolveColor(context, R.attr.colorPrimary, Color.WHITE);
        }

        private void bindTheme(ThemeViewHolder viewHolder, int position) {
            // Maps the position to a Theme through its ID rather than indexing the array directly.
            final Theme theme = Theme.fromId(getItemId(position));
            // Worked out at bind time and captured by the click listener below.
            final boolean isActive = theme.equals(AppSettings.ThemeSetting.getTheme(ThemesFragment.this.getContext()));

            viewHolder.previewView.setImageResource(theme.previewDrawableRes);
            viewHolder.checkedView.setColorFilter(accentColor);
            // Clearing the image matters because recycled holders may still show the check mark
            // from another theme.
            if (isActive) viewHolder.checkedView.setImageResource(R.drawable.ic__action__check_box__light);
            else viewHolder.checkedView.setImageBitmap(null);

            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the theme already in use does nothing.
                    if (isActive)
                        return;

                    //else

                    new bratania.android.fad7.FragmentBase(0, new bratania.android.fad7.MessengerProvider[]{ThemesFragment.this})
                            .setMessage(R.string.text__apply_theme)
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .show(ThemesFragment.this.getFragmentManager())
                            .getArguments()
                            .putLong(EXTRA_THEME_ID, theme.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The item count is fixed by the THEMES array.
            return Theme.THEMES.length;
        }

        @Override
        public long getItemId(int position) {
            return Theme.THEMES[position].id;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ThemeViewHolder)
                bindTheme((ThemeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__themes__list_item__theme, parent, false));
        }

        public class ThemeViewHolder extends RecyclerView.ViewHolder {

            public final View contentView;
            public final ImageView previewView;
            public final ImageView checkedView;

            public ThemeViewHolder(View rootView) {
                super(rootView);
                this.contentView = bratania.android.fad7.utils.Views.findView(rootView, R.id.content);
                this.previewView = bratania.android.fad7.utils.Views.findView(rootView, R.id.image__preview);
                this.checkedView = bratania.android.fad7.utils.Views.findView(rootView, R.id.image__checked);
            }
        }
    }
}
