/*
 * Tests the timetable import flow against a local StubServer that is started before each test and
 * stopped after it. openImport saves form "1", opens ImportActivity from the main screen's drawer
 * and waits for the school list. A school row then opens either ImportFragment, a login form with
 * a captcha drawn by the server, or WebViewFragment, which loads the school page and sends its
 * HTML back through a JavaScript interface. The import chains run on worker threads, so waitFor
 * polls a condition while idling the main looper. Successful imports are checked through the Form
 * and CourseItem rows, the stored formId and the resumed main screen; failures are checked through
 * the messages shown and the unchanged data.
 */
package com.quamevan.timetable

import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.activity.ImportActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.fragment.ImportFragment
import com.quamevan.timetable.ui.fragment.WebViewFragment
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.raizlabs.android.dbflow.sql.language.Select
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    private lateinit var server: StubServer
    /**
     * Kept as a field so a test can bring the main screen back after ImportActivity finishes.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() {
        rxReset()
        // Runs even when a test fails, so the server started in setUp is always stopped.
        server.stop()
    }

    /** Idles the main looper until [done] holds: the Rx chains run on worker threads with delays. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 30 seconds with "timed out" instead of hanging; each pass sleeps 20 ms to
        // let worker threads progress, then runs the tasks they posted to the main looper.
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            TestSupport.idle()
        }
    }

    private fun showsText(activity: android.app.Activity, text: String) =
        TestSupport.texts(activity.window.decorView).any { it.contains(text) }

    /** From the main screen of a timetable, the drawer's import button; returns the import screen once its list is in. */
    private fun openImport(): ImportActivity {
        Form().apply { formId = "1"; name = "我的课表"; section = 10 }.save()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        TestSupport.drawerButton(activity, R.id.importBtn)
        TestSupport.idle()
        // The main screen is paused and stopped as it would be behind the import screen, so
        // main.restart() can later resume it as on a return.
        main.pause().stop()
        val import = TestSupport.next<ImportActivity>(activity)
        // The loading text hides once the school list has arrived.
        waitFor { import.findViewById<View>(R.id.loadingTv).visibility == View.GONE }
        return import
    }

    private fun school(import: ImportActivity, row: Int) {
        import.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        TestSupport.idle()
    }

    private fun submit(fragment: ImportFragment, number: String, password: String, captcha: String) {
        val view = fragment.view!!
        view.findViewById<EditText>(R.id.accountView).setText(number)
        view.findViewById<EditText>(R.id.passwordView).setText(password)
        view.findViewById<EditText>(R.id.verifyCodeView).setText(captcha)
        view.findViewById<View>(R.id.submitBtn).performClick()
    }

    /** The captcha the server drew for the fragment's session, once its image is shown. */
    private fun captcha(fragment: ImportFragment): String {
        // Reads the private sessionId by reflection because the server keeps each captcha text
        // under the school key and that session id.
        val id = ImportFragment::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.get(fragment) as String
        // Waits until the image is visible and the server has recorded a captcha text for this
        // session.
        waitFor { fragment.view!!.findViewById<ImageView>(R.id.verifyCodeImageView).visibility == View.VISIBLE && server.captchaText("demo", id) != null }
        assertNotNull(fragment.view!!.findViewById<ImageView>(R.id.verifyCodeImageView).drawable)
        return server.captchaText("demo", id)
    }

    @Test
    fun schoolListShowsTheServersSchools() {
        val import = openImport()
        val texts = TestSupport.texts(import.findViewById(R.id.recyclerView))
        // The third school is listed with a [待适配] marker.
        assertEquals(listOf("示例理工大学", "示例师范大学", "示例农业大学 [待适配]"), texts)
        // A school not yet supported opens nothing.
        school(import, 2)
        // The fragment count stays at 1, so tapping the unsupported school added no fragment.
        assertEquals(1, import.supportFragmentManager.fragments.size)
    }

    @Test
    fun loginImportBringsInTheSchoolsTimetableAndShowsIt() {
        val import = openImport()
        school(import, 0)
        val fragment = import.supportFragmentManager.fragments.last() as ImportFragment
        submit(fragment, "20180001", "123456", captcha(fragment))
        // A successful import finishes ImportActivity; waitFor covers the worker-thread delays.
        waitFor { import.isFinishing }

        // The imported timetable becomes current, so its id is read from config, with "1" as the
        // default.
        val formId = Config(RuntimeEnvironment.getApplication()).get("formId", "1")
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(formId)).querySingle()!!
        assertEquals(formId, App.formId)
        assertEquals("示例理工大学 2024-2025学年第一学期", form.name)
        // 12 sections, 6 courses and 92 course items are what the server's timetable for this
        // school yields.
        assertEquals(12, form.section)
        assertEquals(6, form.courses.size)
        assertEquals(92, Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(formId)).queryList().size)

        // Brings the main screen back as on returning from import; it must now show the imported
        // name and one of its courses.
        main.restart().start().resume()
        TestSupport.idle()
        assertTrue(showsText(main.get(), "示例理工大学 2024-2025学年第一学期"))
        assertTrue(showsText(main.get(), "高等数学\n@教A101"))
    }

    @Test
    fun leavingWhileTheListTheCaptchaOrTheImportLoadsIsQuiet() {
        // An error that reaches RxJava's handler would end the app on a device.
        var crash: Throwable? = null
        // Errors routed to RxJava's global handler are caught here; a non-null value fails the
        // test.
        RxJavaPlugins.setErrorHandler { crash = it }
        // Destroying an import screen right after setup covers leaving while the school list
        // loads.
        Robolectric.buildActivity(ImportActivity::class.java).setup().pause().stop().destroy()
        val import = openImport()
        // Popping the fragment just after it opens covers leaving while its captcha loads.
        school(import, 0)
        import.supportFragmentManager.popBackStackImmediate()
        school(import, 0)
        val fragment = import.supportFragmentManager.fragments.last() as ImportFragment
        // After submitting, the fragment is popped while the import request is still running.
        submit(fragment, "20180001", "123456", captcha(fragment))
        import.supportFragmentManager.popBackStackImmediate()
        // Sleeps long enough for the delayed Rx work to end, then idles so any late error would
        // reach the handler.
        Thread.sleep(2500)
        TestSupport.idle()
        assertNull(crash)
    }

    @Test
    fun wrongPasswordOrCaptchaIsRefusedWithTheServersMessage() {
        val import = openImport()
        school(import, 0)
        val fragment = import.supportFragmentManager.fragments.last() as ImportFragment
        // Number of timetables before the failed attempts; it must not change.
        val forms = Select().from(Form::class.java).queryList().size
        // A wrong password with the right captcha is refused with the server's login message.
        submit(fragment, "20180001", "000000", captcha(fragment))
        waitFor { showsText(import, "学号或密码错误，请点击图片刷新验证码后重试") }

        fragment.view!!.findViewById<View>(R.id.verifyCodeImageView).performClick()
        // A new captcha is fetched and waited for, but its text is not used: the code 0000 is sent
        // instead.
        captcha(fragment)
        submit(fragment, "20180001", "123456", "0000")
        waitFor { showsText(import, "验证码错误，请点击图片刷新验证码") }
        // After a refusal the submit button reads 重试, no timetable was added or made current, and
        // the import screen stays open.
        assertEquals("重试", fragment.view!!.findViewById<android.widget.Button>(R.id.submitBtn).text.toString())
        assertEquals(forms, Select().from(Form::class.java).queryList().size)
        assertEquals("1", App.formId)
        assertTrue(!import.isFinishing)
    }

    @Test
    fun schoolPageHtmlSentInBringsInItsTimetable() {
        val import = openImport()
        school(import, 1)
        val fragment = import.supportFragmentManager.fragments.last() as WebViewFragment
        val web = fragment.view!!.findViewById<WebView>(R.id.webView)
        // WebViewFragment loads the school's page under the stub server's root.
        assertEquals(server.root() + "school/webdemo/", shadowOf(web).lastLoadedUrl)

        // The student logs in on the school's page; the WebView then holds its timetable page.
        val login = URL(server.root() + "school/webdemo/login").openConnection() as HttpURLConnection
        login.doOutput = true
        login.outputStream.use { it.write("number=20190001&password=abc123".toByteArray()) }
        val page = login.inputStream.use { String(it.readBytes()) }
        // Progress 100 through the chrome client marks the page as loaded before the submit tap.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        fragment.view!!.findViewById<View>(R.id.submitBtn).performClick()
        // Submitting makes the WebView load JavaScript that hands the page's outer HTML to the
        // HTMLOUT interface.
        assertEquals("javascript:HTMLOUT.getForm(document.documentElement.outerHTML);", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("HTMLOUT") as WebViewFragment.MyJavaScriptInterface).getForm(page)
        waitFor { import.isFinishing }

        val formId = Config(RuntimeEnvironment.getApplication()).get("formId", "1")
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(formId)).querySingle()!!
        assertEquals("示例师范大学 2024-2025学年第二学期", form.name)
        // 11 sections, 3 courses and 41 course items are what this school's page yields.
        assertEquals(11, form.section)
        assertEquals(3, form.courses.size)
        assertEquals(41, Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(formId)).queryList().size)
    }
}
