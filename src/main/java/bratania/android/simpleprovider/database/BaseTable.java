package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Tables that extend this get an "_id" column, which the cleaner service uses to build per-row
 * delete uris.
 */
public interface BaseTable extends TableMarker {

    /**
     * Primary key column. This column implicitly has:
     * <ul>
     * <li>Auto-increment.</li>
     * <li>Read-only</li>
     * </ul>
     */
    @Column(type = Column.Type.INTEGER, autoIncrement = true, unique = true, readOnly = true)
    String _ID = "_id";
}
