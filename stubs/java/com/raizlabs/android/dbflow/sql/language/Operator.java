// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * "column <operation> ?". A null value compares with IS NULL / IS NOT NULL for eq / notEq.
 */
public class Operator<T> implements SQLOperator {

    private final String column;
    private final String operation;
    private final T value;

    public Operator(String column, String operation, T value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> args) {
        query.append(column);
        if (value == null && operation.equals("="))
            query.append(" IS NULL");
        else if (value == null && operation.equals("!="))
            query.append(" IS NOT NULL");
        else {
            query.append(' ').append(operation).append(" ?");
            args.add(String.valueOf(value));
        }
    }

    /**
     * "column BETWEEN ? AND ?"; the upper bound comes from {@link #and(Object)}.
     */
    public static class Between<T> implements SQLOperator {

        private final String column;
        private final T lower;
        private T upper;

        public Between(String column, T lower) {
            this.column = column;
            this.lower = lower;
        }

        public Between<T> and(T upper) {
            this.upper = upper;
            return this;
        }

        @Override
        public void appendConditionToQuery(StringBuilder query, List<String> args) {
            query.append(column).append(" BETWEEN ? AND ?");
            args.add(String.valueOf(lower));
            args.add(String.valueOf(upper));
        }
    }
}
