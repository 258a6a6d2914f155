package com.quamevan.timetable

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.calendar.CalendarStandInProvider
import stubs.server.StubServer
import java.io.File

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

    fun png(activity: Activity, path: String): File {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(path).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
