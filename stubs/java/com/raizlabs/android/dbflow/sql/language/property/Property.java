// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Operator;

/**
 * A typed column, the source of the conditions on it.
 */
public class Property<T> implements IProperty<T> {

    private final String columnName;

    public Property(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    public Operator<T> eq(T value) {
        return new Operator<>(columnName, "=", value);
    }

    public Operator<T> notEq(T value) {
        return new Operator<>(columnName, "!=", value);
    }

    public Operator<T> greaterThan(T value) {
        return new Operator<>(columnName, ">", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return new Operator<>(columnName, ">=", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return new Operator<>(columnName, "<=", value);
    }

    public Operator.Between<T> between(T value) {
        return new Operator.Between<>(columnName, value);
    }
}
