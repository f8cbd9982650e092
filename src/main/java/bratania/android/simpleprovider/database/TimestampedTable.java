package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Tables that extend this get the columns {@link #_DATE_CREATED} and {@link #_DATE_MODIFIED}, which the provider
 * stamps with {@link System#currentTimeMillis()}: both on insert, the latter again on each update.
 */
public interface TimestampedTable extends BaseTable {

    /**
     * When the row was inserted, in milliseconds. Read only.
     */
    @Column(type = Column.Type.INTEGER, readOnly = true)
    String _DATE_CREATED = "_date_created";

    /**
     * When the row was last inserted or updated, in milliseconds.
     */
    @Column(type = Column.Type.INTEGER)
    String _DATE_MODIFIED = "_date_modified";
}
