/*
 * Mirrors the course timetable into the Android calendar provider, under a calendar owned by the
 * app's own account. The public add, remove and update calls check both calendar permissions, then
 * run provider work on a new RxJava thread without observing the outcome. Adding reads the current
 * form's course rows from the database, turns each course's week, day and sections into begin and
 * end times from stored settings, and inserts an event plus an alert reminder into a calendar that
 * is looked up, or created first if missing. The only link from an event back to its course is its
 * description text, which is what removal matches on.
 */
package com.quamevan.timetable.utility

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.support.v4.content.ContextCompat
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Holds no state between calls; every call queries the provider afresh, so the calendar id is
 * never cached.
 */
object CalendarUtil {

    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
     * 获取账户成功返回账户id，否则返回-1
     */
    private fun checkAndAddCalendarAccount(context: Context?): Int {
        // Returns the _ID of the first calendar whose account name is CALENDARS_ACCOUNT_NAME, or
        // -1.
        val oldId = checkCalendarAccount(context)
        return if (oldId >= 0) {
            oldId
        } else {
            // Returns the new row id from the insert URI, or -1 when the insert gave no URI.
            val addId = addCalendarAccount(context)
            if (addId >= 0) {
                // The new calendar is found by querying again rather than from the insert id.
                checkCalendarAccount(context)
            } else {
                -1
            }
        }
    }

