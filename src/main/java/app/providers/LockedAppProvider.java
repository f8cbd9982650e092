package app.providers;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.c;

public final class LockedAppProvider extends c {

    @Override
    protected String a() {
        return "locked_apps.sqlite";
    }

    @bratania.android.simpleprovider.annotation.a(a = LockedAppContract.TABLE_NAME, c = LockedAppContract.COLUMN_DISPLAY_NAME + " COLLATE NOCASE",
           h = "UNIQUE(" + LockedAppContract.COLUMN_PACKAGE_NAME + "," + LockedAppContract.COLUMN_CLASS_NAME + ")")
    public static interface LockedAppContract extends bratania.android.simpleprovider.database.b {

        /** Table name: {@value}. */
        String TABLE_NAME = "locked_apps";

        String UUID = "772956c0-773f-4ec9-9336-2d339bc9943d";

        @Column(a = Column.Type.INTEGER, b = true, d = true)
        String _ID = "_id";

        @Column(a = Column.Type.TEXT, d = true)
        String COLUMN_PACKAGE_NAME = "package_name";

        @Column(a = Column.Type.TEXT, d = true)
        String COLUMN_CLASS_NAME = "class_name";

        @Column(a = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(a = Column.Type.INTEGER, d = true, e = true, f = 0L)
        String COLUMN_LOCKED = "locked";

        @Column(a = Column.Type.INTEGER, d = true, e = true)
        String COLUMN_FAILED_UNLOCKING_ATTEMPTS = "failed_unlocking_attempts";

        @Column(a = Column.Type.INTEGER, e = true)
        String COLUMN_LAST_TIME_UNLOCKED = "last_time_unlocked";

    }//interface LockedAppContract

}
