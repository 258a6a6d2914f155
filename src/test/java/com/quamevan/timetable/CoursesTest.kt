/*
 * Robolectric tests of a new user's course handling, starting from the first-run screen before
 * each test. Helpers fill the add and edit screens through their time and week dialogs, wait for
 * the background save to finish, and pass its result back to the calling screen. page and column
 * then read the drawn grid for any week. The tests check that cells appear only in the right weeks
 * and days, and that clashes are refused. They also check that edits and deletes replace the old
 * cells, lessons and calendar events rather than adding to them.
 */
package com.quamevan.timetable

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.database.Lesson_Table
import com.quamevan.timetable.ui.activity.AddCourseActivity
import com.quamevan.timetable.ui.activity.EditCourseActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.MyCoursesActivity
import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.StartActivity
import com.quamevan.timetable.ui.adapter.FragAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils
import com.raizlabs.android.dbflow.sql.language.Select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Courses as a new user handles them: add, see, edit, delete, and the list of a timetable's courses. */
@RunWith(RobolectricTestRunner::class)
class CoursesTest {

    /**
     * One time row: the day name as the time dialog lists it, the first and last section, and the
     * room. oddWeeks also picks odd weeks in the week dialog.
     */
    private class Slot(val day: String, val begin: Int, val end: Int, val room: String = "", val oddWeeks: Boolean = false)

    /**
     * Kept as the controller, not just the activity, so back() can pause and resume the main
     * screen.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val main get() = ctl.get()

    /** A new user: the first-run screen with its defaults (12 sections, week 1), then the main screen. */
    @Before
    fun firstRun() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val form = TestSupport.next<NewFormActivity>(start)
        /**
         * Saving the new-form screen with its defaults starts MainActivity. That started intent is
         * reused to build the main screen, as after a real first run.
         */
        shadowOf(form).clickMenuItem(R.id.btn_toolbar_addCourse)
        ctl = Robolectric.buildActivity(MainActivity::class.java, shadowOf(form).nextStartedActivity).setup()
        TestSupport.idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Waits for [screen]'s background save to finish it, then hands its result to [to] and resumes that. */
    private fun back(screen: Activity, to: Activity = main) {
        // The save runs in the background, so this polls up to 200 times, 20 ms apart (about 4 s),
        // idling each time.
        for (i in 0 until 200) if (!screen.isFinishing) { Thread.sleep(20); TestSupport.idle() }
        assertTrue(screen.isFinishing)
        // Hands the finished screen's result code to the caller, with the screen's own intent
        // standing in as the request.
        shadowOf(to).receiveResult(screen.intent, shadowOf(screen).resultCode, null)
        // The main screen is then cycled through pause and resume, as when a user returns to it.
        if (to === main) ctl.pause().resume()
        TestSupport.idle()
    }

    /** The main screen's page of [week], drawn. */
    private fun page(week: Int): View {
        // Weeks count from 1 and pages from 0. Selecting the page and idling makes its fragment
        // create a view, and the !! fails if it never does.
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = week - 1
        TestSupport.idle()
        return (pager.adapter as FragAdapter).getItem(week - 1).view!!
    }

