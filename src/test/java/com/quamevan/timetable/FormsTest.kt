/*
 * Exercises timetable (Form) management end to end in Robolectric: creating a second timetable
 * from the switch dialog, switching between timetables, listing them in MyFormsActivity, opening a
 * timetable's courses, renaming it, and deleting it along with its courses. Every test starts from
 * firstRun, which leaves form "1" named 默认 with one course today, and then adds more Form rows
 * directly through DBFlow. A switch is checked three ways: App.formId, the "formId" config key and
 * the name on the main screen. The last test checks that deleting another timetable leaves the
 * calendar reminders of the current one in place.
 */
package com.quamevan.timetable

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.MyCoursesActivity
import com.quamevan.timetable.ui.activity.MyFormsActivity
import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.StartActivity
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.CalendarUtil
import android.provider.CalendarContract
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import com.raizlabs.android.dbflow.sql.language.Select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Timetables: create, switch, list, open, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class FormsTest {

    /** First run with the default name, a course "高等数学" today in form "1"; returns the main screen. */
    private fun firstRun(): MainActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val init = TestSupport.next<NewFormActivity>(start)
        // The name field is left as it is, so the timetable is saved under its default name,
        // asserted later as 默认.
        shadowOf(init).clickMenuItem(R.id.btn_toolbar_addCourse)
        // The setting and the course are written before MainActivity is built, so the first main
        // screen already shows the course whatever weekday today is.
        Config(RuntimeEnvironment.getApplication()).set("enableWeekend", true)
        TestSupport.course("1", "高等数学", TestSupport.today("1-2"), "A101")
        return TestSupport.next(init)
    }

    /**
     * Uses rootView, so texts of a row or dialog view returns every text in that view's window,
     * not just the view's own.
     */
    private fun texts(v: View) = TestSupport.texts(v.rootView)

    /** Opens the switch dialog from the drawer, taps row [row] and then the switch button. */
    private fun switchTo(main: MainActivity, row: Int) {
        main.findViewById<View>(R.id.switchFormBtn).performClick()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // The tap selects a row, and the switch button then applies the choice.
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.container).performClick()
        dialog.findViewById<View>(R.id.switchBtn).performClick()
        // Idling lets the main screen reload the chosen timetable before callers assert on it.
        TestSupport.idle()
    }

    private fun formName(main: MainActivity) = main.findViewById<TextView>(R.id.formNameTv).text.toString()

    @Test
    fun newTimetableFromTheSwitchDialogIsSwitchedToAndBack() {
        val main = firstRun()
        assertTrue(texts(main.window.decorView).contains("高等数学\n@A101"))
        // The dialog's last row adds a timetable.
        main.findViewById<View>(R.id.switchFormBtn).performClick()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Only form "1" exists here, so the dialog's last row is position 1.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.container).performClick()
        val create = TestSupport.next<NewFormActivity>(main)
        assertEquals(NewFormActivity.NEW, create.intent.getIntExtra("type", 0))
        create.findViewById<EditText>(R.id.formNameView).setText("第二课表")
        shadowOf(create).clickMenuItem(R.id.btn_toolbar_addCourse)
        val forms = Select().from(Form::class.java).queryList()
        assertEquals(listOf("默认", "第二课表"), forms.map { it.name })
        // The new timetable gets an id of its own rather than reusing "1".
        assertNotEquals("1", forms[1].formId)

        switchTo(main, 1)
        assertEquals(forms[1].formId, App.formId)
        assertEquals(forms[1].formId, Config(main).get("formId", "1"))
        assertEquals("第二课表", formName(main))
        // The course belongs to form "1", so it must be gone from the grid after switching.
        assertFalse(texts(main.window.decorView).contains("高等数学\n@A101"))

        // Row 1 again brings back form "1", which the next assertions check.
        switchTo(main, 1)
        assertEquals("1", App.formId)
        assertEquals("默认", formName(main))
        assertTrue(texts(main.window.decorView).contains("高等数学\n@A101"))
    }

    @Test
    fun myTimetablesOpensEditsAndDeletesWithTheCourses() {
        val main = firstRun()
        val second = Form()
        second.name = "第二课表"
        second.section = 8
        second.save()
        TestSupport.course(second.formId, "线性代数")
        // Making the second timetable current matters later, when deleting it must fall back to
        // "1".
        switchTo(main, 1)
        assertEquals(second.formId, App.formId)

        // The drawer's "my timetables" opens the list once the drawer has closed.
        TestSupport.drawerButton(main, R.id.myFormsBtn)
        val forms = TestSupport.next<MyFormsActivity>(main)
        val list = forms.findViewById<RecyclerView>(R.id.recyclerView)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // The second timetable shows its name, 8 sections and its one course; because texts is
        // window-wide, this match can also come from text in other rows.
        assertTrue(texts(row(1)).containsAll(listOf("第二课表", "节数：8", "课程：1")))

        // A row opens that timetable's courses.
        row(1).findViewById<View>(R.id.mainView).performClick()
        val courses = TestSupport.next<MyCoursesActivity>(forms)
        assertTrue(texts(courses.window.decorView).contains("线性代数"))

        // Edit renames it; the list shows the new name, with no second list stacked on it.
        row(1).findViewById<View>(R.id.editBtn).performClick()
        val edit = TestSupport.next<NewFormActivity>(forms)
        // The calling activity marks NewFormActivity as started for a result, so saving finishes
        // it instead of starting another screen, as the next two asserts check.
        shadowOf(edit).setCallingActivity(forms.componentName) // started for a result
        edit.findViewById<EditText>(R.id.formNameView).setText("改名课表")
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertTrue(edit.isFinishing)
        assertEquals(null, shadowOf(edit).nextStartedActivity)
        // The result is handed to MyFormsActivity by hand, with request code 0 and no data, so
        // that the list reloads.
        shadowOf(forms).receiveResult(edit.intent, 0, null)
        TestSupport.idle()
        assertTrue(texts(row(1)).contains("改名课表"))

        // The first timetable cannot be deleted; deleting the current one goes back to "1".
        assertFalse(row(0).findViewById<View>(R.id.removeBtn).isClickable)
        assertTrue(row(1).findViewById<View>(R.id.removeBtn).isClickable)
        row(1).findViewById<View>(R.id.removeBtn).performClick()
        TestSupport.idle()
        // Confirms the deletion dialog by the text of its button.
        TestSupport.clickText(forms.window.decorView, "确定")
        assertEquals(listOf("1"), Select().from(Form::class.java).queryList().map { it.formId })
        // The Course and CourseItem rows of the deleted timetable go with it.
        assertEquals(0, Select().from(Course::class.java).where(com.quamevan.timetable.database.Course_Table.formId.eq(second.formId)).queryList().size)
        assertEquals(0, Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(second.formId)).queryList().size)
        assertEquals(1, Select().from(Lesson::class.java).queryList().size)
        // The deleted timetable was current, so both App.formId and the stored config fall back to
        // "1".
        assertEquals("1", App.formId)
        assertEquals("1", Config(forms).get("formId", ""))
        // After the list reloads, row 0 is still the protected one.
        assertFalse(row(0).findViewById<View>(R.id.removeBtn).isClickable)
    }

    @Test
    fun onlyTheFirstTimetableKeepsAGreyRemoveButtonAsTheListScrolls() {
        firstRun()
        // Eleven more timetables make the list long enough that scrolling reuses row views.
        for (i in 2..12) Form().apply { name = "课表$i" }.save()
        val forms = Robolectric.buildActivity(MyFormsActivity::class.java).setup().get()
        TestSupport.idle()
        val list = forms.findViewById<RecyclerView>(R.id.recyclerView)
        repeat(20) { list.scrollBy(0, 100) }
        TestSupport.idle()
        // Only rows bound to position 1 or later are checked: a reused view that once showed row 0
        // must have its remove button made clickable again.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }
        assertTrue(rows.isNotEmpty())
        rows.forEach { assertTrue(it.findViewById<View>(R.id.removeBtn).isClickable) }
    }

    @Test
    fun deletingAnotherTimetableKeepsTheRemindersOfTheCurrentOne() {
        val main = firstRun()
        val second = Form()
        second.name = "第二课表"
        second.save()
        // A calendar provider and the calendar permissions let CalendarUtil.addNotification insert
        // events.
        TestSupport.registerCalendar()
        shadowOf(main.application).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        // The new-thread scheduler is replaced by trampoline, so the reminder work runs on the
        // test thread before the next line.
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        CalendarUtil.addNotification(main, null)
        // Counts every row of the calendar's Events table; use closes the cursor.
        fun reminders() = main.contentResolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!.use { it.count }
        val before = reminders()
        assertTrue(before > 0)

        // Deletes the timetable at list position 1, the second one, while form "1" stays current.
        TestSupport.deleteTimetable(1)
        // Removes the scheduler hook so that later code runs on real threads again.
        RxJavaPlugins.reset()
        assertEquals(listOf("1"), Select().from(Form::class.java).queryList().map { it.formId })
        // The count is unchanged: the reminders added while form "1" was current survive deleting
        // another timetable.
        assertEquals(before, reminders())
    }
}
