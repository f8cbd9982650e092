package app.utils;

import com.applock.bloquearaplicaciones.R;

/** Contains all information about a theme */
public final class Theme {

    private static final String TAG = Theme.class.getName();

    // ===========================================================
    // Constants
    // ===========================================================

    public static final Theme[] THEMES = new Theme[]{
            /* Default theme */
            new Theme(0, R.style.AppTheme_NoActionBar, R.style.AppTheme_NoActionBar_DialogWhenLarge, R.drawable.theme_preview__default),
            new Theme(1, R.style.AppTheme_Dark_NoActionBar, R.style.AppTheme_Dark_NoActionBar_DialogWhenLarge, R.drawable.theme_preview__dark)};

    // ===========================================================
    // Fields
    // ===========================================================

    public final long id;
    /**
     * These are the resource ids of the activity style, the dialog-when-large style and the
     * preview image.
     */
    public final int styleRes, dialogStyleRes, previewDrawableRes;

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Constructor of {@link Theme}.
     *
     * @param id                 the identifier of the theme.
     * @param styleRes           the style resource
     * @param dialogStyleRes     the dialog style resource
     * @param previewDrawableRes the theme preview's drawable res
     */
    private Theme(final long id, final int styleRes, final int dialogStyleRes, final int previewDrawableRes) {
        this.id = id;
        this.styleRes = styleRes;
        this.dialogStyleRes = dialogStyleRes;
        this.previewDrawableRes = previewDrawableRes;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static Theme fromId(final long id) {
        // THEMES holds every instance because the constructor is private. An unknown id returns
        // null, and getTheme() turns that into id 0.
        for (final Theme element : THEMES) if (element.id == id) return element;// if
        return null;
    }// fromId()

    @Override
    public boolean equals(final Object o) {
        // Equality requires the exact class and then compares ids only.
        return o != null && Theme.class == o.getClass() && id == ((Theme) o).id;
    }

}
