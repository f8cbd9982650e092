package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.TimestampedTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ContentProvider} on SQLite, one database file per provider. Its tables come from the {@link Table}
 * contracts that {@link #getTableContainers()} gives, their columns from the {@link Column} constants of each
 * contract.<br>
 * <br>
 * Uris are {@code content://<authority>/<table>} and {@code content://<authority>/<table>/<id>}. Queries pass the
 * selection and the sort order straight into SQL, so a sort order may end with {@code LIMIT n OFFSET m}; with no
 * sort order the table's {@link Table#defaultSortOrder()} applies, and the query parameter {@link #QUERY_PARAM_LIMIT}
 * caps the rows. Inserts, updates, deletes and batches notify the uri; a batch runs in one transaction.
 */
public abstract class SimpleContentProvider extends ContentProvider {

    /**
     * Query parameter: the greatest number of rows a query gives.
     */
    public static final String QUERY_PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    /**
     * Raising this makes onUpgrade drop and recreate every table, losing all rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Reads the authority of a provider from the manifest. When the provider declares several authorities, the first
     * one is returned.
     * 
     * @param context The context.
     * @param providerClass The provider class, declared in the manifest.
     * @return The authority.
     * @throws IllegalArgumentException if the manifest does not declare the provider.
     */
    public static String getAuthority(final Context context, final Class<? extends ContentProvider> providerClass) {
        try {
            final ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, providerClass), 0);
            // The manifest may list several authorities, separated by semicolons.
            return firstAuthority(info.authority);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Provider not declared: " + providerClass.getName(), e);
        }
    }// getAuthority()

    /**
     * Gives the first of the authorities that a manifest lists, separated by semicolons.
     */
    private static String firstAuthority(final String authorities) {
        if (authorities == null)
            return null;
        final int i = authorities.indexOf(';');
        // Example: "a.b;c.d" gives "a.b".
        return i < 0 ? authorities : authorities.substring(0, i);
    }// firstAuthority()

    /**
     * A table as the provider knows it, read from its contract.
     */
    private static final class TableInfo {

        final String name;
        final String defaultSortOrder;
        final boolean timestamped;
        final Set<String> readOnlyColumns = new LinkedHashSet<String>();
        final String createSql;

        TableInfo(final Class<?> contract) {
            final Table table = contract.getAnnotation(Table.class);
            name = table.name();
            // An empty default becomes null, so a query without a sort order then gets no ORDER
            // BY.
            defaultSortOrder = TextUtils.isEmpty(table.defaultSortOrder()) ? null : table.defaultSortOrder();
            // Contracts that extend or implement TimestampedTable get their creation and
            // modification times set by insert and update.
            timestamped = TimestampedTable.class.isAssignableFrom(contract);

            final Map<String, Column> columns = new LinkedHashMap<String, Column>();
            // The map keeps declaration order, inherited columns first; a column redeclared lower
            // down takes the new annotation but keeps its first position.
            collectColumns(contract, columns);

            final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            boolean first = true;
            for (Map.Entry<String, Column> entry : columns.entrySet()) {
                final String columnName = entry.getKey();
                final Column column = entry.getValue();
                if (column.readOnly())
                    readOnlyColumns.add(columnName);

                if (!first)
                    sql.append(", ");
                first = false;
                // The SQL type is the name of the enum constant.
                sql.append(columnName).append(' ').append(column.type().name());
                // Autoincrement already means PRIMARY KEY, so UNIQUE is skipped for it.
                if (column.autoIncrement())
                    sql.append(" PRIMARY KEY AUTOINCREMENT");
                else if (column.unique())
                    sql.append(" UNIQUE");
                if (column.notNull())
                    sql.append(" NOT NULL");
                // Only the first default value is used, and it is written into the SQL as it
                // stands, without quoting.
                if (column.defaultValue().length > 0)
                    sql.append(" DEFAULT ").append(column.defaultValue()[0]);
                if (column.nonNegative())
                    sql.append(" CHECK(").append(columnName).append(" >= 0)");
            }
            // The unique key is appended as it stands, as a table constraint.
            if (!TextUtils.isEmpty(table.uniqueKey()))
                sql.append(", ").append(table.uniqueKey());
            createSql = sql.append(')').toString();
        }// TableInfo()

        /**
         * Collects the columns of a type: those of its super types first, then its own, which replace inherited
         * columns of the same name.
         */
        private static void collectColumns(final Class<?> type, final Map<String, Column> columns) {
            // Super types are walked before the type's own fields, so its own columns replace
            // inherited ones.
            if (type.getSuperclass() != null)
                collectColumns(type.getSuperclass(), columns);
            for (Class<?> superInterface : type.getInterfaces())
                collectColumns(superInterface, columns);

            for (Field field : type.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                // Only static String fields count, and the column name is the field's value, not
                // its name.
                if (column == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                    continue;
                try {
                    // Allows private constants to declare columns too.
                    field.setAccessible(true);
                    columns.put((String) field.get(null), column);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }// collectColumns()

    }// TableInfo

    /**
     * Opens the database and creates the tables.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context, final String name) {
            super(context, name, null, DATABASE_VERSION);
        }// constructor()

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Runs only when the database file is new; each table in the list is created in order.
            for (TableInfo table : tables)
                db.execSQL(table.createSql);
        }// onCreate()

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Every known table is dropped whatever the versions, so all rows are lost.
            for (TableInfo table : tables)
                db.execSQL("DROP TABLE IF EXISTS " + table.name);
            onCreate(db);
        }// onUpgrade()

    }// DatabaseHelper

    private final List<TableInfo> tables = new ArrayList<TableInfo>();
    /**
     * Per thread, so a batch defers only the notifications its own thread causes.
     */
    private final ThreadLocal<Set<Uri>> batchNotifications = new ThreadLocal<Set<Uri>>();
    private UriMatcher uriMatcher;
    private DatabaseHelper databaseHelper;
    private String authority;

    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        // The authority must be known before onCreate(), which the super call runs.
        if (info != null)
            authority = firstAuthority(info.authority);
        super.attachInfo(context, info);
    }// attachInfo()

    /**
     * The authority of this provider. By default the one that the manifest declares.
     * 
     * @return The authority.
     */
    protected String getAuthority() {
        return authority;
    }// getAuthority()

    /**
     * The name of the database file. By default the authority followed by {@code .sqlite}.
     * 
     * @return The database file name.
     */
    protected String getDatabaseName() {
        return getAuthority() + ".sqlite";
    }// getDatabaseName()

    /**
     * The types that hold the table contracts: each one that has a {@link Table} annotation is a table, and so is
     * each of its public nested types that has one. By default the provider class.
     * 
     * @return The table containers.
     */
    protected Class<?>[] getTableContainers() {
        // By default the tables are the provider class and its public nested classes that carry
        // the annotation.
        return new Class<?>[] { getClass() };
    }// getTableContainers()

    @Override
    public boolean onCreate() {
        final Set<Class<?>> contracts = new LinkedHashSet<Class<?>>();
        for (Class<?> container : getTableContainers()) {
            if (container.isAnnotationPresent(Table.class))
                contracts.add(container);
            // getClasses gives the public member classes, inherited ones included; the set drops
            // duplicates.
            for (Class<?> nested : container.getClasses())
                if (nested.isAnnotationPresent(Table.class))
                    contracts.add(nested);
        }

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (Class<?> contract : contracts) {
            final TableInfo table = new TableInfo(contract);
            // Even codes match the table, odd codes one row of it.
            uriMatcher.addURI(getAuthority(), table.name, tables.size() * 2);
            uriMatcher.addURI(getAuthority(), table.name + "/#", tables.size() * 2 + 1);
            // The codes are assigned before the add, so each table's index equals code / 2.
            // Example: the third table gets 4 and 5.
            tables.add(table);
        }

        // SQLiteOpenHelper opens the file lazily, on the first call to getReadableDatabase or
        // getWritableDatabase.
        databaseHelper = new DatabaseHelper(getContext(), getDatabaseName());
        return true;
    }// onCreate()

    /**
     * Finds the table of a uri.
     * 
     * @throws IllegalArgumentException if the uri is not one of this provider.
     */
    private TableInfo getTable(final Uri uri) {
        final int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown uri: " + uri);
        // Example: code 5 gives index 2, the third table.
        return tables.get(code / 2);
    }// getTable()

    /**
     * Checks whether a uri points to one row.
     */
    private boolean isRowUri(final Uri uri) {
        // In Java, NO_MATCH (-1) % 2 is -1, so an unknown uri is never a row uri.
        return uriMatcher.match(uri) % 2 == 1;
    }// isRowUri()

    /**
     * The selection of a uri: for a row uri, its id joins the given selection.
     */
    private String getSelection(final Uri uri, final String selection) {
        if (!isRowUri(uri))
            return selection;
        final String byId = BaseTable._ID + "=?";
        // The caller's selection is put in parentheses so an OR inside it cannot match rows beyond
        // this id. Example: "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ')';
    }// getSelection()

    /**
     * The selection arguments of a uri: for a row uri, its id comes first.
     */
    private String[] getSelectionArgs(final Uri uri, final String[] selectionArgs) {
        if (!isRowUri(uri))
            return selectionArgs;
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] result = new String[count + 1];
        // The id goes first to match the first "?", which getSelection puts first.
        result[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0)
            System.arraycopy(selectionArgs, 0, result, 1, count);
        return result;
    }// getSelectionArgs()

    /**
     * Notifies the observers of a uri; inside a batch, once the batch is done.
     */
    private void notifyChange(final Uri uri) {
        final Set<Uri> pending = batchNotifications.get();
        // Inside a batch, notifications for the same uri collapse into one.
        if (pending != null)
            pending.add(uri);
        else
            getContext().getContentResolver().notifyChange(uri, null);
    }// notifyChange()

    @Override
    public String getType(final Uri uri) {
        final TableInfo table = getTable(uri);
        // Example: a row of table "notes" under "a.b" is vnd.android.cursor.item/vnd.a.b.notes.
        return (isRowUri(uri) ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/vnd." + getAuthority() + '.' + table.name;
    }// getType()

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final TableInfo table = getTable(uri);
        // A caller's sort order replaces the default entirely.
        final String orderBy = TextUtils.isEmpty(sortOrder) ? table.defaultSortOrder : sortOrder;
        // Without the limit parameter the limit is null and every matching row is returned.
        final Cursor result = databaseHelper.getReadableDatabase().query(table.name, projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, orderBy,
                uri.getQueryParameter(QUERY_PARAM_LIMIT));
        // Observers of the queried uri hear about later changes to it.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }// query()

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final TableInfo table = getTable(uri);
        if (isRowUri(uri))
            throw new IllegalArgumentException("Cannot insert into a row: " + uri);

        // A copy is made so the caller's values stay untouched; for timestamped tables, the times
        // set here override any the caller gave.
        final ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (table.timestamped) {
            final long now = System.currentTimeMillis();
            row.put(TimestampedTable._DATE_CREATED, now);
            row.put(TimestampedTable._DATE_MODIFIED, now);
        }

        // A refused row (a unique key, a constraint) gives -1.
        final long id = databaseHelper.getWritableDatabase().insert(table.name, null, row);
        // Null tells the caller that the row was refused; nothing is notified.
        if (id == -1)
            return null;

        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }// insert()

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final TableInfo table = getTable(uri);
        final ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // Read-only columns are silently dropped from updates; inserts may still set them.
        for (String column : table.readOnlyColumns)
            row.remove(column);
        if (table.timestamped)
            row.put(TimestampedTable._DATE_MODIFIED, System.currentTimeMillis());

        final int result = databaseHelper.getWritableDatabase().update(table.name, row,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Nothing is notified when no row changed.
        if (result > 0)
            notifyChange(uri);
        return result;
    }// update()

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final TableInfo table = getTable(uri);
        final int result = databaseHelper.getWritableDatabase().delete(table.name,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (result > 0)
            notifyChange(uri);
        return result;
    }// delete()

    /**
     * Applies the operations in one transaction: if one fails, none is kept. The observers are notified after the
     * transaction ends well.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final Set<Uri> notifications = new LinkedHashSet<Uri>();
        final ContentProviderResult[] result;
        // Set before the operations run, so the insert, update and delete calls that
        // super.applyBatch makes collect their uris here instead of notifying.
        batchNotifications.set(notifications);
        db.beginTransaction();
        try {
            // If an operation throws, the transaction is not marked successful and endTransaction
            // rolls it back.
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Cleared in finally so a failed batch leaves no set behind; its collected uris are
            // dropped unsent.
            batchNotifications.remove();
        }

        // The thread-local is gone by now, so each uri is sent directly, once.
        for (Uri uri : notifications)
            notifyChange(uri);
        return result;
    }// applyBatch()

}
