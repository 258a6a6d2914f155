// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language.property;

/**
 * A column that can be selected.
 */
public interface IProperty<T> {
    String getColumnName();
}
