package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Columns of Form used in queries.
 */
public final class Form_Table {

    public static final Property<String> formId = new Property<>("formId");
}
