/*
 * Drives the app's home-screen widgets under Robolectric as a launcher and the system would. Each
 * test runs the first launch, adds timetables and courses, then places widgets with place, which
 * binds a fresh id and picks a timetable row in the configure activity. Widget text is read from
 * the views that the shadow AppWidgetManager keeps per id. Each grid is rebuilt by running the
 * RemoteViewsService factory that the list names. Several tests blank a field first, so only a
 * fresh redraw can fill it again: after a course is added, after UpdateJob runs, on a time tick or
 * after a timetable is deleted.
 */
package com.quamevan.timetable

import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.ui.activity.AddCourseActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.StartActivity
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.widget.provider.WeekWidgetProvider
import com.quamevan.timetable.widget.provider.WeekdayWidgetProvider
import com.quamevan.timetable.widget.service.UpdateJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Home-screen widgets, their own timetable, and their refresh. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val awm get() = AppWidgetManager.getInstance(ctx)
    /**
     * Ids handed out by place, from 1 upward; JUnit 4 builds a new test instance per method, so
     * every test starts again at 1.
     */
    private var nextId = 1

    /**
     * StartActivity starts NewFormActivity, whose toolbar add button is tapped, and the activity
     * started next is returned; later assertions take the timetable this leaves to have formId 1
     * and the name 默认.
     */
    private fun firstRun(): MainActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val init = TestSupport.next<NewFormActivity>(start)
        shadowOf(init).clickMenuItem(R.id.btn_toolbar_addCourse)
        return TestSupport.next(init)
    }

    /**
     * Places a widget as a launcher does: its provider info from the manifest and the appwidget
     * XML, a bound id, then the configure activity that the XML names, where row [row] is chosen.
     */
    private fun place(provider: Class<out AppWidgetProvider>, row: Int): Int {
        val component = ComponentName(ctx, provider)
        val xml = ctx.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA).metaData.getInt("android.appwidget.provider")
        val parser = ctx.resources.getXml(xml)
        // Steps the parser to the root tag; before the first tag its name is null, which also
        // keeps the loop going.
        while (parser.name != "appwidget-provider") parser.next()
        val info = AppWidgetProviderInfo()
        info.provider = component
        info.configure = ComponentName(ctx, parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))
        shadowOf(awm).addInstalledProvider(info)
        val id = nextId++
        shadowOf(awm).bindAppWidgetId(id, component)
        val intent = Intent().setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        @Suppress("UNCHECKED_CAST")
        val configure = Robolectric.buildActivity(Class.forName(info.configure.className) as Class<Activity>, intent).setup().get()
        TestSupport.idle()
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !!
        // then fails the test at once.
        configure.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!
                .itemView.findViewById<View>(R.id.container).performClick()
        configure.findViewById<View>(R.id.confirmBtn).performClick()
        // RESULT_OK after confirm is the configure activity's answer that the widget should stay.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        return id
    }

    /**
     * Tests blank text on this view and later expect it back, so they rely on each update being
     * reapplied to the same view for an id.
     */
    private fun view(id: Int) = shadowOf(awm).getViewFor(id)

    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId).text.toString()

    /** The grid row that the widget's list shows, drawn by the service its remote adapter names. */
    @Suppress("UNCHECKED_CAST")
    private fun grid(id: Int, listId: Int): View {
        val list = view(id).findViewById<AbsListView>(listId)
        // mRemoteAdapter is private to AbsListView, so reflection fetches it and asks it for the
        // service intent that setRemoteAdapter stored.
        val intent = ReflectionHelpers.callInstanceMethod<Intent>(ReflectionHelpers.getField(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<RemoteViewsService>, intent).create().get()
        // onDataSetChanged runs before getViewAt, as a host calls it before asking for views.
        val factory = service.onGetViewFactory(intent)
        factory.onDataSetChanged()
        return factory.getViewAt(0).apply(ctx, FrameLayout(ctx))
    }

    /** The boxes of one column of a grid, "|"-joined: section labels in column 0, courses by day. */
    private fun column(grid: View, prefix: String, day: Int) =
            TestSupport.texts(grid.findViewById(ctx.resources.getIdentifier(prefix + day, "id", ctx.packageName))).joinToString("|")

    /**
     * Joined as column joins, e.g. boxes("a", "", "b") is "a||b", and boxes("x", *empty(2)) is
     * "x||".
     */
    private fun boxes(vararg texts: String) = texts.joinToString("|")
    private fun empty(n: Int) = Array(n) { "" }

    @Test
    fun weekAndWeekdayWidgetsShowTheirTimetable() {
        firstRun()
        // A lesson over n sections fills one box, so a 12-section column holds 13 − n boxes.
        // Monday 1-2 gives the course and 10 empties (11). Friday 12-12 gives 11 empties and the
        // course (12).
        TestSupport.course("1", "高等数学", "周一 1-2 节", "A101")
        TestSupport.course("1", "大学英语", "周三 3-4 节", "B202")
        TestSupport.course("1", "线性代数", "周五 12-12 节", "C303")
        // A second timetable with only 6 sections, holding one Tuesday course.
        val second = Form()
        second.name = "第二课表"
        second.section = 6
        second.save()
        TestSupport.course(second.formId, "大学物理", "周二 2-3 节", "D404")

        // Row 0 of the configure list is the first timetable, 默认; row 1 is the second one.
        val week = place(WeekWidgetProvider::class.java, 0)
        assertEquals("第 1 周", text(week, R.id.week_week))
        assertEquals("默认", text(week, R.id.week_name))
        var g = grid(week, R.id.week_listView)
        // Column 0 labels each of the 12 sections of the first timetable.
        assertEquals((1..12).joinToString("|"), column(g, "item_week_day_", 0))
        assertEquals(boxes("高等数学\n@A101", *empty(10)), column(g, "item_week_day_", 1))
        assertEquals(boxes(*empty(12)), column(g, "item_week_day_", 2))
        assertEquals(boxes("", "", "大学英语\n@B202", *empty(8)), column(g, "item_week_day_", 3))
        assertEquals(boxes(*empty(11), "线性代数\n@C303"), column(g, "item_week_day_", 5))
        assertEquals(boxes(*empty(12)), column(g, "item_week_day_", 7))

        val weekday = place(WeekdayWidgetProvider::class.java, 0)
        assertEquals("第 1 周", text(weekday, R.id.weekday_week))
        assertEquals("默认", text(weekday, R.id.weekday_name))
        g = grid(weekday, R.id.weekday_listView)
        assertEquals(boxes("高等数学\n@A101", *empty(10)), column(g, "item_weekday_day_", 1))
        assertEquals(boxes("", "", "大学英语\n@B202", *empty(8)), column(g, "item_weekday_day_", 3))
        assertEquals(boxes(*empty(11), "线性代数\n@C303"), column(g, "item_weekday_day_", 5))

        // A widget configured for the second timetable shows that one.
        val other = place(WeekWidgetProvider::class.java, 1)
        assertEquals("第二课表", text(other, R.id.week_name))
        g = grid(other, R.id.week_listView)
        // Six section labels; Tuesday 2-3 in 6 sections gives 1 empty, the course and 3 empties, 5
        // boxes.
        assertEquals((1..6).joinToString("|"), column(g, "item_week_day_", 0))
        assertEquals(boxes("", "大学物理\n@D404", "", "", ""), column(g, "item_week_day_", 2))
        // Placing the second widget leaves the first one's timetable as it was.
        assertEquals("默认", text(week, R.id.week_name))
    }

    @Test
    fun addingACourseInTheAppRedrawsTheWidgets() {
        val main = firstRun()
        val week = place(WeekWidgetProvider::class.java, 0)
        val weekday = place(WeekdayWidgetProvider::class.java, 0)
        // The week labels are blanked, so the later checks pass only if adding the course redraws
        // both widgets.
        view(week).findViewById<TextView>(R.id.week_week).text = ""
        view(weekday).findViewById<TextView>(R.id.weekday_week).text = ""

        shadowOf(main).clickMenuItem(R.id.menu_add)
        val add = TestSupport.next<AddCourseActivity>(main)
        // Only a subject is entered. The expected boxes below put the new lesson on Monday, two
        // sections from section 1, with no room line.
        add.findViewById<EditText>(R.id.subjectView).setText("化学")
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse)
        // Waits up to 30 × 100 ms, 3 s, for the add screen to finish, running the main looper's
        // queued work after each sleep.
        repeat(30) { if (!add.isFinishing) { Thread.sleep(100); TestSupport.idle() } }
        TestSupport.idle()

        assertEquals("第 1 周", text(week, R.id.week_week))
        assertEquals("第 1 周", text(weekday, R.id.weekday_week))
        assertEquals(boxes("化学", *empty(10)), column(grid(week, R.id.week_listView), "item_week_day_", 1))
        assertEquals(boxes("化学", *empty(10)), column(grid(weekday, R.id.weekday_listView), "item_weekday_day_", 1))
    }

    @Test
    fun theBackgroundJobRedrawsTheWidgetsAndComesAgain() {
        firstRun()
        val scheduler = ctx.getSystemService(JobScheduler::class.java)
        // The first launch leaves job id 1 pending, with UpdateJob as its service.
        assertEquals(UpdateJob::class.java.name, scheduler.getPendingJob(1)!!.service.className)
        val week = place(WeekWidgetProvider::class.java, 0)
        val weekday = place(WeekdayWidgetProvider::class.java, 0)
        view(week).findViewById<TextView>(R.id.week_name).text = ""
        view(weekday).findViewById<TextView>(R.id.weekday_name).text = ""
        // Cancelling every job first means the later getPendingJob(1) can only pass if the job
        // scheduled itself again.
        scheduler.cancelAll()

        val job = Robolectric.buildService(UpdateJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        TestSupport.idle()
        assertEquals("默认", text(week, R.id.week_name))
        assertEquals("默认", text(weekday, R.id.weekday_name))
        assertNotNull(scheduler.getPendingJob(1))
    }

    @Test
    fun aWidgetWhoseTimetableIsDeletedShowsTheOneInUse() {
        firstRun()
        TestSupport.course("1", "高等数学", "周一 1-2 节", "A101")
        // A second, empty timetable; both widgets below are configured for it as row 1.
        Form().apply { name = "第二课表" }.save()
        val week = place(WeekWidgetProvider::class.java, 1)
        val weekday = place(WeekdayWidgetProvider::class.java, 1)
        // a launcher holds the widget in its host view, which a redraw needs to change its list's source
        AppWidgetHostView(ctx).addView(view(week))
        // Row 1 is that second timetable, so the widgets' own timetable is gone when the job runs.
        TestSupport.deleteTimetable(1)

        val job = Robolectric.buildService(UpdateJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        TestSupport.idle()
        // Both widgets fall back to 默认, and the grid shows its Monday course.
        assertEquals("默认", text(week, R.id.week_name))
        assertEquals("默认", text(weekday, R.id.weekday_name))
        assertEquals(boxes("高等数学\n@A101", *empty(10)), column(grid(week, R.id.week_listView), "item_week_day_", 1))
    }

    @Test
    fun aNewDayRedrawsBothKindsAndATapOpensTheAppOnce() {
        firstRun()
        val week = place(WeekWidgetProvider::class.java, 0)
        val weekday = place(WeekdayWidgetProvider::class.java, 0)
        // A second week widget on the same timetable, so there are two week ids to keep apart.
        place(WeekWidgetProvider::class.java, 0)
        view(week).findViewById<TextView>(R.id.week_date).text = ""
        view(weekday).findViewById<TextView>(R.id.weekday_date).text = ""
        // Storing 0 under date makes the next time tick count as a new day for both providers.
        Config(ctx).set("date", 0)
        WeekWidgetProvider().onReceive(ctx, Intent(Intent.ACTION_TIME_TICK))
        WeekdayWidgetProvider().onReceive(ctx, Intent(Intent.ACTION_TIME_TICK))
        assertTrue(text(week, R.id.week_date).isNotEmpty())
        assertTrue(text(weekday, R.id.weekday_date).isNotEmpty())

        // A tap on the week grid sends the list's template intent to the receiver it names.
        // (Robolectric hands even a named broadcast to every receiver of the action; a device does not.)
        shadowOf(ctx).clearNextStartedActivities()
        // The list's tag holds the click template's PendingIntent, and savedIntent is the intent
        // inside it.
        val tap = shadowOf(view(week).findViewById<View>(R.id.week_listView).tag as PendingIntent).savedIntent
        assertEquals(WeekWidgetProvider::class.java.name, tap.component?.className)
        // Each of two week widgets keeps its own id in its template.
        assertEquals(week, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        WeekWidgetProvider().onReceive(ctx, tap)
        // The tap starts MainActivity exactly once: the next started activity after it is null.
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
        assertNull(shadowOf(ctx).nextStartedActivity)
    }
}