    /** One text per drawn row of column [day] (1 = Monday) in [week]; row 0 is the date, row n section n until a course spans rows. */
    private fun column(week: Int, day: Int): List<String> {
        // The container child at index day is that day's column, with 1 = Monday, so index 0 is
        // not a day column.
        val col = page(week).findViewById<LinearLayout>(R.id.container).getChildAt(day) as LinearLayout
        return (0 until col.childCount).map { (col.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Draws each of the 24 weeks and keeps those whose page has a text starting with text, so a
     * bare subject also matches a cell that shows a room.
     */
    private fun weeksShowing(text: String) = (1..24).filter { TestSupport.texts(page(it)).any { t -> t.startsWith(text) } }

    /**
     * Only laid-out rows are found; the !! fails for a row that is not attached.
     */
    private fun row(screen: Activity, i: Int): View =
        screen.findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.findViewByPosition(i)!!

    /** Sets time row [i] of the add or edit screen through its time and week dialogs and its room field. */
    private fun setSlot(screen: Activity, i: Int, s: Slot) {
        row(screen, i).findViewById<View>(R.id.timeTv).performClick()
        val time = ShadowDialog.getLatestDialog()
        // Subtracting 1 turns a one-based day and section number into a wheel position; Monday 1-2
        // sets items 0, 0 and 1.
        time.findViewById<WheelView>(R.id.weekView).currentItem = Utils.weekToInt(s.day) - 1
        time.findViewById<WheelView>(R.id.beginView).currentItem = s.begin - 1
        time.findViewById<WheelView>(R.id.endView).currentItem = s.end - 1
        time.findViewById<View>(R.id.submitBtn).performClick()
        if (s.oddWeeks) {
            row(screen, i).findViewById<View>(R.id.weekTv).performClick()
            val weeks = ShadowDialog.getLatestDialog()
            // Picks odd weeks, which the tests expect to be weeks 1, 3 and so on up to 23.
            weeks.findViewById<View>(R.id.oddBtn).performClick()
            weeks.findViewById<View>(R.id.submitBtn).performClick()
        }
        // The room is typed last, after both dialogs have closed.
        row(screen, i).findViewById<EditText>(R.id.addressView).setText(s.room)
    }

    private fun openAdd(subject: String, vararg slots: Slot): AddCourseActivity {
        shadowOf(main).clickMenuItem(R.id.menu_add)
        val add = TestSupport.next<AddCourseActivity>(main)
        add.findViewById<EditText>(R.id.subjectView).setText(subject)
        slots.forEachIndexed { i, s ->
            if (i > 0) add.findViewById<View>(R.id.addTimeBtn).performClick()
            TestSupport.idle()
            setSlot(add, i, s)
        }
        return add
    }

    private fun addCourse(subject: String, teacher: String, vararg slots: Slot): AddCourseActivity {
        val add = openAdd(subject, *slots)
        add.findViewById<EditText>(R.id.teacherView).setText(teacher)
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        back(add)
        return add
    }

    /**
     * Returns the courseId of the first cell with that subject; every cell of a course shares this
     * id.
     */
    private fun courseId(subject: String) = Select().from(CourseItem::class.java).queryList().first { it.subject == subject }.courseId

    /**
     * The delete menu item opens a confirmation, and its button is found by its text.
     */
    private fun delete(edit: EditCourseActivity) {
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_delete)
        TestSupport.idle()
        TestSupport.find(edit.window.decorView, "确定")!!.performClick()
    }

    /**
     * One course with two lessons fills 17 weeks each, so it must store 2 × 17 = 34 CourseItems,
     * with no cell stored twice. The odd-week course appears only in weeks 1, 3 and so on up to
     * 23.
     */
    @Test
    fun addedCoursesShowInTheirCellsInTheirWeeks() {
        val add = addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"), Slot("周三", 3, 4, "B202"))
        // Result code 1 is what the add screen sets after a successful save.
        assertEquals(1, shadowOf(add).resultCode)
        assertEquals("添加成功", toast())
        addCourse("大学英语", "王老师", Slot("周二", 5, 6, "C303", oddWeeks = true))

        assertEquals("高等数学\n@A101", column(1, 1)[1])
        assertEquals("高等数学\n@B202", column(1, 3)[3])
        assertEquals("大学英语\n@C303", column(3, 2)[5])
        assertEquals((1..17).toList(), weeksShowing("高等数学\n@A101"))
        assertEquals((1..17).toList(), weeksShowing("高等数学\n@B202"))
        assertEquals((1..23 step 2).toList(), weeksShowing("大学英语\n@C303"))
        // one cell per lesson and week, none twice
        assertEquals(17 * 2, Select().from(CourseItem::class.java).where(CourseItem_Table.courseId.eq(courseId("高等数学"))).queryList().size)
    }

    @Test
    fun addRefusesAnEmptySubject() {
        // With an empty subject the save is refused, the screen stays open and no Lesson is
        // written.
        val add = openAdd("", Slot("周一", 1, 2))
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertEquals("课程名称还未输入", toast())
        assertFalse(add.isFinishing)
        assertTrue(Select().from(Lesson::class.java).queryList().isEmpty())
    }

    @Test
    fun addRefusesAClashWithAnotherCourseOrBetweenItsOwnRows() {
        addCourse("高等数学", "", Slot("周一", 1, 2))
        // Monday 2-3 shares section 2 with the saved Monday 1-2.
        val add = openAdd("线性代数", Slot("周一", 2, 3))
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertEquals("存在重叠的课程,请删除后再添加", toast())
        assertFalse(add.isFinishing)

        // Moving row 0 to Tuesday clears the clash with the other course. A second row at Tuesday
        // 2-3 then clashes with row 0, which is reported when the row is set and again on save,
        // with different punctuation.
        setSlot(add, 0, Slot("周二", 1, 2))
        add.findViewById<View>(R.id.addTimeBtn).performClick()
        TestSupport.idle()
        setSlot(add, 1, Slot("周二", 2, 3))
        assertEquals("存在重叠的时间，请修改", toast())
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        assertEquals("存在重叠的时间,请修改", toast())
        assertFalse(add.isFinishing)
        // with the clashing row removed the course saves
        row(add, 1).findViewById<View>(R.id.removeBtn).performClick()
        TestSupport.idle()
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        back(add)
        // The course has no room, so its cell shows the subject alone.
        assertEquals("线性代数", column(1, 2)[1])
    }

    @Test
    fun tappingACellShowsTheCourseAndOffersEdit() {
        addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"))
        // A short click opens the detail dialog, whose edit button opens EditCourseActivity with
        // the course filled in.
        TestSupport.find(page(1), "高等数学\n@A101")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("高等数学", dialog.findViewById<TextView>(R.id.subjectTv).text.toString())
        assertEquals("A101", dialog.findViewById<TextView>(R.id.addressTv).text.toString())
        assertEquals("张老师", dialog.findViewById<TextView>(R.id.teacherTv).text.toString())
        dialog.findViewById<View>(R.id.editBtn).performClick()
        val edit = TestSupport.next<EditCourseActivity>(main)
        assertEquals("高等数学", edit.findViewById<EditText>(R.id.subjectView).text.toString())
    }

    @Test
    fun editedCourseShowsItsNewTeacherRoomAndTime() {
        addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"))
        // A long click goes straight to the edit screen.
        TestSupport.find(page(1), "高等数学\n@A101")!!.performLongClick()
        val edit = TestSupport.next<EditCourseActivity>(main)
        edit.findViewById<EditText>(R.id.teacherView).setText("李老师")
        setSlot(edit, 0, Slot("周四", 3, 4, "D404"))
        edit.findViewById<View>(R.id.addTimeBtn).performClick()
        TestSupport.idle()
        setSlot(edit, 1, Slot("周五", 7, 8, "E505"))
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_commit)
        back(edit)
        // Result code 3 is what the edit screen sets after a successful save; a delete sets 2.
        assertEquals(3, shadowOf(edit).resultCode)
        assertEquals("编辑成功", toast())

        assertEquals("高等数学\n@D404", column(1, 4)[3])
        // The new Friday 7-8 row also shows on week 2's page.
        assertEquals("高等数学\n@E505", column(2, 5)[7])
        assertEquals((1..17).toList(), weeksShowing("高等数学\n@D404"))
        assertEquals(listOf<Int>(), weeksShowing("高等数学\n@A101"))
        // There are still 34 cells, so the edit replaced the old cells rather than adding to them.
        assertEquals(17 * 2, Select().from(CourseItem::class.java).where(CourseItem_Table.courseId.eq(courseId("高等数学"))).queryList().size)
        TestSupport.find(page(1), "高等数学\n@D404")!!.performClick()
        assertEquals("李老师", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.teacherTv).text.toString())
    }

