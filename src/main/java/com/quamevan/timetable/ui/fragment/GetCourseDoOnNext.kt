package com.quamevan.timetable.ui.fragment

import com.quamevan.timetable.database.Course

import io.reactivex.functions.Consumer

/**
 * Saves each imported course; saving also stores its lessons and timetable cells.
 */
object GetCourseDoOnNext : Consumer<Course> {

    override fun accept(course: Course) {
        course.save()
    }
}
