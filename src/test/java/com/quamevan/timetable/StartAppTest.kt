package com.quamevan.timetable

import com.quamevan.timetable.ui.activity.NewFormActivity
import com.quamevan.timetable.ui.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the stand-in server, launches the app from its launcher activity
 * and writes the screen it shows to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @Test
    fun launcherOpensTheFirstRunScreen() {
        val server = TestSupport.startServer(File("target/stub-data"))
        TestSupport.registerCalendar()
        try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            val screen = TestSupport.next<NewFormActivity>(start)
            val png = TestSupport.png(screen, "target/screenshots/start.png")
            println("app started; stand-in server at ${server.root()}; screen: ${png.absolutePath}")
            assertTrue(png.length() > 0)
            // getIntExtra gives the 0 default when no type extra was put on the started intent.
            assertEquals(NewFormActivity.INIT, screen.intent.getIntExtra("type", 0))
        } finally {
            server.stop()
        }
    }
}
