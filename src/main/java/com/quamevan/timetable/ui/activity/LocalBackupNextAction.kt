package com.quamevan.timetable.ui.activity

import android.os.Environment

import com.google.gson.Gson
import com.quamevan.timetable.database.Form

import io.reactivex.functions.Consumer

import java.io.File

/**
 * Writes one form, with its courses and their lessons, as a single line of JSON to
 * TimeTable/form/<formId>.json on external storage, where RecoveryActivity reads local backups
 * from. A later backup of the same form replaces the file.
 */
object LocalBackupNextAction : Consumer<Form> {

    override fun accept(form: Form) {
        // Reading the list loads the courses, with their lessons, from the database, so that Gson
        // writes them too.
        form.courses
        form.backupTime = System.currentTimeMillis().toString()
        val dir = File(Environment.getExternalStorageDirectory().toString() + File.separator + "TimeTable" + File.separator + "form")
        dir.mkdirs()
        File(dir, form.formId + ".json").writeText(Gson().toJson(form) + "\n")
    }
}
