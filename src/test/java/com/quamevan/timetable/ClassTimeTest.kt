/*
 * Robolectric tests for the class-time screen, which they open through Settings using helpers from
 * SettingsTest's companion. setTime sets one section through the wheel dialog. The tests check
 * that saved times reach the main grid and that overlapping times are rejected without writing
 * anything. They also check that calendar reminders add one event per lesson and active week and
 * are removed when switched off. Calendar rows are read back through the content resolver, and the
 * Rx handlers are reset after every test.
 */
package com.quamevan.timetable

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.SettingsTest.Companion.firstRun
import com.quamevan.timetable.SettingsTest.Companion.fromDrawer
import com.quamevan.timetable.SettingsTest.Companion.grid
import com.quamevan.timetable.SettingsTest.Companion.pick
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.ui.activity.ClassTimeActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.SettingActivity
import com.quamevan.timetable.utility.Config
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Class times and calendar reminders, reached through Settings as a user does. */
@RunWith(RobolectricTestRunner::class)
class ClassTimeTest {

    /**
     * Runs even when a test fails, so the trampoline handler set in the reminder test cannot leak
     * into other tests.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Goes from the main screen to Settings to the class-time button, then returns the activity
     * that Settings started.
     */
    private fun classTimes(main: MainActivity): ClassTimeActivity {
        val settings = fromDrawer<SettingActivity>(main, R.id.settingBtn).get()
        settings.findViewById<View>(R.id.classTimeBtn).performClick()
        return TestSupport.next(settings)
    }

    /** Sets section [n] to start at [hour]:[minute] for [duration] minutes in the class-time dialog. */
    private fun setTime(screen: ClassTimeActivity, n: Int, hour: Int, minute: Int, duration: Int) {
        // The button is looked up by the composed id name classTimeBtn1, classTimeBtn2 and so on,
        // so n must name a section the layout has.
        screen.findViewById<View>(screen.resources.getIdentifier("classTimeBtn$n", "id", screen.packageName)).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<WheelView>(R.id.hourView).currentItem = hour
        // The minute wheel steps by 5, and the duration wheel starts at 5 minutes. So 50 minutes
        // is item 10, and a 45-minute duration is item 45/5-1 = 8.
        dialog.findViewById<WheelView>(R.id.minuteView).currentItem = minute / 5
        dialog.findViewById<WheelView>(R.id.durationView).currentItem = duration / 5 - 1
        dialog.findViewById<View>(R.id.submitBtn).performClick()
    }

    @Test
    fun twoChangedClassTimesShowInTheGrid() {
        val ctl = firstRun()
        val screen = classTimes(ctl.get())
        setTime(screen, 1, 7, 50, 45)
        setTime(screen, 2, 8, 45, 45)
        // On this screen the toolbar item saves; a valid save finishes the activity.
        shadowOf(screen).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertTrue(screen.isFinishing)

        // Child 0 of the grid is the section column. Its first text is skipped, so indices 1 to 3
        // are sections 1 to 3, and section 3 keeps its unchanged time.
        val sections = TestSupport.texts(grid(ctl).getChildAt(0))
        assertEquals(listOf("1\n07:50", "2\n08:45", "3\n10:20"), sections.subList(1, 4))
    }

    @Test
    fun overlappingClassTimesAreNotSaved() {
        val screen = classTimes(firstRun().get())
        // Read before any change, so the test can show that the rejected save leaves section 1 as
        // it was.
        val first = Config(screen)["classTime_1", ""]
        setTime(screen, 1, 8, 0, 40)
        // Moving section 3 to 9:30 makes it clash with the unchanged section 2, and the toast
        // names that pair.
        setTime(screen, 3, 9, 30, 40)
        shadowOf(screen).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertEquals("2-3节时间重叠", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // No row is kept from a rejected save, not even one checked before the overlap.
        assertEquals(first, Config(screen)["classTime_1", ""])
    }

    /**
     * Each calendar event as (dtstart, dtend) in milliseconds.
     */
    private fun events(): List<Pair<Long, Long>> = query("events") { it.getLong(it.getColumnIndex("dtstart")) to it.getLong(it.getColumnIndex("dtend")) }

    private fun reminderMinutes(): List<Int> = query("reminders") { it.getInt(it.getColumnIndex("minutes")) }

    /**
     * Queries the whole table with no projection or filter and maps rows until moveToNext returns
     * false; use closes the cursor.
     */
    private fun <T> query(table: String, row: (android.database.Cursor) -> T): List<T> =
        RuntimeEnvironment.getApplication().contentResolver.query(Uri.parse("content://com.android.calendar/$table"), null, null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }

    @Test
    fun remindersWriteOneEventPerLessonWeekAndGoWhenTurnedOff() {
        // Trampoline runs newThread work on the calling thread, so the calendar writes finish
        // before the assertions.
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        TestSupport.registerCalendar()
        val ctl = firstRun()
        Course().apply {
            formId = "1"
            subject = "高等数学"
            // The week string has one flag per week for 24 weeks. Monday 5-6 runs in weeks 1 and
            // 2, and Sunday 3-4 only in week 1.
            lessons.add(Lesson().also { it.time = "周一 5-6 节"; it.week = "110000000000000000000000" })
            lessons.add(Lesson().also { it.time = "周日 3-4 节"; it.week = "100000000000000000000000" })
            save()
        }
        val screen = classTimes(ctl.get())
        // Summer time is turned on before reminders, so the event times follow the summer
        // schedule.
        screen.findViewById<View>(R.id.summerTimeView).performClick()

        // No permission yet: the app explains, asks, and turns reminders on once granted.
        screen.findViewById<View>(R.id.notifyView).performClick()
        // Confirming the explanation dialog is what triggers the permission request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitBtn).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_CALENDAR))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // The grant is recorded on the application and then delivered by hand; IntArray(2) answers
        // two requested permissions as granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })

        // Expected event times are built from this stored Monday value by adding days and setting
        // the clock time.
        val monday = Config(screen)["setTime", 0L]
        fun at(days: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            timeInMillis = monday; add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }.timeInMillis
        // Sunday falls in its own week, and the summer schedule in force gives the times.
        assertEquals(listOf(at(0, 14, 30) to at(0, 16, 0), at(6, 10, 20) to at(6, 11, 50), at(7, 14, 30) to at(7, 16, 0)),
            events().sortedBy { it.first })
        // Each of the three events has one reminder with the default 30-minute lead time.
        assertEquals(listOf(30, 30, 30), reminderMinutes())

        // A new lead time rewrites the reminders.
        screen.findViewById<View>(R.id.remindView).performClick()
        // pick(1) chooses a new lead time, which the next line shows is 10 minutes; the number of
        // events stays the same.
        pick(1)
        assertEquals(listOf(10, 10, 10), reminderMinutes())
        assertEquals(3, events().size)

        // A second tap turns reminders off: every event and reminder is deleted, and enableNotify
        // is stored as false.
        screen.findViewById<View>(R.id.notifyView).performClick()
        assertEquals(0, events().size)
        assertEquals(0, reminderMinutes().size)
        assertFalse(Config(screen)["enableNotify", true])
    }
}
