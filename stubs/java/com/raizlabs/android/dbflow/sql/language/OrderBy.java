// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

/**
 * An ORDER BY term given as SQL text, e.g. a column name.
 */
public class OrderBy {

    final String term;

    private OrderBy(String term) {
        this.term = term;
    }

    public static OrderBy fromString(String term) {
        return new OrderBy(term);
    }
}
