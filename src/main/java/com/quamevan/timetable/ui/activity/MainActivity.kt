/*
 * Runs the main timetable screen: a ViewPager with 24 CourseFragment pages, one per week, kept in
 * step with a horizontal week strip and a week label. onCreate wires views and listeners once
 * through initial() and schedules UpdateJob. onResume then refreshes the background, form name,
 * current week, pages and login state, guided by the App.changeBg and App.changeCourse flags that
 * onCreate raises and onResume clears after use. Drawer buttons only record the tapped view in
 * onClick, and the matching screen opens in onDrawerClosed. A matching plain-text clipboard entry
 * opens an import dialog.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.adapter.FragAdapter
import com.quamevan.timetable.ui.adapter.SwitchFormAdapter
import com.quamevan.timetable.ui.adapter.WeeksAdapter
import com.quamevan.timetable.ui.dialog.ImportDialog
import com.quamevan.timetable.ui.dialog.SwitchFormDialog
import com.quamevan.timetable.ui.fragment.CourseFragment
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Listeners
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.quamevan.timetable.widget.service.UpdateJob
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.regex.Pattern

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds one CourseFragment per week, 1 to 24, and is refilled in onResume whenever
     * App.changeCourse is set; FragAdapter is built over this same list.
     */
    private val fragments = ArrayList<CourseFragment>()
    private var adapter: FragAdapter? = null
    private var weeksAdapter: WeeksAdapter? = null
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Drawer button tapped last; onClick sets it and onDrawerClosed acts on it and clears it, so
     * null means the drawer closed with nothing pending.
     */
    private var clickedView: View? = null
    /**
     * True once the pull-down header has vibrated during the current drag; it resets when the
     * header offset returns to 0, so each pull vibrates once.
     */
    private var vibrate = false
    private lateinit var config: Config
    /**
     * Current week from Utils.getNumOfWeeks, reloaded on every resume; it serves as the reference
     * for the label text in onPageSelected.
     */
    private var numOfWeek: Int = 0
    /**
     * Week being shown, counted from 1; the pager page and the week strip position are both
     * selectedWeek - 1.
     */
    var selectedWeek: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBarUtil.setColorNoTranslucentForDrawerLayout(this, drawerLayout, ContextHelper.getColor(R.color.colorPrimary))
        MobclickAgent.enableEncrypt(true)


        // Must run before onResume, which reads config and weeksAdapter that initial() creates.
        initial()
        // Both flags start true so the first onResume loads the background and builds the pages.
        App.changeCourse = true
        App.changeBg = true
        // JobScheduler needs API 21, so older devices schedule no update job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val mJobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Job id 1 runs UpdateJob; scheduling a job with an id already in use replaces the
            // earlier job.
            val mJobBuilder = JobInfo.Builder(1, ComponentName(packageName, UpdateJob::class.java.name))
            // From API 24 this is a one-shot job with minimum latency and deadline both 5000 ms
            // and linear backoff; below that a periodic job with a 5000 ms interval is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mJobBuilder.setMinimumLatency(5 * 1000)
                mJobBuilder.setOverrideDeadline(5 * 1000)
                mJobBuilder.setBackoffCriteria(5 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
            } else {
                mJobBuilder.setPeriodic((5 * 1000).toLong())
            }
            // A persisted job stays scheduled across device reboots.
            mJobBuilder.setPersisted(true)
            mJobScheduler.schedule(mJobBuilder.build())
        }
    }

    public override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)

        // The image file is read only while App.changeBg is set, and the flag is cleared
        // afterwards, so later resumes skip the read.
        if (App.changeBg) {
            container.background = null
            try {
                // The background is bg.jpg in the app's external files directory; if the file is
                // absent the container stays without a background.
                val path = getExternalFilesDir(null).toString() + "/bg.jpg"
                if (File(path).exists()) {
                    val drawable = Drawable.createFromPath(path)
                    // The stored bgAlpha (default 200) is inverted: 200 gives drawable alpha 55,
                    // so a higher setting makes the image fainter. mutate() keeps the change off
                    // other drawables that share its state.
                    val alpha = Config(this).get("bgAlpha", 200)
                    drawable.mutate().alpha = 255 - alpha
                    container.background = drawable
                }
            } catch (e: Exception) {
                container.background = null
                e.printStackTrace()
            }


            App.changeBg = false
        }

        // Looks up the active form by App.formId; when no row matches, a fixed default label is
        // shown.
        val form: Form? = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()
        if (form != null) formNameTv.text = form.name
        else formNameTv.text = "默认"

        // Every resume recentres on the current week, dropping any week the user had browsed to
        // before leaving.
        numOfWeek = Utils.getNumOfWeeks()
        selectedWeek = numOfWeek

        weekTv.text = "第 $selectedWeek 周"
        val dayOfWeek = Utils.getCurrentDay()
        // On days numbered above 5, with weekend display off, numOfWeek at most 23 and
        // enableFuture on, next week is shown with an early-display label; e.g. numOfWeek 7 on day
        // 6 selects week 8. Above week 23 nothing changes, so selectedWeek stays within the 24
        // pages.
        if (dayOfWeek > 5) {
            val enableWeekend = config.get("enableWeekend", false)
            if (numOfWeek > 23) {
            } else if (!enableWeekend) {
                val enableFuture = config.get("enableFuture", false)
                if (enableFuture) {
                    selectedWeek++
                    weekTv.text = "第 $selectedWeek 周（提前显示）"
                }
            }
        }
        // Set here and again after any page rebuild below, so the pager opens on the selected week
        // either way.
        viewPager.currentItem = selectedWeek - 1
        weeksAdapter?.selectedWeek = selectedWeek
        weeksAdapter?.numOfWeek = numOfWeek
        refreshLayout.closeHeaderOrFooter()
        // Offsets the selected item by half the screen width minus 35dp so that it sits near the
        // middle of the strip; the same offset is used in onPageSelected and after a refresh.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(selectedWeek - 1, Utils.getScreenWidth() / 2 - Utils.dp2px(35f))

        // Pages are recreated only when App.changeCourse is set; the adapter is created once, and
        // later rebuilds call notifyDataSetChanged on the existing one.
        if (App.changeCourse) {
            fragments.clear()
            for (i in 1..24) {
                val f = CourseFragment.newInstance(i)
                fragments.add(f)
            }
            if (adapter == null) {
                adapter = FragAdapter(supportFragmentManager, fragments)
                viewPager.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }
            viewPager.currentItem = selectedWeek - 1
            App.changeCourse = false
        }

        // With no stored login the username text is left unchanged and the logout button hidden.
        val isLogin = config.get("isLogin", false)
        if (isLogin) {
            usernameTv.text = config.get("username", "点击登录")
            logoutBtn.visibility = View.VISIBLE
        } else {
            logoutBtn.visibility = View.INVISIBLE
        }

        // A shared timetable code in the clipboard offers to import it
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only a plain-text primary clip is examined, and only its first item.
        if (cmb.hasPrimaryClip() && cmb.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            val item = cmb.primaryClip!!.getItemAt(0)
            if (item.text != null){
                val code = item.text.toString()
                // find() allows other text around the match; group 1 becomes the username and
                // group 2 the timetable code for ImportDialog.
                val pattern = Pattern.compile("来自 (.*) 的课表.*轻口令：(.*)")
                val match = pattern.matcher(code)
                if (match.find()) {
                    // The clipboard is emptied first, so the same text does not open the dialog
                    // again on the next resume.
                    cmb.setPrimaryClip(ClipData.newPlainText(null, null))
                    val username = match.group(1)
                    val timetable = match.group(2)
                    val importDialog = ImportDialog(this, username, timetable)
                    // The imported timetable shows once the dialog closes.
                    importDialog.setOnDismissListener { onResume() }
                    // The dialog is shown after a 1000 ms delay.
                    Handler().postDelayed({ importDialog.show() }, 1000)
                }
            }
        }

    }

    /**
     * Sets up click routing, the toolbar, the week strip, the pull header, the drawer and the
     * pager once, from onCreate.
     */
    private fun initial() {
        config = Config(this)
        // These views all route to onClick, which decides whether they act at once or after the
        // drawer closes.
        switchFormBtn.setOnClickListener(this)
        myCoursesBtn.setOnClickListener(this)
        customBtn.setOnClickListener(this)
        importBtn.setOnClickListener(this)
        settingBtn.setOnClickListener(this)
        finishBtn.setOnClickListener(this)
        aboutBtn.setOnClickListener(this)
        backupBtn.setOnClickListener(this)
        myFormsBtn.setOnClickListener(this)
        usernameTv.setOnClickListener(this)
        logoutBtn.setOnClickListener(this)

        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Toolbar height is only known after layout, so a posted runnable reads it and stores it
        // in App.toolbarHeight.
        toolbar.post {
            App.toolbarHeight = toolbar.height
        }

        weeksAdapter = WeeksAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayout.HORIZONTAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = weeksAdapter
        // Tapping week position p selects week p + 1 and moves the pager with animation;
        // onPageSelected then updates the label and recentres the strip.
        weeksAdapter?.itemClickListener = object : WeeksAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                selectedWeek = position + 1
                weeksAdapter?.selectedWeek = selectedWeek
                viewPager.setCurrentItem(selectedWeek - 1, true)
            }
        }


        refreshLayout.setOnMultiListener(object : Listeners.OnRefreshListener() {
            override fun onHeaderMoving(header: RefreshHeader, isDragging: Boolean, percent: Float, offset: Int, headerHeight: Int, extendHeight: Int) {
                if (!vibrate) {
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(10)
                    vibrate = true
                }
                if (offset == 0) vibrate = false
                // While the header is refreshing, pulling it back below its full height ends the
                // refresh.
                if (refreshLayout.state == RefreshState.Refreshing) {
                    if (offset < headerHeight) refreshLayout.finishRefresh()
                }
            }

            override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
                // When the header returns to idle, the strip is recentred on selectedWeek with the
                // same offset used elsewhere.
                if (newState == RefreshState.None) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    lm.scrollToPositionWithOffset(selectedWeek - 1, Utils.getScreenWidth() / 2 - Utils.dp2px(35f))
                }
            }
        })

        drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // Matched by view identity against the drawer buttons; clickedView is cleared
                // afterwards, so a later close by swipe opens nothing.
                when (clickedView) {
                    myCoursesBtn -> {
                        val intent = Intent(this@MainActivity, MyCoursesActivity::class.java)
                        intent.putExtra("formId", App.formId)
                        startActivity(intent)
                    }
                    myFormsBtn -> {
                        startActivity(Intent(this@MainActivity, MyFormsActivity::class.java))
                    }
                    customBtn -> {
                        startActivity(Intent(this@MainActivity, CustomActivity::class.java))
                    }
                    settingBtn -> {
                        startActivity(Intent(this@MainActivity, SettingActivity::class.java))
                    }
                    importBtn -> {
                        startActivity(Intent(this@MainActivity, ImportActivity::class.java))
                    }
                    backupBtn -> {
                        startActivity(Intent(this@MainActivity, BackupActivity::class.java))
                    }
                    aboutBtn -> {
                        startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                    }
                    finishBtn -> {
                        finish()
                    }
                    // The username row opens login only when nobody is logged in.
                    usernameTv -> {
                        val isLogin = config.get("isLogin", false)
                        if (!isLogin) {
                            intent = Intent(this@MainActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }
                clickedView = null
            }
        }
        drawerLayout.addDrawerListener(drawerToggle)

        // Keeps four pages on each side of the current one alive, so nearby weeks are not
        // recreated while swiping.
        viewPager.offscreenPageLimit = 4
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(index: Int) {
                selectedWeek = index + 1
                // Any week other than numOfWeek is labelled as not the current week, except next
                // week under the same early-display conditions as in onResume; e.g. numOfWeek 7,
                // day above 5, weekend off and enableFuture on gives page 8 the early label.
                if (selectedWeek == numOfWeek) weekTv.text = "第 $selectedWeek 周"
                else {
                    val enableWeekend = config.get("enableWeekend", false)
                    val dayOfWeek = Utils.getCurrentDay()
                    if (dayOfWeek > 5 && !enableWeekend && numOfWeek <= 23 && selectedWeek == numOfWeek + 1 && config.get("enableFuture", false)) {
                        weekTv.text = "第 $selectedWeek 周（提前显示）"
                    } else {
                        weekTv.text = "第 $selectedWeek 周（非本周）"
                    }
                }
                weeksAdapter?.selectedWeek = selectedWeek
                // With the header idle the strip jumps straight to the centred position; during a
                // pull or refresh it only smooth-scrolls the item into view.
                if (refreshLayout.state == RefreshState.None) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    lm.scrollToPositionWithOffset(index, Utils.getScreenWidth() / 2 - Utils.dp2px(35f))
                } else {
                    recyclerView.smoothScrollToPosition(index)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    override fun onClick(v: View?) {
        // switchFormBtn and logoutBtn act at once; any other view closes the drawer and is saved
        // in clickedView for onDrawerClosed.
        when {
            v === switchFormBtn -> {
                val dialog = SwitchFormDialog(this, true)
                // Adding a form from the dialog dismisses it and opens NewFormActivity with type
                // NEW.
                dialog.onAddFormClick = object : SwitchFormAdapter.OnAddFormClick {
                    override fun onClick() {
                        dialog.dismiss()
                        val intent = Intent(this@MainActivity, NewFormActivity::class.java)
                        intent.putExtra("type", NewFormActivity.NEW)
                        startActivity(intent)
                    }
                }
                dialog.show()
            }
            v === logoutBtn -> {
                // Logout clears the stored login flag and credentials and resets the header to the
                // login prompt.
                config.set("isLogin", false)
                config.set("username", null)
                config.set("password", null)
                config.set("email", null)
                Toast.makeText(this, "已注销", Toast.LENGTH_SHORT).show()
                usernameTv.text = "点击登录"
                logoutBtn.visibility = View.INVISIBLE
            }
            else -> {
                drawerLayout.closeDrawers()
                clickedView = v
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Matches the toolbar drawer icon to the drawer's restored open or closed state.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button toggles the drawer; menu_add opens AddCourseActivity for the current
            // form with request code 0.
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START)
                } else {
                    drawerLayout.openDrawer(Gravity.START)
                }
            }
            R.id.menu_add -> {
                val intent = Intent(this, AddCourseActivity::class.java)
                intent.putExtra("formId", App.formId)
                startActivityForResult(intent, 0)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked: codes 1, 2 and 3 each show their own confirmation
        // toast, and any other code shows nothing.
        when (resultCode) {
            1 -> Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show()
            2 -> Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
            3 -> Toast.makeText(this, "编辑成功", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 1)
    }

}
