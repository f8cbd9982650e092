package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Table;

/**
 * Builds the content uris of the tables of {@link SimpleContentProvider}s.
 */
public final class ProviderUris {

    private ProviderUris() {
    }// constructor()

    /**
     * Gives the uri of a table: {@code content://<authority>/<table>}.
     * 
     * @param context The context.
     * @param providerClass The provider class; its authority is read from the manifest.
     * @param contractClass The contract of the table, annotated with {@link Table}.
     * @return The uri of the table.
     * @throws IllegalArgumentException if the contract has no {@link Table} annotation.
     */
    public static Uri getContentUri(final Context context, final Class<? extends SimpleContentProvider> providerClass,
            final Class<?> contractClass) {
        // A contract class without the annotation cannot name a table, so the uri cannot be built.
        final Table table = contractClass.getAnnotation(Table.class);
        if (table == null)
            throw new IllegalArgumentException("Not a table: " + contractClass.getName());

        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SimpleContentProvider.getAuthority(context, providerClass)).appendPath(table.name())
                .build();
    }// getContentUri()

    /**
     * Gives the uri of a row of a table: {@code content://<authority>/<table>/<id>}.
     * 
     * @param context The context.
     * @param providerClass The provider class; its authority is read from the manifest.
     * @param contractClass The contract of the table, annotated with {@link Table}.
     * @param id The row id.
     * @return The uri of the row.
     */
    public static Uri getContentUri(final Context context, final Class<? extends SimpleContentProvider> providerClass,
            final Class<?> contractClass, final long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, contractClass), id);
    }// getContentUri()

}
