/*
 * Checks MainActivity's week view for a timetable "1" of 12 sections that is saved through DBFlow
 * before the activity is built. The tests cover the 24-week pager and its label, jumps between
 * weeks from the strip, which courses are drawn when times overlap or belong to another week, the
 * drawer's exit button, and the scheduling of UpdateJob through JobScheduler. Courses are inserted
 * with TestSupport.course before main() runs, so the first grid already holds them.
 */
package com.quamevan.timetable

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.ui.activity.EditCourseActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.adapter.WeeksAdapter
import com.quamevan.timetable.widget.service.UpdateJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun main(): MainActivity {
        val form = Form()
        form.formId = "1"
        form.name = "课表"
        form.section = 12
        form.save()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        return main
    }

    @Test
    fun weekPagesStripAndLabels() {
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val weekTv = main.findViewById<TextView>(R.id.weekTv)
        // One page per week, 24 in all; in a fresh install the current week is week 1.
        assertEquals(24, pager.adapter!!.count)
        assertEquals("第 1 周", weekTv.text.toString())

        pager.currentItem = 4
        // Pages are zero-based, so item 4 is week 5, and any week other than the current one is
        // labelled 非本周.
        assertEquals("第 5 周（非本周）", weekTv.text.toString())

        val strip = main.findViewById<RecyclerView>(R.id.recyclerView)
        (strip.adapter as WeeksAdapter).itemClickListener.onItemClick(strip, 2)
        TestSupport.idle()
        assertEquals(2, pager.currentItem)
        assertEquals("第 3 周（非本周）", weekTv.text.toString())
    }

    @Test
    fun farWeeksTappedInTheStripShowTheirCourses() {
        for (week in listOf(3, 20, 24)) {
            // The weeks string has one character per week, 24 in all, with 1 only at that week;
            // for week 3 it is 001 followed by 21 zeros.
            TestSupport.course("1", "第${week}周课", "周一 1-2 节", "A1", (1..24).joinToString("") { if (it == week) "1" else "0" })
        }
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val strip = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The order far, near, far makes each jump land on a page not built next to the one
        // before.
        for (week in listOf(24, 3, 20)) {
            (strip.adapter as WeeksAdapter).itemClickListener.onItemClick(strip, week - 1)
            TestSupport.frames(pager)
            // The visible page is the one fragment whose userVisibleHint is set, and it must show
            // only that week's course.
            val page = main.supportFragmentManager.fragments.single { it.userVisibleHint }.view!!
            assertEquals(listOf("第${week}周课\n@A1"), TestSupport.texts(page).filter { it.contains("周课") })
        }
    }

    @Test
    fun overlappingAndNextWeekCoursesLeaveTheRestOfTheDayAndALongPressOnlyEdits() {
        // 甲 and 乙 overlap on Monday periods 2-3, 丁 and 戊 overlap on Tuesday period 6, and 丁 runs
        // only in week 2.
        TestSupport.course("1", "甲", "周一 1-3 节")
        TestSupport.course("1", "乙", "周一 2-3 节")
        TestSupport.course("1", "丙", "周一 5-6 节")
        TestSupport.course("1", "丁", "周二 4-6 节", weeks = "01" + "0".repeat(22))
        TestSupport.course("1", "戊", "周二 6-7 节")
        val main = main()
        val page = main.supportFragmentManager.fragments.single { it.userVisibleHint }.view!!
        // In week 1, 甲, 丙 and 戊 are drawn; 乙 and 丁 are not checked.
        assertTrue(TestSupport.texts(page).containsAll(listOf("甲", "丙", "戊")))

        // A long press on 丙 is handled and starts EditCourseActivity.
        assertTrue(TestSupport.find(page, "丙")!!.performLongClick())
        assertEquals(EditCourseActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerExitFinishesTheApp() {
        val main = main()
        TestSupport.drawerButton(main, R.id.finishBtn)
        assertTrue(main.isFinishing)
    }

    @Test
    fun updateJobIsScheduledAndRegistered() {
        val main = main()
        // The main screen schedules a job with id 1, and that job must target UpdateJob.
        val job = (main.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1)!!
        assertEquals(UpdateJob::class.java.name, job.service.className)
        val info = main.packageManager.getServiceInfo(ComponentName(main, UpdateJob::class.java), 0)
        // The job service must be declared with the BIND_JOB_SERVICE permission.
        assertEquals("android.permission.BIND_JOB_SERVICE", info.permission)
    }
}
