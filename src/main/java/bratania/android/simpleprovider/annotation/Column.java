package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code String} constant of a {@link Table} contract as a column: the constant's value is the column's
 * name. Kept at runtime so the provider can read the column definition by reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * Column types, as SQLite declares them.
     */
    enum Type {
        /** Integer values (also booleans and dates in milliseconds). */
        INTEGER,
        /** Text values. */
        TEXT,
        /** Values kept as they are given, bytes included. */
        BLOB
    }// Type

    /**
     * The column type.
     * 
     * @return The type.
     */
    Type type();

    /**
     * Whether the column is the auto-increment primary key of the table.
     * 
     * @return {@code true} for the auto-increment primary key.
     */
    boolean autoIncrement() default false;

    /**
     * Whether the values of the column are unique in the table.
     * 
     * @return {@code true} if each value may occur once only.
     */
    boolean unique() default false;

    /**
     * Whether the column refuses {@code NULL}.
     * 
     * @return {@code true} if a row must have a value in this column.
     */
    boolean notNull() default false;

    /**
     * Whether the column refuses negative values.
     * 
     * @return {@code true} if the values must be zero or greater.
     */
    boolean nonNegative() default false;

    /**
     * The default value of an {@link Type#INTEGER INTEGER} column: one value, or none.
     * 
     * @return The default value, or an empty array for none.
     */
    long[] defaultValue() default {};

    /**
     * Whether the column is read only: updates leave it as it is.
     * 
     * @return {@code true} to make the column read only.
     */
    boolean readOnly() default false;
}
