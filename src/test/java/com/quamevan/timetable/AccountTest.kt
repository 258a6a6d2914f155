/*
 * These are Robolectric tests of the account screens, run against a StubServer that setUp starts
 * in a fresh temporary directory: registering with a mailed code, login and logout, a password
 * reset, leaving screens while a request runs, and the update check. The top-level helpers build
 * activities, type into fields and tap buttons. The directory is shared state: the stub server
 * writes mail to outbox.txt there, and mailedCode reads it back. setUp swaps the Rx schedulers for
 * trampoline and tearDown puts the defaults back, so each tap finishes its request before the next
 * assertion runs.
 */
package com.quamevan.timetable

import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.ui.activity.LoginActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.SettingActivity
import com.quamevan.timetable.utility.Config
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** Runs every Rx chain on the calling thread, so a tap finishes its request before it returns. */
fun rxOnCallingThread() {
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
    RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
    // AndroidSchedulers.mainThread() goes through its own plugin, so it must be swapped too, or
    // results would wait for the main looper.
    RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
}

fun rxReset() {
    // reset also clears any error handler a test installed, so the next test starts from RxJava's
    // defaults.
    RxJavaPlugins.reset()
    RxAndroidPlugins.reset()
}

/** The main screen over a stored first timetable "1". */
fun mainScreen(): MainActivity {
    // The form row is saved before setup() runs MainActivity's lifecycle, so it is already in the
    // database when the screen is created.
    Form().apply { formId = "1"; name = "我的课表"; section = 10 }.save()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Taps a drawer entry with the drawer open; the drawer then closes (at once: Robolectric draws no animation). */
fun drawerTap(main: MainActivity, id: Int) {
    val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
    drawer.openDrawer(GravityCompat.START, false)
    main.findViewById<View>(id).performClick()
    drawer.closeDrawer(GravityCompat.START, false)
}

fun toast(): String = ShadowToast.getTextOfLatestToast().toString()

/**
 * The last fragment added is the page on top: LoginFragment, or RegisterFragment once it is added
 * over it. The !! fails the test if that fragment has no view yet.
 */
fun fragmentView(activity: AppCompatActivity): View = activity.supportFragmentManager.fragments.last().view!!

fun type(view: View, id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

/**
 * The code is the fourth tab-separated field of the last line in outbox.txt, which is the most
 * recent mail.
 */
fun mailedCode(dir: File) = File(dir, "outbox.txt").readLines().last().split("\t")[3]

/** Opens the register (or forgot-password) page of a new login screen and asks for a code. */
fun askCode(email: String, forgot: Boolean = false): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<View>(if (forgot) R.id.forgetBtn else R.id.registerBtn).performClick()
    TestSupport.idle()
    val page = fragmentView(login)
    type(page, R.id.emailView, email)
    // The register page uses registerBtn for both steps: here it asks for the code, and in confirm
    // the same button submits the code and password.
    page.findViewById<View>(R.id.registerBtn).performClick()
    return login
}

fun confirm(login: LoginActivity, code: String, password: String) {
    val page = fragmentView(login)
    type(page, R.id.verifyCodeView, code)
    type(page, R.id.passwordView, password)
    page.findViewById<View>(R.id.registerBtn).performClick()
}

/**
 * The code can be read as soon as askCode returns, because the request runs inside the tap.
 */
fun register(dir: File, email: String, password: String) = confirm(askCode(email), mailedCode(dir), password)

fun logIn(email: String, password: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    type(login.window.decorView, R.id.emailView, email)
    type(login.window.decorView, R.id.passwordView, password)
    login.findViewById<View>(R.id.loginBtn).performClick()
    return login
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: StubServer
    private lateinit var dir: File

    @Before
    fun setUp() {
        // createTempFile gives a unique name; deleting the file and making a directory under that
        // name gives each test its own empty folder.
        dir = File.createTempFile("stub", "").apply { delete(); mkdirs() }
        server = TestSupport.startServer(dir)
        rxOnCallingThread()
    }

    @After
    fun tearDown() {
        rxReset()
        server.stop()
    }

    @Test
    fun registeringWithTheMailedCodeCreatesTheAccountOnce() {
        val login = askCode("alice@example.com")
        assertEquals("验证码已发送至邮箱，请查收", toast())
        val code = mailedCode(dir)
        // This makes a six-digit code that differs from the mailed one: 000123 becomes 000124, and
        // 999999 becomes 1000000, which takeLast cuts to 000000.
        confirm(login, (code.toInt() + 1).toString().padStart(6, '0').takeLast(6), "secret1")
        assertEquals("验证码错误", toast())
        confirm(login, code, "secret1")
        assertEquals("注册成功", toast())
        // isFinishing shows that the page closed LoginActivity after the success.
        assertTrue(login.isFinishing)

        // Asking again for the same email is refused, which shows the account was created once.
        askCode("alice@example.com")
        assertEquals("该邮箱已注册，请直接登录", toast())
    }

    @Test
    fun loginShowsTheUserInTheDrawerAndLogoutClearsIt() {
        register(dir, "bob@example.com", "secret1")
        val main = mainScreen()
        drawerTap(main, R.id.usernameTv)
        val login = TestSupport.next<LoginActivity>(main)

        type(login.window.decorView, R.id.emailView, "bob@example.com")
        type(login.window.decorView, R.id.passwordView, "wrong")
        login.findViewById<View>(R.id.loginBtn).performClick()
        assertEquals("邮箱或密码错误", toast())
        // A rejected password leaves the screen open, so the same page can try again.
        assertTrue(!login.isFinishing)
        type(login.window.decorView, R.id.passwordView, "secret1")
        login.findViewById<View>(R.id.loginBtn).performClick()
        assertEquals("登录成功", toast())
        assertTrue(login.isFinishing)
        // The stored value is not the plain password; if nothing was stored, the default "" also
        // passes.
        assertTrue(Config(login)["password", ""] != "secret1")

        // A new MainActivity is built so that the drawer header is read after the login has stored
        // its state.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
            assertEquals("bob", it.findViewById<TextView>(R.id.usernameTv).text.toString())
            it.findViewById<View>(R.id.logoutBtn).performClick()
            assertEquals("点击登录", it.findViewById<TextView>(R.id.usernameTv).text.toString())
        }
        // Another new activity checks that the logout was stored, not only shown on the old
        // screen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.logoutBtn).visibility)
        drawerTap(again, R.id.usernameTv)
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun leavingTheLoginOrRegisterScreenWhileARequestRunsIsQuiet() {
        register(dir, "dora@example.com", "secret1")
        // Rx goes back to real threads, so the requests are still running when the activities are
        // destroyed.
        rxReset()
        // An error that reaches RxJava's handler would end the app on a device.
        var crash: Throwable? = null
        RxJavaPlugins.setErrorHandler { crash = it }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        type(login.get().window.decorView, R.id.emailView, "dora@example.com")
        type(login.get().window.decorView, R.id.passwordView, "secret1")
        login.get().findViewById<View>(R.id.loginBtn).performClick()
        // The screen is destroyed right after the tap, before the answer can arrive.
        login.pause().stop().destroy()
        val page = Robolectric.buildActivity(LoginActivity::class.java).setup()
        page.get().findViewById<View>(R.id.registerBtn).performClick()
        TestSupport.idle()
        type(fragmentView(page.get()), R.id.emailView, "erin@example.com")
        fragmentView(page.get()).findViewById<View>(R.id.registerBtn).performClick()
        page.pause().stop().destroy()
        // The wait lets the background requests end, then TestSupport.idle runs whatever they
        // posted; an error raised after the screens are gone would be stored in crash.
        Thread.sleep(2500)
        TestSupport.idle()
        assertNull(crash)
    }

    @Test
    fun aPasswordResetLetsTheNewPasswordLogIn() {
        register(dir, "carol@example.com", "old-pass")
        val login = askCode("carol@example.com", forgot = true)
        confirm(login, mailedCode(dir), "new-pass")
        assertEquals("修改密码成功", toast())

        logIn("carol@example.com", "old-pass")
        assertEquals("邮箱或密码错误", toast())
        assertTrue(logIn("carol@example.com", "new-pass").isFinishing)
        assertEquals("登录成功", toast())
    }

    @Test
    fun updateCheckReportsTheServersRelease() {
        mainScreen()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.updateBtn).performClick()
        // The main looper is given three seconds of time, so posts delayed by up to that much run
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("检查到新的版本", dialog.findViewById<TextView>(R.id.infoTv).text.toString())
        assertEquals("版本号: 2.1.0", dialog.findViewById<TextView>(R.id.versionTv).text.toString())
    }
}
