package bratania.android.common.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * Some utilities for processing an {@link Intent}.
 *
 */
public final class IntentUtils {

    /**
     * Similar to {@link Intent#setData(Uri) Intent.setData(Uri)}, but sets {@code uri} parts to
     * ensure the uniqueness is the intent.<br>
     * <br>
     * <p>
     * To sum up a few important information, this method will fill the uri by below steps:
     * <ol>
     * <li>If the intent has no data (via {@link Intent#getData()}), a new uri is built:
     * <ul>
     * <li>Uri.{@link Uri.Builder#scheme(String) scheme}: {@code scheme} (optional)</li>
     * <li>Uri.{@link Uri.Builder#authority(String) authority}: package name of your app (via
     * {@link Context#getPackageName()})</li>
     * <li>Uri.{@link Uri.Builder#path(String) path}: segments that separated by a slash ("/"),
     * including:
     * <ol>
     * <li>Full class name of component of the intent (via {@link Intent#getComponent()}).</li>
     * <li>Categories of the {@code intent} (via {@link Intent#getCategories()}) . Note that the
     * categories are sorted before extracting the path.</li>
     * <li>Action of the {@code intent} (via {@link Intent#getAction()}).</li>
     * </ol>
     * </li>
     * </ul>
     * Otherwise the existing data uri is used.</li>
     * <li>Bundles in the intent are appended to the uri as query parameters (via
     * {@link Uri.Builder#appendQueryParameter(String, String)}). The sequence of key-values in
     * appending is sorted by ABC order. Warning that all values of bundles that are not {@code
     * String}s will be converted by {@link String#valueOf(Object)}.</li>
     * <li>Finally this will set the uri for the {@code intent}, by {@link
     * Intent#setData(Uri) Intent.setData(uri)}.</li>
     * </ol>
     * </p>
     *
     * @param context
     *            {@code Context} .
     * @param intent
     *            {@code Intent} object that need filling data-uri .
     * @param scheme
     *            the scheme .
     * @return old {@code intent} object with uri updated .
     * @see Intent#setData(Uri)
     * @see Intent#getData()
     */
    @NonNull
    public static Intent fillDataUri(@NonNull Context context, @NonNull Intent intent, @Nullable String scheme)
    {
        Uri uri = intent.getData();
        // An existing data uri is kept as the base; only extras are appended to it.
        if (uri == null)
        {
            Uri.Builder uriBuilder = new Uri.Builder() //
                    .authority(context.getPackageName());

            if (!TextUtils.isEmpty(scheme))
            {
                uriBuilder.scheme(scheme);
            }

            ComponentName component = intent.getComponent();
            if (component != null)
            {
                String className = component.getClassName();
                /* Do NOT include package name */
                if (!TextUtils.isEmpty(className))
                {
                    // Only the class name is used because the package name is already the
                    // authority.
                    uriBuilder.appendPath(className);
                }// if
            }// if

            Set<String> categories = intent.getCategories();
            if (categories != null)
            {
                String[] categoriesArray = categories.toArray(new String[categories.size()]);
                // Categories come from a Set with no set order; sorting gives the same path for
                // the same categories.
                Arrays.sort(categoriesArray);

                for (String category : categoriesArray)
                    if (!TextUtils.isEmpty(category))
                        uriBuilder.appendPath(category);
            }// if

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
            {
                uriBuilder.appendPath(action);
            }

            uri = uriBuilder.build();
        }// if

        Bundle data = intent.getExtras();
        if (data != null && !data.isEmpty())
        {
            String[] keys = data.keySet().toArray(new String[data.size()]);
            // Keys are sorted so equal extras always produce the same query string.
            Arrays.sort(keys);

            Uri.Builder uriBuilder = uri.buildUpon();
            for (String key : keys)
            {
                // Non-string values become text via String.valueOf, so a null value appears as
                // "null".
                uriBuilder.appendQueryParameter(key, String.valueOf(data.get(key)));
            }// for

            uri = uriBuilder.build();
        }// if

        // Any data uri is replaced by the version with the query added, so calling twice appends
        // the extras again.
        intent.setData(uri);

        return intent;
    }// fillDataUri()
    
    
    /**
     * Same as {@link #takeUriPermission(ContentResolver, Intent, int) takeUriPermission(cr,
     * itn, flags)} with {@code flags} is {@code Intent.FLAG_GRANT_READ_URI_PERMISSION |
     * Intent.FLAG_GRANT_WRITE_URI_PERMISSION}, the only flags that can be persisted.
     * 
     * @param cr
     *            {@code ContentResolver} .
     * @param intent
     *            {@code Intent} that has data uri to take call {@link
     *            ContentResolver#takePersistableUriPermission(Uri, int)}.
     * @see #takeUriPermission(ContentResolver, Intent, int)
     */
    public static void takeUriPermission(ContentResolver cr, Intent intent)
    {
        takeUriPermission(cr, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }// takeUriPermission()
    
    /**
     * Takes {@code flags} from the {@code intent}'s flags to the data uri.
     * 
     * @param cr
     *            {@code ContentResolver} .
     * @param intent
     *            {@code Intent} that has data uri to take call {@link
     *            ContentResolver#takePersistableUriPermission(Uri, int)}.
     * @param flags
     *            the flags.
     * @see ContentResolver#takePersistableUriPermission(Uri, int) ContentResolver.takePersistableUriPermission(uri,
     *      flags)
     */
    public static void takeUriPermission(ContentResolver cr, Intent intent, int flags)
    {
        // Only flags both requested and present on the intent are taken; a flag the intent lacks
        // is masked out.
        cr.takePersistableUriPermission(intent.getData(), intent.getFlags() & flags);
    }// takeUriPermission()

    /**
     * Same as {@link #takeUriPermission(ContentResolver, Intent) takeUriPermission(cr,
     * itn)} with {@code cr} is {@link Context#getContentResolver()}.
     * 
     * @param context
     *            your {@code Context} .
     * @param intent
     *            {@code Intent} that has data uri to take call {@link
     *            ContentResolver#takePersistableUriPermission(Uri, int)}.
     * @see #takeUriPermission(ContentResolver, Intent)
     */
    public static void takeUriPermission(Context context, Intent intent)
    {
        takeUriPermission(context.getContentResolver(), intent);
    }// takeUriPermission()
}
