package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ColumnIgnore;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;
import java.util.UUID;

/**
 * One timetable. Its courses are the Course rows with the same formId. save() stores this row
 * only; callers save the courses themselves.
 */
@Table(database = AppDatabase.class)
public class Form extends BaseModel {

    // A new form gets a unique id; the first form on a device is given "1" by its caller, and
    // forms from Gson keep the id they carry.
    @PrimaryKey
    @Column
    public String formId = UUID.randomUUID().toString();

    @Column
    public String name;

    // Sections per day, 1 to 16.
    @Column
    public int section;

    // Epoch milliseconds as text, set on backups only.
    @ColumnIgnore
    public String backupTime;

    // Filled by Gson for backups, shares and imports, otherwise loaded by getCourses(). Not public,
    // so Kotlin's form.courses goes through the getter.
    private List<Course> courses;

    /**
     * The courses this object carries, or else those stored under formId. Each loaded course also
     * loads its lessons, so that Gson writes a stored form out in full.
     */
    public List<Course> getCourses() {
        if (courses == null) {
            courses = new Select().from(Course.class).where(Course_Table.formId.eq(formId)).queryList();
            for (Course course : courses)
                course.getLessons();
        }
        return courses;
    }

    /**
     * Also deletes the form's courses with their lessons and course items.
     */
    @Override
    public boolean delete() {
        for (Course course : new Select().from(Course.class).where(Course_Table.formId.eq(formId)).queryList())
            course.delete();
        Delete.table(CourseItem.class, CourseItem_Table.formId.eq(formId));
        return super.delete();
    }
}
