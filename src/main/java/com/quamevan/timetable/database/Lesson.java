package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.UUID;

/**
 * One weekly time slot of a course.
 */
@Table(database = AppDatabase.class)
public class Lesson extends BaseModel {

    @PrimaryKey
    @Column
    public String lessonId = UUID.randomUUID().toString();

    @Column
    public String courseId;

    // "<day> <begin>-<end> 节", as TimeDialog's listeners write it.
    @Column
    public String time = "周一 1-2 节";

    // 24 characters, '1' at index k-1 when week k is taught; weeks 1 to 17 by default.
    @Column
    public String week = "111111111111111110000000";

    @Column
    public String address;
}
