/*
 * Lets the user edit the start and end times of each class section of the current form, plus the
 * related display and reminder settings, all kept in Config. The form's section count decides how
 * many rows are shown. Rows are found by generated view ids and filled from the summer or the
 * normal key set, depending on isSummer. Time edits go through ClassTimeDialog and
 * ClassTimeDialogListener, which only change the row's text view and set isChange. Times are
 * stored only when the toolbar action has checked neighbouring rows for overlap. The switches
 * store their settings at once, and the reminder switch depends on calendar permissions.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.Select
import com.rey.material.widget.Switch
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.dialog.ClassTimeDialog
import com.quamevan.timetable.ui.dialog.InfoDialog
import com.quamevan.timetable.ui.dialog.WheelViewDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.CalendarUtil
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

class ClassTimeActivity : AppCompatActivity() {

    /**
     * Set by ClassTimeDialogListener once any row is edited; on save it decides whether calendar
     * reminders must be rebuilt.
     */
    var isChange = false
    private var isSummer = false
    /**
     * Queried once when the activity is constructed; the code needs a row for App.formId with a
     * non-null section, or the !! in initial and onOptionsItemSelected throws.
     */
    private val form: Form? = Select().from(Form::class.java)
            .where(Form_Table.formId.eq(App.formId))
            .querySingle()
    private val config: Config = Config(ContextHelper.getContext())
    /**
     * Duration handed to the next ClassTimeDialog, replaced by each dialog result so later edits
     * start from the last chosen length.
     */
    var lastDuration = 40

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_time)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        initial()
    }

    private fun initial() {
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.icon_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        isSummer = config.get("isSummer", false)
        // Rows 1..section each need views named classTimeBtnN and classTimeViewN in the layout;
        // each row's text comes from summerTime_N or classTime_N, with the same default.
        for (i in 1..form?.section!!) {
            val classTimeBtn: RelativeLayout = findViewById(resources.getIdentifier("classTimeBtn${i}", "id", packageName))
            val classTimeView: TextView = findViewById(resources.getIdentifier("classTimeView${i}", "id", packageName))
            if (isSummer)
                classTimeView.text = config.get("summerTime_${i}", "08:30~09:10")
            else
                classTimeView.text = config.get("classTime_${i}", "08:30~09:10")
            classTimeBtn.visibility = View.VISIBLE
            classTimeBtn.setOnClickListener {
                // Opens the time picker for this section; the result is written back into its text view
                val dialog = ClassTimeDialog(this, classTimeView.text.toString(), lastDuration)
                dialog.onClickListener = ClassTimeDialogListener(this, classTimeView)
                dialog.show()
            }
        }

        findViewById<Switch>(R.id.summerTimeSwitchView).isChecked = isSummer
        findViewById<RelativeLayout>(R.id.summerTimeView).setOnClickListener {
            findViewById<Switch>(R.id.summerTimeSwitchView).toggle()
        }
        // Switching reloads every row from the other key set, so times edited but not yet saved
        // through the toolbar action are replaced on screen.
        findViewById<Switch>(R.id.summerTimeSwitchView).setOnCheckedChangeListener { _, isChecked ->
            isSummer = isChecked
            config.set("isSummer", isChecked)
            for (i in 1..form!!.section!!) {
                val classTimeView: TextView = findViewById(resources.getIdentifier("classTimeView${i}", "id", packageName))
                if (isSummer)
                    classTimeView.text = config.get("summerTime_${i}", "08:30~09:10")
                else
                    classTimeView.text = config.get("classTime_${i}", "08:30~09:10")
            }
            if (isChecked) {
                findViewById<TextView>(R.id.titleTv).text = "设置夏令时"
                Toast.makeText(this, "已切换到夏令时", Toast.LENGTH_SHORT).show()
            } else {
                findViewById<TextView>(R.id.titleTv).text = "设置时间"
                Toast.makeText(this, "已切换到正常时间", Toast.LENGTH_SHORT).show()
            }
            App.changeCourse = true
        }

        // Clicking the row only toggles the switch; the checked-change listener stores the value,
        // so both paths save the same way.
        findViewById<Switch>(R.id.breakTimeSwitchView).isChecked = config.get("showBreakTime", false)
        findViewById<RelativeLayout>(R.id.breakTimeView).setOnClickListener {
            findViewById<Switch>(R.id.breakTimeSwitchView).toggle()
        }
        findViewById<Switch>(R.id.breakTimeSwitchView).setOnCheckedChangeListener { _, isChecked ->
            config.set("showBreakTime", isChecked)
            App.changeCourse = true
        }

        findViewById<Switch>(R.id.showTimeSwitchView).isChecked = config.get("enableClassTime", true)
        findViewById<RelativeLayout>(R.id.showTimeView).setOnClickListener {
            findViewById<Switch>(R.id.showTimeSwitchView).toggle()
        }
        findViewById<Switch>(R.id.showTimeSwitchView).setOnCheckedChangeListener { _, isChecked ->
            config.set("enableClassTime", isChecked)
            App.changeCourse = true
        }

        // With both calendar permissions the switch toggles; when the system reports a rationale
        // should be shown, only a toast appears; otherwise an explanation dialog leads to the
        // permission request.
        findViewById<RelativeLayout>(R.id.notifyView).setOnClickListener {
            if (checkPermission())
                findViewById<Switch>(R.id.notifySwitchView).toggle()
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR))
                Toast.makeText(this, "没有日历访问权限，请到应用设置界面授予权限", Toast.LENGTH_SHORT).show()
            else
                showNotificationDialog()
        }
        // Disabled without permission so it cannot be switched directly, yet it still shows the
        // stored value.
        findViewById<Switch>(R.id.notifySwitchView).isEnabled = checkPermission()
        findViewById<Switch>(R.id.notifySwitchView).isChecked = config.get("enableNotify", false)
        // Turning on stores the flag and writes reminders with CalendarUtil.update; turning off
        // stores it and removes them.
        findViewById<Switch>(R.id.notifySwitchView).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                config.set("enableNotify", true)
                CalendarUtil.update(this, null)
            } else {
                config.set("enableNotify", false)
                CalendarUtil.remove(this, null)
            }
        }

        findViewById<TextView>(R.id.remindTv).text = "${config.get("remindTime", 30)} 分钟前"
        findViewById<RelativeLayout>(R.id.remindView).setOnClickListener {
            val list = ArrayList<String>()
            // Twelve options, 5 to 60 minutes in steps of 5; the start index maps back from the
            // stored value, e.g. the default 30 gives 30 / 5 - 1 = 5.
            for (i in 5..60 step 5)
                list.add("$i 分钟")
            val dialog = WheelViewDialog(this, list, "提醒时间", config.get("remindTime", 30) / 5 - 1)
            dialog.setOnClickListener(object : WheelViewDialog.OnClickListener {
                override fun onClick(currentIndex: Int) {
                    // Inverse of the index mapping: index 5 gives 5 * 5 + 5 = 30 minutes; existing
                    // reminders are rebuilt only while notifications are on.
                    val time = currentIndex * 5 + 5
                    findViewById<TextView>(R.id.remindTv).text = " $time 分钟前"
                    config.set("remindTime", time)
                    if (findViewById<Switch>(R.id.notifySwitchView).isChecked) {
                        CalendarUtil.update(this@ClassTimeActivity, null)
                    }
                }
            })
            dialog.show()
        }
    }

    private fun showNotificationDialog() {
        val dialog = InfoDialog(this, "访问权限", "该功能需要访问您的日历进行提醒")
        dialog.listener = object : InfoDialog.OnClickListener {
            override fun onClick() {
                ActivityCompat.requestPermissions(this@ClassTimeActivity,
                        arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR), REQUEST_NOTIFICATION)
            }
        }
        dialog.show()
    }

    private fun checkPermission(): Boolean {
        // Both write and read calendar access must be granted, matching the two permissions
        // requested together.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_NOTIFICATION -> {
                // Only the first result, WRITE_CALENDAR, is checked; on success the switch is
                // enabled and toggled, which runs its listener and so stores enableNotify and
                // writes reminders.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findViewById<Switch>(R.id.notifySwitchView).isEnabled = true
                    findViewById<Switch>(R.id.notifySwitchView).toggle()
                } else
                    Toast.makeText(this, "没有日历访问权限，无法开启", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.addcourse_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_toolbar_addCourse) {
            // Each row is compared with the next one; texts are expected as HH:MM~HH:MM, e.g.
            // 08:30~09:10. Rows are stored only after every check has passed.
            for (i in 1 until form?.section!!) {
                val classTimeView1: TextView = findViewById(resources.getIdentifier("classTimeView${i}", "id", packageName))
                val classTimeView2: TextView = findViewById(resources.getIdentifier("classTimeView${i + 1}", "id", packageName))
                // These read the first row's end hour (chars 6..8) and end minute (9..11), then
                // the next row's start hour (0..2) and start minute (3..5).
                val endHour1 = classTimeView1.text.toString().substring(6, 8).toInt()
                val endMinute1 = classTimeView1.text.toString().substring(9, 11).toInt()
                val startHour2 = classTimeView2.text.toString().substring(0, 2).toInt()
                val startMinute2 = classTimeView2.text.toString().substring(3, 5).toInt()
                // Overlap when the next row starts in the same hour as this row ends but at an
                // earlier minute, e.g. ending 09:10 and starting 09:05, or when it starts in an
                // earlier hour.
                if (endHour1 == startHour2 && startMinute2 < endMinute1) {
                    Toast.makeText(this, "$i-${i + 1}节时间重叠", Toast.LENGTH_SHORT).show()
                    // Returning false keeps the screen open so the user can correct the times.
                    return false
                }
                if (startHour2 < endHour1) {
                    Toast.makeText(this, "$i-${i + 1}节时间重叠", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            for (i in 1..form!!.section) {
                val classTimeView: TextView = findViewById(resources.getIdentifier("classTimeView${i}", "id", packageName))
                if (isSummer)
                    config.set("summerTime_${i}", classTimeView.text.toString())
                else
                    config.set("classTime_${i}", classTimeView.text.toString())
            }
            Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
            App.changeCourse = true
            // Reminders are rebuilt only when a time was edited and notifications are on.
            if (isChange && findViewById<Switch>(R.id.notifySwitchView).isChecked) {
                CalendarUtil.update(this, null)
            }
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so switch changes, which are stored at once, reach
        // Utils.updateWidget even when times are not saved.
        Utils.updateWidget()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    companion object {
        private const val REQUEST_NOTIFICATION = 1
    }
}