    /**
     * 检查是否存在日历账户
     */
    private fun checkCalendarAccount(context: Context?): Int {
        // Only the app's own calendar counts. A null context, a null cursor or an empty result
        // all give -1.
        context?.contentResolver?.query(Uri.parse(CALENDAR_URI), null,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ?", arrayOf(CALENDARS_ACCOUNT_NAME), null)?.use { cursor ->
            return if (cursor.count > 0) {
                // If several calendars share the account name, the first row's id wins.
                cursor.moveToFirst()
                cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))
            } else {
                -1
            }
        }
        // Reached when the context, its resolver or the cursor is null.
        return -1
    }

    /**
     * 添加一个日历账户
     */
    private fun addCalendarAccount(context: Context?): Long {
        // The default zone at creation time becomes the calendar's zone for good; later zone
        // changes do not update it.
        val timeZone = TimeZone.getDefault()
        val value = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, CALENDARS_NAME)
            put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.id)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME)
            put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)
        }

        // The provider accepts inserts into the calendars table only from a sync adapter, so the
        // URI carries CALLER_IS_SYNCADAPTER together with the account name and type it is acting
        // for.
        val calendarUri = Uri.parse(CALENDAR_URI).buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build()

        val result = context?.contentResolver?.insert(calendarUri, value)
        return if (result == null) -1 else ContentUris.parseId(result)
    }

    private fun insertCalendarEvent(context: Context?, title: String,
                                    location: String?, id: String,
                                    beginTime: Long, endTime: Long, alarmMinutes: Int): Boolean {
        // Creates the app calendar on first use; a -1 here means no calendar could be found or
        // made, so nothing is inserted.
        val calId = checkAndAddCalendarAccount(context)
        if (calId < 0) {
            return false
        }
        try {
            val event = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calId)
                put(CalendarContract.Events.DTSTART, beginTime)
                put(CalendarContract.Events.DTEND, endTime)
                put(CalendarContract.Events.TITLE, title)
                // This text, the same as CALENDARS_NAME followed by "@" and the course id, is the
                // key removeCalendarEvent matches on; changing its format leaves earlier events
                // unmatched by removal.
                put(CalendarContract.Events.DESCRIPTION, "轻课表@$id")
                put(CalendarContract.Events.EVENT_LOCATION, location)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }

            // A null context or a failed insert ends with false before any reminder is written.
            val newEvent = context?.contentResolver?.insert(Uri.parse(CALENDAR_EVENT_URI), event)
                    ?: return false
            val eventId = ContentUris.parseId(newEvent)
            // An id of 0 is treated as a failed insert.
            if (eventId == 0L) {
                return false
            }

            val reminders = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, alarmMinutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            // The reminder fires alarmMinutes before DTSTART as an alert.
            val newReminder = context.contentResolver.insert(Uri.parse(CALENDAR_REMINDER_URI), reminders)
            return newReminder != null && ContentUris.parseId(newReminder) != 0L

        } catch (e: Exception) {
            // Any provider error, such as a SecurityException when permission is withdrawn, is
            // logged and reported as false.
            e.printStackTrace()
            return false
        }
    }

    /**
     * 移除日历事件，id为null时移除全部本应用添加的事件
     */
    internal fun removeCalendarEvent(context: Context?, id: String?) {
        // The query covers every event the app can read, in all calendars; filtering by
        // description happens row by row below.
        context?.contentResolver?.query(Uri.parse(CALENDAR_EVENT_URI), null, null, null, null)?.use { cursor ->
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events
                            .DESCRIPTION))
                    // With id null, any description containing the marker matches; otherwise only
                    // an exact match does, so id "A12" removes "marker@A12" but not "marker@A123".
                    if (description != null && ((description.contains("轻课表") && id == null)
                                    || description == "轻课表@$id")) {
                        val eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID))
                        val eventUri = ContentUris.withAppendedId(Uri.parse(CALENDAR_EVENT_URI), eventId.toLong())
                        val rows = context.contentResolver.delete(eventUri, null, null)
                        // Leaves the scan early, so any later matches are left in the calendar.
                        if (rows == -1) {
                            //事件删除失败
                            return
                        }
                    }
                    // Advances after every row, matched or not, so the loop ends at isAfterLast.
                    cursor.moveToNext()
                }
            }
        }
    }

    /**
     * 添加日历事件
     */
    internal fun addNotification(context: Context?, id: String?) {
        // Settings are read through Config; "setTime" holds the start date that week 1 is counted
        // from, defaulting to now.
        val config = Config(context)
        val condition = CourseItem_Table.formId.eq(App.formId)
        val where = Select().from(CourseItem::class.java).where(condition)

        // A null id rebuilds events for every course of the current form; a given id limits it to
        // that course.
        val items = if (id != null) {
            where.and(CourseItem_Table.courseId.eq(id)).queryList()
        } else {
            where.queryList()
        }

        //提前时间，默认30分钟
        val time = config.get("remindTime", 30)
        // Times come from the schedule in force, as the grid shows them.
        val times = if (config.get("isSummer", false)) "summerTime_" else "classTime_"
        // Each course row yields exactly one event, at the given week and day.
        for (i in items) {
            // With teacher "Li" and address "B201" the location is "Li, B201"; with an empty
            // teacher it is just "B201".
            val location = if (i.teacher.isEmpty()) i.address else i.teacher + ", " + i.address
            val cal = Calendar.getInstance()
            // Week 3 adds 14 days to the start date, then DAY_OF_WEEK picks the day within that
            // week.
            cal.time = Date(config.get("setTime", System.currentTimeMillis()))
            cal.add(Calendar.DATE, (i.week - 1) * 7)
            // Calendar.DAY_OF_WEEK runs Sunday=1..Saturday=7, so (day + 1) % 7 maps day 1 to
            // Monday (2) and day 5 to Friday (6); day 6 gives 0, which the lenient Calendar rolls
            // back to the Saturday of the same week, and day 7 gives Sunday (1). The week must
            // start on Monday, or a Sunday-first locale puts Sunday before the week's Monday.
            cal.firstDayOfWeek = Calendar.MONDAY
            cal.set(Calendar.DAY_OF_WEEK, (i.day + 1) % 7)
            // Each section setting holds "HH:MM~HH:MM"; the begin time takes the first half of the
            // first section's value, so "08:30~09:10" starts the event at 08:30. Values must be
            // zero-padded to this width or substring or toInt throws.
            val timeBegin = config.get(times + i.sectionBegin, "08:30~09:10")
            cal.set(Calendar.HOUR_OF_DAY, timeBegin.substring(0, 2).toInt())
            cal.set(Calendar.MINUTE, timeBegin.substring(3, 5).toInt())
            val begin = cal.timeInMillis
            // The end time takes the second half of the last section's value, so "10:20~11:00"
            // ends the event at 11:00.
            val timeEnd = config.get(times + i.sectionEnd, "08:30~09:10")
            cal.set(Calendar.HOUR_OF_DAY, timeEnd.substring(6, 8).toInt())
            cal.set(Calendar.MINUTE, timeEnd.substring(9, 11).toInt())
            val end = cal.timeInMillis
            // The boolean result is ignored; one failed course does not stop the rest.
            insertCalendarEvent(context, i.subject, location, i.courseId, begin, end, time)
        }
    }

    fun add(context: Context?, id: String?) {
        // Provider and database work runs off the main thread; the result is not observed. Like
        // remove and update, it runs only with the calendar permissions, without which the
        // provider throws.
        if (checkPermission()) {
            Observable.fromCallable { addNotification(context, id) }
                    .subscribeOn(Schedulers.newThread()).subscribe()
        }
    }

    /**
     * A null id deletes every event carrying the marker, across all courses.
     */
    fun remove(context: Context?, id: String?) {
        if (checkPermission()) {
            Observable.fromCallable { removeCalendarEvent(context, id) }
                    .subscribeOn(Schedulers.newThread()).subscribe()
        }
    }

    /**
     * Runs removal before adding on one thread, so a course's events are replaced rather than
     * duplicated.
     */
    fun update(context: Context?, id: String?) {
        if (checkPermission()) {
            Observable.fromCallable {
                removeCalendarEvent(context, id)
                addNotification(context, id)
            }.subscribeOn(Schedulers.newThread()).subscribe()
        }
    }

    /**
     * 检查是否已取得读写日历的权限
     */
    private fun checkPermission(): Boolean {
        // Checks against the context from ContextHelper, not the caller's, and needs both write
        // and read granted.
        return ContextCompat.checkSelfPermission(ContextHelper.getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ContextHelper.getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 日历uri
     */
    private const val CALENDAR_URI = "content://com.android.calendar/calendars"
    /**
     * 日历事件uri
     */
    private const val CALENDAR_EVENT_URI = "content://com.android.calendar/events"
    /**
     * 日历事件提醒uri
     */
    private const val CALENDAR_REMINDER_URI = "content://com.android.calendar/reminders"

    /**
     * 日历账户名
     */
    private const val CALENDARS_ACCOUNT_NAME = "timetable@app.example"

    /**
     * 日历账户类型
     */
    private const val CALENDARS_ACCOUNT_TYPE = "com.quamevan.timetable"
    /**
     * 日历的名字
     */
    private const val CALENDARS_NAME = "轻课表"
    /**
     * 日历账户显示的名字
     */
    private const val CALENDARS_DISPLAY_NAME = "轻课表"

}
