package bratania.android.simpleprovider.database;

/**
 * Marks an interface as a table.
 * 
 */
public interface TableMarker {

}
