package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the table definition can be read by reflection from the annotated interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The table name.
     * 
     * @return Table name.
     */
    String name();

    /**
     * Database schema.
     * 
     * @return The database schema.
     */
    String schema() default "";

    /**
     * Default sort order of the table's queries, used when a query gives none.
     * 
     * @return The default sort order, as an SQL {@code ORDER BY} clause without those words.
     */
    String defaultSortOrder() default "";

    /**
     * Table's primary key, if different from {@link bratania.android.simpleprovider.database.BaseTable#_ID _ID}.
     * 
     * @return The primary key.
     */
    String primaryKey() default "";

    /**
     * Auto-increment column.
     * 
     * @return Auto-increment column.
     */
    boolean autoIncrement() default false;

    /**
     * Parent of the table.
     * 
     * @return Name of the table's parent.
     */
    String parent() default "";

    /**
     * The engine type. The default value is {@code simple}.
     * 
     * @return The engine type.
     */
    String engine() default "simple";

    /**
     * Unique key groups.
     * 
     * @return The unique keys.
     */
    String uniqueKey() default "";

    /**
     * Name for the index.
     * 
     * @return Name of the index.
     */
    String indexName() default "";

    /**
     * Filter for the table.
     * 
     * @return The filter.
     */
    String filter() default "";

    /**
     * Whether the table is read only.
     * 
     * @return {@code true} to make the table read only.
     */
    boolean readOnly() default false;
}
