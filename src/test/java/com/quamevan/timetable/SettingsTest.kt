/*
 * Walks through the screens reached from the main screen's drawer, using shared helpers in the
 * companion object. firstRun builds a 12-section timetable and keeps the MainActivity controller,
 * and fromDrawer follows the intent that a drawer button starts. pick drives the wheel dialog, and
 * grid pauses and resumes the main screen to read the visible week's grid. Each test changes a
 * setting on one screen, then checks the effect in Config, in the database or on the main screen's
 * grid. The main screen picks up changes when it resumes, which is why grid cycles it first.
 */
package com.quamevan.timetable

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.alibaba.sdk.android.feedback.impl.FeedbackFragment
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.activity.AboutActivity
import com.quamevan.timetable.ui.activity.CustomActivity
import com.quamevan.timetable.ui.activity.FeedbackActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.SettingActivity
import com.quamevan.timetable.ui.activity.StartActivity
import com.quamevan.timetable.ui.fragment.CourseFragment
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils
import com.raizlabs.android.dbflow.sql.language.Select
import com.rey.material.app.DatePickerDialog
import com.rey.material.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar

/** Settings, appearance, feedback and about, reached from the main screen's drawer as a user does. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    companion object {
        /** First run as a new user (12 sections a day); returns the main screen. */
        fun firstRun(): ActivityController<MainActivity> {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            val form = TestSupport.next<NewFormActivity>(start)
            form.findViewById<EditText>(R.id.formNameView).setText("课表")
            form.findViewById<View>(R.id.sectionBtn).performClick()
            // Index 11 on the zero-based wheel gives 12 sections a day.
            pick(11)
            shadowOf(form).clickMenuItem(R.id.btn_toolbar_addCourse)
            // The main screen is built from the intent that NewFormActivity started and is kept as
            // a controller, so tests can pause and resume it.
            val ctl = Robolectric.buildActivity(MainActivity::class.java, shadowOf(form).nextStartedActivity).setup()
            TestSupport.idle()
            return ctl
        }

        /** Taps a drawer button and follows the screen it opens once the drawer has closed. */
        fun <T : Activity> fromDrawer(main: MainActivity, button: Int): ActivityController<T> {
            TestSupport.drawerButton(main, button)
            val intent = shadowOf(main).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val ctl = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
            TestSupport.idle()
            return ctl
        }

        /** Turns the open wheel dialog to [index] and submits it. */
        fun pick(index: Int) {
            val wheel = ShadowDialog.getLatestDialog()
            wheel.findViewById<WheelView>(R.id.wheelView).currentItem = index
            wheel.findViewById<View>(R.id.submitBtn).performClick()
        }

        /** Back on the main screen: the grid of the week it shows. */
        fun grid(ctl: ActivityController<MainActivity>): LinearLayout {
            // Pausing and resuming lets the main screen take in settings changed on other screens
            // before its grid is read.
            ctl.pause().resume()
            TestSupport.idle()
            // Of the CourseFragment pages, only the visible one has userVisibleHint set.
            val page = ctl.get().supportFragmentManager.fragments.filterIsInstance<CourseFragment>().single { it.userVisibleHint }
            return page.view!!.findViewById(R.id.container)
        }
    }

    @Test
    fun currentWeekAndWeekendsShowOnTheMainScreen() {
        val ctl = firstRun()
        // Six children with weekdays only and eight with weekends below, so Saturday and Sunday
        // each add one column.
        assertEquals(6, grid(ctl).childCount)
        val settings = fromDrawer<SettingActivity>(ctl.get(), R.id.settingBtn).get()
        settings.findViewById<View>(R.id.weekBtn).performClick()
        // Wheel index 4 makes the current week week 5.
        pick(4)
        settings.findViewById<View>(R.id.enableWeekendBtn).performClick()
        assertEquals("第 5 周", settings.findViewById<TextView>(R.id.weekTv).text.toString())
        // With weekends shown, early display of next week is refused.
        settings.findViewById<View>(R.id.ignoreWeekendBtn).performClick()
        // Idles 300 ms so the delayed toast has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("周末开启状态下不能跳过", ShadowToast.getTextOfLatestToast())
        // The refusal leaves enableFuture false.
        assertFalse(Config(settings)["enableFuture", true])

        val days = grid(ctl)
        assertEquals("第 5 周", ctl.get().findViewById<TextView>(R.id.weekTv).text.toString())
        assertEquals(8, days.childCount)
        val texts = TestSupport.texts(days)
        // The added columns have headers beginning with 周六 and 周日.
        assertTrue(texts.any { it.startsWith("周六") } && texts.any { it.startsWith("周日") })
    }

    @Test
    fun termStartIsRefusedUnlessMonday() {
        val settings = fromDrawer<SettingActivity>(firstRun().get(), R.id.settingBtn).get()
        // The stored term start before the attempts, compared again after the refusal.
        val before = Config(settings)["setTime", 0L]
        settings.findViewById<View>(R.id.schoolDateBtn).performClick()
        TestSupport.idle()
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as DatePickerDialog
        // The Tuesday of the current Monday-first week; the picker first gets this day, then the
        // Monday before it.
        val day = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY; set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY) }
        val ok = dialog.findViewById<View>(com.rey.material.app.Dialog.ACTION_POSITIVE)

        // DatePickerDialog.date takes day, month and year, in that order.
        dialog.date(day[Calendar.DAY_OF_MONTH], day[Calendar.MONTH], day[Calendar.YEAR])
        ok.performClick()
        assertEquals("请选择星期一作为开学日期", ShadowToast.getTextOfLatestToast())
        // A day other than Monday keeps the dialog open and leaves setTime unchanged.
        assertTrue(dialog.isShowing)
        assertEquals(before, Config(settings)["setTime", 0L])

        // One day earlier is that week's Monday, which is accepted.
        day.add(Calendar.DATE, -1)
        dialog.date(day[Calendar.DAY_OF_MONTH], day[Calendar.MONTH], day[Calendar.YEAR])
        ok.performClick()
        TestSupport.idle()
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // Milliseconds are left on day, so both sides are compared in whole seconds against the
        // chosen Monday at midnight.
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0)
        assertEquals(day.timeInMillis / 1000, Config(settings)["setTime", 0L] / 1000)
        // The date label is year, month and day with 年, 月 and 日, month and day zero-padded.
        assertEquals(String.format("%1\$tY年%1\$tm月%1\$td日", day), settings.findViewById<TextView>(R.id.schoolDateTv).text.toString())
    }

    @Test
    fun fewerSectionsRemoveTheCoursesThatNoLongerFit() {
        val settings = fromDrawer<SettingActivity>(firstRun().get(), R.id.settingBtn).get()
        // One course ends at period 12 and one at period 2; only the second still fits once there
        // are 10 sections.
        TestSupport.course("1", "晚课", "周二 11-12 节")
        val early = TestSupport.course("1", "早课", "周二 1-2 节")
        settings.findViewById<View>(R.id.sectionBtn).performClick()
        // Index 9 gives 10 sections.
        pick(9)
        assertEquals("设置成功，超出节数课程已删除", ShadowToast.getTextOfLatestToast())
        assertEquals("10", settings.findViewById<TextView>(R.id.sectionTv).text.toString())
        assertEquals(10, Select().from(Form::class.java).where(Form_Table.formId.eq("1")).querySingle()!!.section)
        assertEquals(listOf(early.courseId), Select().from(Course::class.java).queryList().map { it.courseId })
        // The CourseItem rows of the removed course go too, leaving only the early course's id.
        assertEquals(setOf(early.courseId), Select().from(CourseItem::class.java).queryList().map { it.courseId }.toSet())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backgroundPictureAndCellSizeShowOnTheMainScreen() {
        val ctl = firstRun()
        val customCtl = fromDrawer<CustomActivity>(ctl.get(), R.id.customBtn)
        val custom = customCtl.get()
        custom.findViewById<View>(R.id.setBgBtn).performClick()
        // The picker returns a content URI for an image, and CustomActivity then starts a crop
        // activity for a result.
        shadowOf(custom).receiveResult(shadowOf(custom).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        // The crop app writes the picture where the app asked, then returns.
        val crop = shadowOf(custom).nextStartedActivityForResult.intent
        val out = File(crop.getParcelableExtra<Uri>("output")!!.path!!)
        // A 40x60 solid-colour JPEG is written to the path from the crop intent's output extra.
        val picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(custom).receiveResult(crop, Activity.RESULT_OK, Intent())

        // The adaptive-grid button is toggled, the cell size is set to 25 and committed through
        // the stop-tracking callback, and text size 16 is chosen.
        custom.findViewById<View>(R.id.gridAdaptiveBtn).performClick()
        val bar = custom.findViewById<SeekBar>(R.id.gridSizeBar)
        bar.progress = 25
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        custom.findViewById<android.widget.RadioGroup>(R.id.textSizeGroup).check(R.id.textSizeBtn16)
        // The custom screen is torn down before the main screen is read again, as when the user
        // leaves it.
        customCtl.pause().stop().destroy()

        val days = grid(ctl)
        assertNotNull(ctl.get().findViewById<View>(R.id.container).background)
        // Child 1 of the grid is a day column, and its child 1 is a course cell.
        val cell = (days.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        // A bar progress of 25 gives a cell minimum height of 60 dp.
        assertEquals(Utils.dp2px(60f), cell.minHeight)
        // Text size 16 is in sp, so the pixel size is 16 times scaledDensity, within 0.01.
        assertEquals(16 * custom.resources.displayMetrics.scaledDensity, cell.textSize, 0.01f)
    }

    @Test
    fun feedbackAndAboutOpen() {
        val main = firstRun().get()
        val settings = fromDrawer<SettingActivity>(main, R.id.settingBtn).get()
        settings.findViewById<View>(R.id.feedbackBtn).performClick()
        val feedback = TestSupport.next<FeedbackActivity>(settings)
        // The feedback screen hosts the feedback library's fragment in feedback_fragment.
        assertTrue(feedback.supportFragmentManager.findFragmentById(R.id.feedback_fragment) is FeedbackFragment)

        val about = fromDrawer<AboutActivity>(main, R.id.aboutBtn).get()
        val texts = TestSupport.texts(about.window.decorView)
        assertTrue(texts.contains(about.getString(R.string.app_name)))
        // The about screen shows the app name and the version text 版本 1.8.
        assertTrue(texts.contains("版本 1.8"))
    }
}
