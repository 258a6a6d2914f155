/*
 * Settings screen that loads the current form and stored Config values into its rows, then writes
 * user changes back through Config and Utils. Row buttons go through onClick to a switch toggle, a
 * wheel or date dialog, or another activity, and the switch listeners do the saving. After each
 * change it sets App flags such as changeCourse so other screens rebuild, and calls
 * Utils.updateWidget. Lowering the section count also deletes courses that run past the new count.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.Select
import com.rey.material.app.DatePickerDialog
import com.rey.material.app.DialogFragment
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.dialog.UpdateDialog
import com.quamevan.timetable.ui.dialog.WheelViewDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_setting.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SettingActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        initial()
    }

    /**
     * Switch states are set from Config before their listeners are attached, so loading the saved
     * values does not trigger any writes or App flags.
     */
    private fun initial() {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        sectionBtn.setOnClickListener(this)
        updateBtn.setOnClickListener(this)
        feedbackBtn.setOnClickListener(this)
        enableWeekendBtn.setOnClickListener(this)
        nextWeekBtn.setOnClickListener(this)
        weekBtn.setOnClickListener(this)
        classTimeBtn.setOnClickListener(this)
        ignoreWeekendBtn.setOnClickListener(this)
        schoolDateBtn.setOnClickListener(this)

        //获取表格信息
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()

        //初始化信息，设置控件
        val config = Config(this)
        weekTv.text = "第 ${Utils.getNumOfWeeks()} 周"
        // If setTime was never stored, the current time is shown as the school date.
        schoolDateTv.text = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(config["setTime", System.currentTimeMillis()])
        sectionTv.text = form?.section.toString()
        enableWeekendSwitch.isChecked = config["enableWeekend", false]
        nextWeekSwitch.isChecked = config["enableNextWeek", true]
        ignoreWeekendSwitch.isChecked = config["enableFuture", false]

        //开始监听
        enableWeekendSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Turning the weekend on stores ctvSize 13 (14 when off) and forces ignoreWeekend
                // off. That fires its listener, which stores enableFuture false, so the two
                // options never stay on together.
                config["ctvSize"] = 13
                ignoreWeekendSwitch.isChecked = false
            } else {
                config["ctvSize"] = 14
            }
            config["enableWeekend"] = isChecked
            App.changeCourse = true
        }
        nextWeekSwitch.setOnCheckedChangeListener { _, isChecked ->
            config["enableNextWeek"] = isChecked
            // Any next-week change marks the list and the courses for rebuilding. If changeUnit is
            // pending, the cached currentWeekList is also dropped and the wheel is flagged to
            // rebuild.
            App.changeList = true
            App.changeCourse = true
            if (App.changeUnit) {
                App.currentWeekList = null
                App.changeUnit = false
                App.changeWheel = true
            }
            Utils.updateWidget()
        }
        ignoreWeekendSwitch.setOnCheckedChangeListener { _, isChecked ->
            //周末开启时不允许跳过周末，延迟复位开关
            if (enableWeekendSwitch.isChecked && isChecked) {
                ignoreWeekendSwitch.postDelayed({
                    ignoreWeekendSwitch.isChecked = false
                    Toast.makeText(this, "周末开启状态下不能跳过", Toast.LENGTH_SHORT).show()
                }, 300)
            } else {
                config["enableFuture"] = isChecked
            }
        }
    }

    override fun onClick(v: View?) {
        // Each view is matched against the synthetic view properties. Row buttons only toggle
        // their switch, so saving stays in the switch listeners.
        when (v) {
            enableWeekendBtn -> enableWeekendSwitch.toggle()
            nextWeekBtn -> nextWeekSwitch.toggle()
            updateBtn -> UpdateDialog(this).show()
            sectionBtn -> {
                sectionDialogShow()
            }
            feedbackBtn -> {
                // This assigns the activity's own intent property before starting the target
                // screen.
                intent = Intent(this, FeedbackActivity::class.java)
                startActivity(intent)
            }
            classTimeBtn -> {
                intent = Intent(this, ClassTimeActivity::class.java)
                startActivity(intent)
            }
            weekBtn -> {
                firstWeekDialogShow()
            }
            ignoreWeekendBtn -> ignoreWeekendSwitch.toggle()
            schoolDateBtn -> {
                schoolDateDialogShow()
            }
        }
    }

    /**
     * Describe: 显示当前周数设置框
     */
    private fun firstWeekDialogShow() {
        // The wheel lists weeks 1 to 24, and its index is the week minus one, so current week 5
        // preselects index 4.
        val weekArray = ArrayList<String>()
        for (i in 1..24) {
            weekArray.add("第 $i 周")
        }
        val weekDialog = WheelViewDialog(this, weekArray, "设置周数", Utils.getNumOfWeeks() - 1)
        weekDialog.setOnClickListener(object : WheelViewDialog.OnClickListener {
            override fun onClick(currentIndex: Int) {
                val week = currentIndex + 1
                Utils.setNumOfWeeks(week)
                weekTv.text = "第 $week 周"
                // The date label is read from setTime again after setNumOfWeeks, so it shows
                // whatever date that call left stored.
                schoolDateTv.text = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Config(this@SettingActivity)["setTime", System.currentTimeMillis()])
                Toast.makeText(this@SettingActivity, "设置成功", Toast.LENGTH_SHORT).show()
                Utils.updateWidget()
                //激活改变课程表
                App.changeCourse = true
            }
        })
        weekDialog.show()
    }

    /**
     * Describe: 显示开学日期设置框
     */
    private fun schoolDateDialogShow() {
        val builder = object : DatePickerDialog.Builder() {
            override fun onPositiveActionClicked(fragment: DialogFragment) {
                val dialog = fragment.dialog as DatePickerDialog
                val calendar = Calendar.getInstance()
                calendar.time = Date(dialog.date)
                // DAY_OF_WEEK 2 is Calendar.MONDAY. Any other day returns before setSchoolDate and
                // super, so nothing is saved.
                if (calendar[Calendar.DAY_OF_WEEK] != Calendar.MONDAY) {
                    Toast.makeText(this@SettingActivity, "请选择星期一作为开学日期", Toast.LENGTH_SHORT).show()
                    return
                }
                Utils.setSchoolDate(dialog.date)
                schoolDateTv.text = dialog.getFormattedDate(SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()))
                // The week label is recomputed from the newly stored school date.
                weekTv.text = "第 ${Utils.getNumOfWeeks()} 周"
                Toast.makeText(this@SettingActivity, "设置成功", Toast.LENGTH_SHORT).show()
                super.onPositiveActionClicked(fragment)
            }
        }
        builder.positiveAction("确定").negativeAction("取消")
        val fragment = DialogFragment.newInstance(builder)
        fragment.show(supportFragmentManager, null)
    }

    /**
     * Describe: 显示节数设置框
     */
    private fun sectionDialogShow() {
        val sectionArray = ArrayList<String>()
        for (i in 1..16) {
            sectionArray.add("$i 节")
        }
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()
        // The form row for App.formId must exist, or form!! throws. Section count 8 preselects
        // index 7.
        val sectionDialog = WheelViewDialog(this, sectionArray, "设置节数", form!!.section - 1)
        sectionDialog.setOnClickListener(object : WheelViewDialog.OnClickListener {
            override fun onClick(currentIndex: Int) {
                val section = currentIndex + 1
                Utils.setSection(section)
                var flag = false    //用于判定是否删除了课程
                // Every CourseItem of this form whose sectionEnd is above the new count is deleted
                // together with its Course. For example, setting 10 removes items ending at 11 or
                // 12, and flag picks the toast text.
                val courses = Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(App.formId)).and(CourseItem_Table.sectionEnd.greaterThan(section)).queryList()
                for (courseItem in courses) {
                    val course = Select().from(Course::class.java).where(Course_Table.courseId.eq(courseItem.courseId)).querySingle()
                    course?.delete()
                    courseItem.delete()
                    flag = true
                }
                form.section = section
                sectionTv.text = section.toString()
                if (flag) {
                    Toast.makeText(this@SettingActivity, "设置成功，超出节数课程已删除", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@SettingActivity, "设置成功", Toast.LENGTH_SHORT).show()
                }
                Utils.updateWidget()
                //激活改变课程表
                App.changeCourse = true
            }
        })
        sectionDialog.show()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Leaving the screen calls Utils.updateWidget once more, after whatever settings were
        // changed here.
        Utils.updateWidget()
    }

}
