package com.quamevan.timetable

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.ui.activity.MyFormsActivity
import com.quamevan.timetable.utility.Utils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.calendar.CalendarStandInProvider
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** Helpers shared by the tests: the stand-in server and calendar, following started activities, screenshots. */
object TestSupport {

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    fun startServer(dir: File = File.createTempFile("stub", "").apply { delete(); mkdirs() }): StubServer {
        val server = StubServer.start(0, dir)
        System.setProperty("timetable.server", server.root())
        return server
    }

    fun registerCalendar() {
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, "com.android.calendar")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [view] slide over the frames a device would draw; Robolectric draws none by itself. */
    fun frames(view: android.view.View) = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        view.computeScroll()
    }

    /** Taps drawer button [id] with the drawer open; the drawer then slides shut. */
    fun drawerButton(main: Activity, id: Int) {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        main.findViewById<android.view.View>(id).performClick()
        frames(drawer)
    }

    /** Today's lesson time for sections [sections], such as "3-4". */
    fun today(sections: String) = "周" + Utils.numToDay(Utils.getCurrentDay()) + " $sections 节"

    /** Saves a course of timetable [formId] with one lesson; [weeks] as in Lesson.week. */
    fun course(formId: String, subject: String, time: String = Lesson().time, room: String? = null, weeks: String = Lesson().week): Course {
        val course = Course().apply { this.formId = formId; this.subject = subject }
        course.lessons.add(Lesson().apply { this.time = time; address = room; week = weeks })
        course.save()
        return course
    }

    /** Launches the activity that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Every text that a TextView under [view] shows. */
    fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first TextView under [root] that shows [text]. */
    fun find(root: android.view.View, text: String): android.view.View? = when {
        root is android.widget.TextView && root.text.toString() == text -> root
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Taps the view under [root] that shows [text]. */
    fun clickText(root: android.view.View, text: String) {
        find(root, text)!!.performClick()
        idle()
    }

    /** Deletes row [row] of 我的课表 as its user does: the row's remove button, then 确定. */
    fun deleteTimetable(row: Int) {
        val forms = Robolectric.buildActivity(MyFormsActivity::class.java).setup().get()
        idle()
        forms.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!
                .itemView.findViewById<android.view.View>(R.id.removeBtn).performClick()
        idle()
        clickText(forms.window.decorView, "确定")
    }

    fun png(activity: Activity, path: String): File {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(path).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
