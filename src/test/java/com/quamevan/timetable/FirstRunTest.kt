/*
 * Drives the first-run flow in Robolectric: StartActivity hands over to NewFormActivity, where the
 * test types a timetable name, picks a section count on the wheel dialog and confirms with the
 * toolbar item, landing on MainActivity. The first test checks the saved Form row and that a later
 * launch of StartActivity goes straight to MainActivity. The second test saves a course for today
 * and checks that the week grid draws it. Both tests depend on the database rows and settings that
 * the first run writes.
 */
package com.quamevan.timetable

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.StartActivity
import com.raizlabs.android.dbflow.sql.language.Select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    /** Goes through the first-run screen as a new user and returns the main screen it opens. */
    private fun firstRun(name: String, sections: Int): MainActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val form = TestSupport.next<NewFormActivity>(start)
        form.findViewById<EditText>(R.id.formNameView).setText(name)
        form.findViewById<View>(R.id.sectionBtn).performClick()
        val wheel = ShadowDialog.getLatestDialog()
        // The wheel is zero-based, so 10 sections selects item 9; the test then reads 10 back from
        // the Form with id "1".
        wheel.findViewById<WheelView>(R.id.wheelView).currentItem = sections - 1
        wheel.findViewById<View>(R.id.submitBtn).performClick()
        // The toolbar's add-course item submits the form, and TestSupport.next follows the
        // activity it starts.
        shadowOf(form).clickMenuItem(R.id.btn_toolbar_addCourse)
        return TestSupport.next(form)
    }

    @Test
    fun firstRunReachesTheMainScreenAndLaterStartsGoStraightThere() {
        val main = firstRun("测试课表", 10)
        assertEquals("测试课表", main.findViewById<TextView>(R.id.formNameTv).text.toString())
        assertEquals("第 1 周", main.findViewById<TextView>(R.id.weekTv).text.toString())
        assertEquals(10, Select().from(Form::class.java).where(Form_Table.formId.eq("1")).querySingle()!!.section)

        // With a timetable already saved, a fresh StartActivity must start MainActivity rather
        // than NewFormActivity.
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun courseSavedForTodayShowsInTheWeekGrid() {
        // The first main screen is finished so that a new MainActivity builds its grid after the
        // course and the weekend setting exist.
        firstRun("测试课表", 10).finish()
        // Weekends are enabled so today has a column even when it falls on Saturday or Sunday.
        com.quamevan.timetable.utility.Config(org.robolectric.RuntimeEnvironment.getApplication()).set("enableWeekend", true)
        TestSupport.course("1", "高等数学", TestSupport.today("3-4"), "A101")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // A cell's text is the course name, a newline, then @ and the room.
        assertTrue(TestSupport.texts(main.window.decorView).contains("高等数学\n@A101"))
    }
}
