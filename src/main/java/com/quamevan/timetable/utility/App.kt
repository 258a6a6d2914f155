/*
 * Application entry point that sets up shared helpers and the DBFlow database at startup and keeps
 * process-wide mutable flags and settings in its companion object. These values last only as long
 * as the process.
 */
package com.quamevan.timetable.utility

import android.app.Application

import com.raizlabs.android.dbflow.config.FlowManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ContextHelper.setContext(applicationContext)
        FlowManager.init(this)
        // Replaces the companion's initial formId with the value read from Config once startup is
        // done.
        formId = Config(this).get("formId", "1")
    }

    companion object {
        var changeCourse = true
        var changeBg = true
        var toolbarHeight = 0
        var changeList = false
        var changeUnit = false
        var currentWeekList: List<Int>? = null
        var changeWheel = false

        const val ACTION_LAUNCH = "com.quamevan.timetable.LAUNCH"
        const val ACTION_UPDATE = "com.quamevan.timetable.UPDATE"
        var formId = "1"
    }
}
