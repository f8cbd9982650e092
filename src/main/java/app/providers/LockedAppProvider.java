/*
 * Declares the provider and table contract for locked app records. Each row holds one package and
 * class name pair, a display name, a locked flag, a count of failed unlocking attempts and the
 * last unlock time.
 */
package app.providers;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.SimpleContentProvider;

public final class LockedAppProvider extends SimpleContentProvider {

    @Override
    protected String getDatabaseName() {
        return "locked_apps.sqlite";
    }

    /**
     * UNIQUE(package_name,class_name) lets one package appear with several class names but rejects
     * a repeat of the same pair. Rows sort by display name, ignoring case.
     */
    @bratania.android.simpleprovider.annotation.Table(name = LockedAppContract.TABLE_NAME, defaultSortOrder = LockedAppContract.COLUMN_DISPLAY_NAME + " COLLATE NOCASE",
           uniqueKey = "UNIQUE(" + LockedAppContract.COLUMN_PACKAGE_NAME + "," + LockedAppContract.COLUMN_CLASS_NAME + ")")
    public static interface LockedAppContract extends bratania.android.simpleprovider.database.TimestampedTable {

        /** Table name: {@value}. */
        String TABLE_NAME = "locked_apps";

        String UUID = "772956c0-773f-4ec9-9336-2d339bc9943d";

        @Column(type = Column.Type.INTEGER, autoIncrement = true, notNull = true)
        String _ID = "_id";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_PACKAGE_NAME = "package_name";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_CLASS_NAME = "class_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * locked defaults to 0 and must be non-negative, so a row inserted without it starts at 0.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, nonNegative = true, defaultValue = 0L)
        String COLUMN_LOCKED = "locked";

        /**
         * Unlike locked, this column has no default, so every insert must supply it to satisfy the
         * not-null rule.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, nonNegative = true)
        String COLUMN_FAILED_UNLOCKING_ATTEMPTS = "failed_unlocking_attempts";

        @Column(type = Column.Type.INTEGER, nonNegative = true)
        String COLUMN_LAST_TIME_UNLOCKED = "last_time_unlocked";

    }//interface LockedAppContract

}
