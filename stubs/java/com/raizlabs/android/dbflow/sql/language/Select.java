// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * SELECT of the given columns, or of all columns when none are given.
 */
public class Select {

    private final String[] projection;

    public Select(IProperty<?>... properties) {
        if (properties.length == 0) {
            projection = null;
        } else {
            projection = new String[properties.length];
            for (int i = 0; i < properties.length; i++)
                projection[i] = properties[i].getColumnName();
        }
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(table, projection);
    }
}
