package com.quamevan.timetable.database;

import com.quamevan.timetable.utility.Utils;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * One subject of a form. Its time slots are the Lesson rows with the same courseId, and the grid
 * draws its CourseItem rows (one per lesson and week).
 */
@Table(database = AppDatabase.class)
public class Course extends BaseModel {

    @PrimaryKey
    @Column
    public String courseId = UUID.randomUUID().toString();

    @Column
    public String formId;

    @Column
    public String subject;

    @Column
    public String teacher = "";

    // Index into color0..color9; color10 is kept for the next-week preview.
    @Column
    public int color = new Random().nextInt(10);

    // Filled by Gson for backups, shares and imports, otherwise loaded by getLessons(). Not public,
    // so Kotlin's course.lessons goes through the getter.
    private List<Lesson> lessons;

    /**
     * The lessons this object carries, or else those stored under courseId. The list is mutable.
     */
    public List<Lesson> getLessons() {
        if (lessons == null)
            lessons = new Select().from(Lesson.class).where(Lesson_Table.courseId.eq(courseId)).queryList();
        return lessons;
    }

    /**
     * Saves the row. A course that carries lessons (from Gson: restore, share or school import)
     * also saves them and rebuilds its CourseItems from them, one per lesson and chosen week, as
     * AddCourseActivity does. A new course from AddCourseActivity carries none, so only its row is
     * saved there.
     */
    @Override
    public boolean save() {
        boolean saved = super.save();
        if (lessons == null)
            return saved;
        Delete.table(CourseItem.class, CourseItem_Table.courseId.eq(courseId));
        for (Lesson lesson : lessons) {
            lesson.courseId = courseId;
            lesson.save();
            String[] splited = lesson.time.split(" ");
            int day = Utils.weekToInt(splited[0]);
            int sectionBegin = Integer.parseInt(splited[1].split("-")[0]);
            int sectionEnd = Integer.parseInt(splited[1].split("-")[1]);
            for (int k = 1; k <= 24 && k <= lesson.week.length(); k++) {
                if (lesson.week.charAt(k - 1) == '1') {
                    CourseItem courseItem = new CourseItem();
                    courseItem.formId = formId;
                    courseItem.subject = subject;
                    courseItem.teacher = teacher;
                    courseItem.address = lesson.address;
                    courseItem.week = k;
                    courseItem.day = day;
                    courseItem.sectionBegin = sectionBegin;
                    courseItem.sectionEnd = sectionEnd;
                    courseItem.length = sectionEnd - sectionBegin + 1;
                    courseItem.color = color;
                    courseItem.courseId = courseId;
                    courseItem.lessonId = lesson.lessonId;
                    courseItem.save();
                }
            }
        }
        return saved;
    }

    /**
     * Also deletes the course's lessons and course items.
     */
    @Override
    public boolean delete() {
        Delete.table(CourseItem.class, CourseItem_Table.courseId.eq(courseId));
        Delete.table(Lesson.class, Lesson_Table.courseId.eq(courseId));
        return super.delete();
    }
}
