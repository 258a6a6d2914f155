/*
 * Robolectric tests that tap through the backup, recovery and share screens as a user would, then
 * check the database and the screens. Each test gets its own temporary directory for a stub
 * server, a granted storage permission and the enableWeekend setting turned on. tearDown calls
 * rxReset and stops the server. Helpers write timetables straight into the database and read every
 * CourseItem back as a sorted list of strings, so states before and after a backup compare as
 * plain lists. The tests also check that ticks and deletions survive scrolling and a freshly built
 * list.
 */
package com.quamevan.timetable

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.ui.activity.BackupActivity
import com.quamevan.timetable.ui.activity.LocalBackupNextAction
import com.quamevan.timetable.ui.activity.LoginActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.activity.MyFormsActivity
import com.quamevan.timetable.ui.activity.RecoveryActivity
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.raizlabs.android.dbflow.sql.language.Select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackupShareTest {
    /**
     * Started in setUp on this test's directory and stopped in tearDown, so no server state
     * carries over between tests.
     */
    private lateinit var server: StubServer
    private lateinit var dir: File
    /**
     * This is a getter rather than a stored value, so it always names the application Robolectric
     * built for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // createTempFile reserves a unique name. Deleting that file and creating a directory under
        // the same name gives each test an empty directory, which register in signedIn also uses.
        dir = File.createTempFile("stub", "").apply { delete(); mkdirs() }
        server = TestSupport.startServer(dir)
        // Runs before any activity is built; rxReset in tearDown undoes it.
        rxOnCallingThread()
        // Granted before any activity starts, so no test has to answer a request for this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // timetable() puts its course on today's day, so the weekend setting is on to keep that
        // cell drawn whichever weekday the test runs.
        Config(app).set("enableWeekend", true)
    }

    @After
    fun tearDown() {
        rxReset()
        server.stop()
    }

    /** A timetable with one course on today, sections 3-4. */
    private fun timetable(id: String, name: String, subject: String, address: String) {
        // The form is saved before its course, so the course's formId points at an existing
        // timetable; cells() prints that id first.
        Form().apply { formId = id; this.name = name; section = 10 }.save()
        // The id passed here links the course to the form saved on the line above.
        TestSupport.course(id, subject, TestSupport.today("3-4"), address)
    }

    /** What the grid draws: every cell of every timetable. */
    private fun cells() = Select().from(CourseItem::class.java).queryList()
            .map { "${it.formId} ${it.subject} ${it.address} w${it.week} d${it.day} ${it.sectionBegin}-${it.sectionEnd}" }.sorted()

    /**
     * Idles the main looper for 100 ms first, so queued layout and adapter work runs and the list
     * has child views. Only rows currently attached come back, so a scrolled list returns a
     * different set.
     */
    private fun rows(list: ViewGroup): List<View> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Clicks the row's container rather than its CheckBox, so the tick goes through the row's own
     * click handling; a second click on the same row unticks it.
     */
    private fun tick(row: View) = row.findViewById<View>(R.id.container).performClick()

    /**
     * The cloud button must show the snackbar before its click returns, or the !! throws. The
     * snackbar action confirms the upload, and the toast shows it succeeded.
     */
    private fun backupToServer(backup: BackupActivity) {
        backup.findViewById<View>(R.id.cloudBtn).performClick()
        backup.snackbar!!.view.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals("成功备份到云端", toast())
    }

    /**
     * Registers the address with the stub server data in dir, then logs in with the same password.
     * The login test leaves this step out on purpose.
     */
    private fun signedIn(email: String) {
        register(dir, email, "secret1")
        logIn(email, "secret1")
    }

    /**
     * Ticks the first attached row whose texts contain name, then recovers. The toast expects
     * exactly one timetable restored, so only that row may be ticked.
     */
    private fun restore(recovery: RecoveryActivity, listId: Int, name: String) {
        tick(rows(recovery.findViewById(listId)).first { TestSupport.texts(it).contains(name) })
        recovery.findViewById<View>(R.id.recoveryBtn).performClick()
        assertEquals("成功恢复1个课表", toast())
    }

    @Test
    fun timetablesBackedUpLocallyAndToTheServerComeBackInTheSameCells() {
        signedIn("dan@example.com")
        timetable("1", "我的课表", "高等数学", "A101")
        timetable("2", "第二课表", "大学英语", "B202")
        // Taken before any backup, so the final comparison covers the cells of both timetables.
        val before = cells()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drawerTap(main, R.id.backupBtn)
        val backup = TestSupport.next<BackupActivity>(main)
        val rows = rows(backup.findViewById(R.id.recyclerView))
        // Ticks both timetables for the local backup, which the toast checks by counting two.
        rows.forEach { tick(it) }
        backup.findViewById<View>(R.id.localBtn).performClick()
        assertEquals("成功备份2个课表", toast())
        // Unticks the second timetable, so the server backup holds only 我的课表. That is why it is
        // restored from the cloud list and 第二课表 from the local list.
        tick(rows[1])
        backupToServer(backup)

        // Deleting every Form must also clear every cell, as the next line checks, so any cells
        // that come back can only come from the backups.
        Select().from(Form::class.java).queryList().forEach { it.delete() }
        assertTrue(cells().isEmpty())
        backup.findViewById<View>(R.id.recoveryBtn).performClick()
        val recovery = TestSupport.next<RecoveryActivity>(backup)
        restore(recovery, R.id.cloudListView, "我的课表")
        // Switches the recovery screen from the cloud list to the local list.
        recovery.findViewById<View>(R.id.sourceTv).performClick()
        restore(recovery, R.id.localListView, "第二课表")

        // Equal sorted strings mean each course came back with the same form, subject, room, week,
        // day and sections.
        assertEquals(before, cells())
        // A freshly built MainActivity reads the database again. Its cell text joins subject and
        // room with a newline and @.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        assertTrue(TestSupport.texts(again.window.decorView).contains("高等数学\n@A101"))
    }

    @Test
    fun aTickStaysOnItsRowWhenTheListScrollsAndThatTimetableIsBackedUp() {
        signedIn("fay@example.com")
        // Ten timetables are enough for scrolling to push the first row out of the attached rows.
        for (i in 1..10) Form().apply { formId = "$i"; name = "课表$i"; section = 10 }.save()
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val list = backup.findViewById<RecyclerView>(R.id.recyclerView)
        fun ticked() = rows(list).filter { it.findViewById<CheckBox>(R.id.checkBox).isChecked }
                .map { it.findViewById<TextView>(R.id.formNameTv).text.toString() }
        tick(rows(list)[0])
        // Eight scrolls of 50 px move row 0 off screen. Recycled rows now showing other timetables
        // must not carry its tick, so no attached row is ticked.
        repeat(8) { list.scrollBy(0, 50) }
        assertEquals(listOf<String>(), ticked())
        // The tick is still held for the timetable that is off screen, so this backup uploads 课表1.
        backupToServer(backup)
        repeat(8) { list.scrollBy(0, -50) }
        // Scrolling back binds row 0 again, and the tick comes back on that row alone.
        assertEquals(listOf("课表1"), ticked())
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        // A fresh recovery screen lists the uploaded timetable first.
        assertTrue(TestSupport.texts(rows(recovery.findViewById(R.id.cloudListView))[0]).contains("课表1"))
    }

    @Test
    fun aTickedLocalBackupStaysTickedWhenTheRecoveryListScrolls() {
        // Ten local backups are made directly through LocalBackupNextAction.accept, with no Form
        // in the database and no login.
        for (i in 1..10) LocalBackupNextAction.accept(Form().apply { formId = "$i"; name = "课表$i"; section = 10 })
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        recovery.findViewById<View>(R.id.sourceTv).performClick()
        val list = recovery.findViewById<ListView>(R.id.localListView)
        tick(rows(list)[0])
        // Twenty scrolls of 60 px down and then back, with rows() idling after each pass, make the
        // list recycle its row views. The recovery must still restore only the one ticked backup.
        repeat(20) { list.scrollListBy(60) }
        rows(list)
        repeat(20) { list.scrollListBy(-60) }
        rows(list)
        recovery.findViewById<View>(R.id.recoveryBtn).performClick()
        assertEquals("成功恢复1个课表", toast())
    }

    @Test
    fun aServerBackupSwipedAwayIsGoneFromAFreshList() {
        signedIn("eve@example.com")
        timetable("1", "我的课表", "高等数学", "A101")
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        tick(rows(backup.findViewById(R.id.recyclerView))[0])
        backupToServer(backup)

        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        val list = recovery.findViewById<ListView>(R.id.cloudListView)
        // Every event lands at the vertical middle of the first row.
        val y = rows(list)[0].let { it.top + it.height / 2f }
        // Both gestures share this down time as MotionEvent.obtain's downTime; metaState is 0.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) =
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.width * x, y, 0))
        // Down at 90% of the list width, moves left to 20%, then up: a leftward swipe across the
        // row.
        touch(MotionEvent.ACTION_DOWN, 0.9f)
        listOf(0.8f, 0.6f, 0.4f, 0.2f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 0.2f)
        // The open row shows its delete button at the right edge; tap it.
        touch(MotionEvent.ACTION_DOWN, 0.98f)
        touch(MotionEvent.ACTION_UP, 0.98f)
        // Idles so the delete request and its toast finish before the check.
        TestSupport.idle()
        assertEquals("已删除云端备份", toast())

        // A new activity loads the cloud list again, so a count of 0 shows the delete reached the
        // server, not just the old adapter.
        val fresh = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        assertEquals(0, fresh.findViewById<ListView>(R.id.cloudListView).adapter.count)
    }

    @Test
    fun aServerBackupWithoutLoginSendsTheUserToLogIn() {
        timetable("1", "我的课表", "高等数学", "A101")
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        tick(rows(backup.findViewById(R.id.recyclerView))[0])
        backup.findViewById<View>(R.id.cloudBtn).performClick()
        // With no signedIn call, the cloud button starts LoginActivity instead of showing the
        // snackbar that backupToServer expects.
        assertEquals(LoginActivity::class.java.name, shadowOf(backup).nextStartedActivity.component!!.className)
    }

    /** Saves timetable "1" and shares it from 我的课表, then leaves a fresh install. */
    private fun shareThenFreshInstall() {
        timetable("1", "我的课表", "高等数学", "A101")
        val forms = Robolectric.buildActivity(MyFormsActivity::class.java).setup().get()
        // The share button of the first row puts a share text on the clipboard.
        rows(forms.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.shareBtn).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Nobody is logged in here, so the text names the unregistered sender.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("分享来自 未注册用户 的课表"))

        // A fresh install: its own empty first timetable, nothing else.
        Select().from(Form::class.java).queryList().forEach { it.delete() }
        // clearAll wipes every setting, so enableWeekend has to be set again afterwards.
        Config(app).clearAll()
        Config(app).set("enableWeekend", true)
        // The new form reuses id "1", so the import has to add a second form rather than overwrite
        // this one; the last test counts two forms.
        Form().apply { formId = "1"; name = "新课表"; section = 10 }.save()
        // Makes the new empty form the current timetable, as on a real first start.
        App.formId = "1"
    }

    @Test
    fun aSharedTimetableImportsFromTheClipboardOnAFreshInstall() {
        shareThenFreshInstall()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two seconds of looper time let MainActivity read the clipboard and show its import
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val submit = ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitBtn)
        submit.performClick()
        assertEquals("导入成功", toast())
        // A second click on the same submit button comes before the main screen shows the imported
        // timetable's name and cell.
        submit.performClick()
        TestSupport.idle()
        assertEquals("我的课表", main.findViewById<TextView>(R.id.formNameTv).text.toString())
        assertTrue(TestSupport.texts(main.window.decorView).contains("高等数学\n@A101"))
    }

    @Test
    fun aSecondTapWhileASharedTimetableImportsBringsItInOnce() {
        shareThenFreshInstall()
        // rxReset runs before the main screen is built, so the import no longer uses the Rx setup
        // from setUp. The sleeping and polling below allow for that.
        rxReset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val submit = ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitBtn)
        submit.performClick()
        // Two clicks in a row, with no idling between them, so the second lands while the first
        // import may still be running.
        submit.performClick()
        // Polls up to 200 times, 20 ms apart, idling the looper until the success toast appears.
        repeat(200) { if (ShadowToast.getTextOfLatestToast() != "导入成功") { Thread.sleep(20); TestSupport.idle() } }
        // The extra 1.5 s lets a second import finish, if one started, before the forms are
        // counted.
        Thread.sleep(1500)
        TestSupport.idle()
        // Two forms: the fresh install's own plus one imported copy, not two copies.
        assertEquals(2, Select().from(Form::class.java).queryList().size)
    }
}
