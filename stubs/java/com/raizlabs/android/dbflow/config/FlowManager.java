// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the application context and opens one SQLite file per {@link Database} class. A model's
 * table is created (CREATE TABLE IF NOT EXISTS) the first time that model is used.
 */
public class FlowManager {

    private static Context context;
    private static final Map<Class<?>, SQLiteOpenHelper> helpers = new HashMap<>();
    private static final Set<Class<?>> createdTables = new HashSet<>();

    public static void init(Context context) {
        FlowManager.context = context.getApplicationContext();
        // A new application (each test under Robolectric) opens its own database files.
        for (SQLiteOpenHelper helper : helpers.values())
            helper.close();
        helpers.clear();
        createdTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase(Class<?> model) {
        if (context == null)
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        ModelTable table = ModelTable.of(model);
        SQLiteOpenHelper helper = helpers.get(table.database);
        if (helper == null) {
            Database database = table.database.getAnnotation(Database.class);
            helper = new SQLiteOpenHelper(context, database.name() + ".db", null, database.version()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            helpers.put(table.database, helper);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(model))
            db.execSQL(table.createSql);
        return db;
    }
}
