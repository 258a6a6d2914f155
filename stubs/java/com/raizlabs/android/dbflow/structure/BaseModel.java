// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.structure;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Row operations by primary key. Holds no instance state, so Gson sees only the model's own
 * fields.
 */
public class BaseModel {

    /** Updates the row if it exists, inserts it otherwise. */
    public boolean save() {
        if (exists())
            return update();
        ModelTable table = ModelTable.of(getClass());
        long id = db().insert(table.name, null, table.values(this));
        if (id == -1)
            return false;
        table.setGeneratedKey(this, id);
        return true;
    }

    public boolean update() {
        ModelTable table = ModelTable.of(getClass());
        String[] key = table.keyArgs(this);
        return key != null && db().update(table.name, table.values(this), table.keyWhere(), key) > 0;
    }

    public boolean delete() {
        ModelTable table = ModelTable.of(getClass());
        String[] key = table.keyArgs(this);
        return key != null && db().delete(table.name, table.keyWhere(), key) > 0;
    }

    public boolean exists() {
        ModelTable table = ModelTable.of(getClass());
        String[] key = table.keyArgs(this);
        return key != null && DatabaseUtils.queryNumEntries(db(), table.name, table.keyWhere(), key) > 0;
    }

    private SQLiteDatabase db() {
        return FlowManager.getDatabase(getClass());
    }
}
