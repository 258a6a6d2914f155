package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.annotation.Database;

/**
 * The app's SQLite file (AppDatabase.db). Every model names this class in its @Table.
 */
@Database(name = AppDatabase.NAME, version = AppDatabase.VERSION)
public class AppDatabase {
    public static final String NAME = "AppDatabase";
    public static final int VERSION = 1;
}
