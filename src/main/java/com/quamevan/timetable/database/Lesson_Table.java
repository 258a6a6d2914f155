package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Columns of Lesson used in queries.
 */
public final class Lesson_Table {

    public static final Property<String> courseId = new Property<>("courseId");
}
