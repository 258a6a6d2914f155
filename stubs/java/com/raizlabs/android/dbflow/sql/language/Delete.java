// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.ArrayList;
import java.util.List;

public class Delete {

    /** Deletes the rows matching all conditions (every row when there are none). */
    public static <T> void table(Class<T> table, SQLOperator... conditions) {
        OperatorGroup group = OperatorGroup.clause();
        for (SQLOperator condition : conditions)
            group.and(condition);
        List<String> args = new ArrayList<>();
        String selection = Where.selection(group, args);
        FlowManager.getDatabase(table).delete(ModelTable.of(table).name, selection, args.toArray(new String[0]));
    }
}
