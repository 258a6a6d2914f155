// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class From<T> {

    private final Class<T> table;
    private final String[] projection;

    From(Class<T> table, String[] projection) {
        this.table = table;
        this.projection = projection;
    }

    /** The conditions are joined with AND. */
    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(table, projection);
        for (SQLOperator condition : conditions)
            where.and(condition);
        return where;
    }

    public List<T> queryList() {
        return where().queryList();
    }
}