    @Test
    fun deletedCourseLeavesEveryWeek() {
        addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"), Slot("周三", 3, 4))
        addCourse("大学英语", "王老师", Slot("周二", 5, 6, "C303", oddWeeks = true))
        val id = courseId("高等数学")
        TestSupport.find(page(1), "高等数学\n@A101")!!.performLongClick()
        val edit = TestSupport.next<EditCourseActivity>(main)
        delete(edit)
        back(edit)
        assertEquals(2, shadowOf(edit).resultCode)
        assertEquals("删除成功", toast())

        assertEquals(listOf<Int>(), weeksShowing("高等数学"))
        assertEquals((1..23 step 2).toList(), weeksShowing("大学英语\n@C303"))
        // Deleting also removes the course's Lesson rows, found by the id read before the delete.
        assertTrue(Select().from(Lesson::class.java).where(Lesson_Table.courseId.eq(id)).queryList().isEmpty())
    }

    @Test
    fun courseListShowsTheTimetablesCourses() {
        addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"))
        addCourse("大学英语", "王老师", Slot("周二", 5, 6, "C303", oddWeeks = true))
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer is opened and closed without animation around the tap.
        drawer.openDrawer(GravityCompat.START, false)
        main.findViewById<View>(R.id.myCoursesBtn).performClick()
        drawer.closeDrawer(GravityCompat.START, false)
        val list = TestSupport.next<MyCoursesActivity>(main)
        val texts = TestSupport.texts(list.window.decorView)
        assertTrue(texts.containsAll(listOf("高等数学", "张老师", "周一 1-2 节", "A101", "大学英语", "王老师", "周二 5-6 节", "C303")))

        // The row index is looked up by subject in the adapter's list, since its order need not
        // match the order the courses were added.
        shadowOf(list.findViewById<ListView>(R.id.listView)).performItemClick(list.adapter.courseList.indexOfFirst { it.subject == "高等数学" })
        val edit = TestSupport.next<EditCourseActivity>(list)
        delete(edit)
        // The result goes to the course list rather than the main screen, and the list then drops
        // the deleted course.
        back(edit, list)
        val left = TestSupport.texts(list.window.decorView)
        assertFalse(left.contains("高等数学"))
        assertTrue(left.contains("大学英语"))
    }

