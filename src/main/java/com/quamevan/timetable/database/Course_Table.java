/*
 * Form.getCourses and Form.delete find a form's courses with formId.eq(...).
 */
package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Columns of Course used in queries.
 */
public final class Course_Table {

    public static final Property<String> courseId = new Property<>("courseId");

    public static final Property<String> formId = new Property<>("formId");
}
