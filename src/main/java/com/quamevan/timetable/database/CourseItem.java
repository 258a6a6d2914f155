/*
 * Course.save writes these rows: it first deletes a course's cells by courseId, then writes one
 * cell for each '1' in each lesson's week string. Course.delete removes them by courseId and
 * Form.delete by formId.
 */
package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One grid cell: a lesson in one week, with the course's details copied in.
 */
@Table(database = AppDatabase.class)
public class CourseItem extends BaseModel {

    @PrimaryKey(autoincrement = true)
    @Column
    public long id;

    @Column
    public String formId;

    @Column
    public String subject;

    @Column
    public String teacher;

    @Column
    public String address;

    /**
     * The 1-based position of a '1' in the lesson's week string, from 1 to 24.
     */
    @Column
    public int week;

    // 1 (Monday) to 7 (Sunday).
    @Column
    public int day;

    @Column
    public int sectionBegin;

    @Column
    public int sectionEnd;

    /**
     * The number of sections covered, sectionEnd - sectionBegin + 1: a lesson at "1-2" gives 2.
     */
    @Column
    public int length;

    /**
     * The course's color index, copied in along with the other course details.
     */
    @Column
    public int color;

    @Column
    public String courseId;

    @Column
    public String lessonId;
}
