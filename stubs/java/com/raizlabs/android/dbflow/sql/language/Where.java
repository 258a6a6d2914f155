// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final Class<T> table;
    private final String[] projection;
    private final OperatorGroup conditions = OperatorGroup.clause();
    private String orderBy;

    Where(Class<T> table, String[] projection) {
        this.table = table;
        this.projection = projection;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(OrderBy orderBy) {
        this.orderBy = this.orderBy == null ? orderBy.term : this.orderBy + ", " + orderBy.term;
        return this;
    }

    public List<T> queryList() {
        return query(null);
    }

    /** The first matching row, or null. */
    public T querySingle() {
        List<T> list = query("1");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> query(String limit) {
        List<String> args = new ArrayList<>();
        String selection = selection(conditions, args);
        return ModelTable.of(table).query(projection, selection, args.toArray(new String[0]), orderBy, limit);
    }

    /** The group's SQL, or null when it is empty (no WHERE clause). */
    static String selection(OperatorGroup group, List<String> args) {
        if (group.isEmpty())
            return null;
        StringBuilder query = new StringBuilder();
        group.appendConditionToQuery(query, args);
        return query.toString();
    }
}
