/*
 * Each Property names a CourseItem column by its text for DBFlow conditions, such as the eq()
 * calls with which Course.save, Course.delete and Form.delete clear a course's or form's cells.
 */
package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Columns of CourseItem used in queries.
 */
public final class CourseItem_Table {

    public static final Property<String> formId = new Property<>("formId");

    public static final Property<String> courseId = new Property<>("courseId");

    public static final Property<String> lessonId = new Property<>("lessonId");

    public static final Property<Integer> week = new Property<>("week");

    public static final Property<Integer> day = new Property<>("day");

    public static final Property<Integer> sectionBegin = new Property<>("sectionBegin");

    public static final Property<Integer> sectionEnd = new Property<>("sectionEnd");
}