    @Test
    fun remindersFollowAddEditAndDelete() {
        TestSupport.registerCalendar()
        // Permissions are granted and enableNotify set before the course is added, so the add
        // itself writes events.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Config(main).set("enableNotify", true)
        addCourse("高等数学", "张老师", Slot("周一", 1, 2, "A101"))
        val id = courseId("高等数学")
        fun events(): List<String> {
            // Matches only events whose description is built from this course's id.
            main.contentResolver.query(Uri.parse("content://com.android.calendar/events"), null, "description = ?", arrayOf("轻课表@$id"), null)!!.use { c ->
                return (0 until c.count).map { c.moveToPosition(it); c.getString(c.getColumnIndex("eventLocation")) }
            }
        }
        // Polls up to 200 times, 20 ms apart, until there are n events that pass check, then
        // asserts both, so a timeout fails with the actual count.
        fun await(n: Int, check: (List<String>) -> Boolean = { true }) {
            for (i in 0 until 200) if (events().size != n || !check(events())) Thread.sleep(20)
            assertEquals(n, events().size)
            assertTrue(check(events()))
        }
        // The single lesson gets one event for each of weeks 1-17, each located at teacher and
        // room.
        await(17) { it.all { l -> l == "张老师, A101" } }

        TestSupport.find(page(1), "高等数学\n@A101")!!.performLongClick()
        var edit = TestSupport.next<EditCourseActivity>(main)
        edit.findViewById<EditText>(R.id.teacherView).setText("李老师")
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_commit)
        back(edit)
        // Changing the teacher rewrites the location of all 17 events.
        await(17) { it.all { l -> l == "李老师, A101" } }

        TestSupport.find(page(1), "高等数学\n@A101")!!.performLongClick()
        edit = TestSupport.next(main)
        delete(edit)
        back(edit)
        // Deleting the course removes every one of its events.
        await(0)
    }
}
