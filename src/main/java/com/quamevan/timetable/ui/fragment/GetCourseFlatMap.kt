package com.quamevan.timetable.ui.fragment

import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.NetworkException
import com.quamevan.timetable.net.bean.Result

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Turns the server's answer to an import into its courses: a failed answer becomes an error with
 * the server's message, otherwise the form row is saved, its id handed to onForm, and its courses
 * emitted one by one.
 */
class GetCourseFlatMap(private val onForm: (String) -> Unit) : Function<Result<Form>, ObservableSource<Course>> {

    override fun apply(result: Result<Form>): ObservableSource<Course> {
        if (result.status != 1) throw NetworkException(result.msg)
        val form = result.data
        form.save()
        onForm(form.formId)
        return Observable.fromIterable(form.courses)
    }
}
