/*
 * Screen for creating, editing or first-time initializing a timetable form, chosen by the integer
 * "type" extra (EDIT, NEW or INIT). onCreate reads that mode, loads the stored Form when editing
 * and shows or hides views to suit it. Two wheel dialogs write the chosen section count and first
 * week into the section and week fields. The toolbar add action reads those fields and the name
 * text and saves a Form through DBFlow, then opens MyFormsActivity; for INIT it also seeds
 * class-time settings in Config and opens MainActivity instead. The action uses the fields as last
 * set, so dialog choices only count if made before it runs.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.dialog.WheelViewDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_new_form.*

class NewFormActivity : AppCompatActivity() {
    // Mode from the intent extra; it defaults to 0, which equals EDIT, when the extra is missing.
    private var type = 0
    // Assigned only in the EDIT branch of onCreate; the NEW and INIT paths never read it.
    private lateinit var formId: String
    // Number of class sections per day, 1 to 16 through the dialog; NEW and INIT keep 12 unless
    // changed, while EDIT overwrites it with the stored form's value.
    private var section = 12
    // First week number, 1 to 24; only the INIT save path consumes it.
    private var week = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_form)

        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        type = intent.getIntExtra("type", 0)
        when (type) {
            EDIT -> {
                formId = intent.getStringExtra("formId")
                // Loads the form being edited so its name and section count prefill the views, and
                // copies section so the wheel dialog opens at the stored position.
                val form = Select().from(Form::class.java)
                        .where(Form_Table.formId.eq(formId)).querySingle()!!
                section = form.section
                formNameView.setText(form.name)
                sectionTv.text = "${form.section}"
                // Moves the cursor to the end of the loaded name.
                formNameView.setSelection(form.name.length)
                titleTv.text = "编辑课表"
            }
            NEW -> {
                titleTv.text = "新建课表"
                warnView.visibility = View.GONE
            }
            INIT -> {
                titleTv.text = "初始化课表"
                // Only initialization asks for the starting week, so the week picker is revealed
                // here.
                weekView.visibility = View.VISIBLE
                warnView.visibility = View.GONE
                formNameView.setText("默认")
                // Index 2 is the end of the two-character default name set just above.
                formNameView.setSelection(2)
            }
        }
        sectionBtn.setOnClickListener{
            sectionDialogShow()
        }
        weekBtn.setOnClickListener{
            firstWeekDialogShow()
        }
    }

    // Offers weeks 1 to 24; the wheel index is zero-based, so week 5 opens the wheel at index 4
    // and a pick at index 9 stores week 10.
    private fun firstWeekDialogShow() {
        val items = ArrayList<String>()
        for (i in 1..24)
            items.add("第 $i 周")
        val dialog = WheelViewDialog(this, items, "设置周数", week - 1)
        dialog.setOnClickListener{
            week = it + 1
            weekTv.text = "第 $week 周"
        }
        dialog.show()
    }

    // Same index mapping over 1 to 16 sections, e.g. the default 12 starts the wheel at index 11
    // and a pick at index 7 stores 8 sections.
    private fun sectionDialogShow() {
        val items = ArrayList<String>()
        for (i in 1..16)
            items.add("$i 节")
        val dialog = WheelViewDialog(this, items, "设置节数", section - 1)
        dialog.setOnClickListener{
            section = it + 1
            sectionTv.text = "$section 节"
        }
        dialog.show()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.addcourse_menu, menu)
        return true
    }

    // Acts only on the add button; an empty name shows a toast and returns false, leaving the
    // screen open with nothing saved.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.btn_toolbar_addCourse) {
            if (formNameView.text.isEmpty()) {
                Toast.makeText(this, "课表名称不能为空", Toast.LENGTH_SHORT).show()
                return false
            }
            when (type) {
                EDIT -> {
                    val form = Select().from(Form::class.java)
                            .where(Form_Table.formId.eq(formId)).querySingle()
                    // Local copy of the chosen section count, used both for the cleanup query and
                    // for the form update.
                    val section = section
                    // Remove courses that no longer fit into the reduced number of sections
                    val courses = Select().from(CourseItem::class.java)
                            .where(CourseItem_Table.formId.eq(formId))
                            .and(CourseItem_Table.sectionEnd.greaterThan(section))
                            .queryList()
                    // Each CourseItem that ends past the new count is deleted along with its
                    // Course matched by courseId; with section 10, an item ending at 11 goes and
                    // one ending at 10 stays.
                    for (course in courses) {
                        val realCourse = Select().from(Course::class.java)
                                .where(Course_Table.courseId.eq(course.courseId)).querySingle()
                        realCourse?.delete()
                        course.delete()
                    }
                    // Sets the shared App flag that course data changed, which other code can
                    // read.
                    App.changeCourse = true
                    form?.section = section
                    form?.name = formNameView.text.toString()
                    form?.update()
                    if (callingActivity == null) startActivity(Intent(this, MyFormsActivity::class.java))
                    finish()
                }
                NEW -> {
                    val form = Form()
                    form.section = section
                    form.name = formNameView.text.toString()
                    form.save()
                    if (callingActivity == null) startActivity(Intent(this, MyFormsActivity::class.java))
                    finish()
                }
                INIT -> {
                    val form = Form()
                    form.section = section
                    form.name = formNameView.text.toString()
                    // The initial form always gets the fixed id "1", which is then stored in
                    // Config and App.formId as the current form.
                    form.formId = "1"
                    form.save()

                    val config = Config(this)

                    // Default class times for the regular and the summer schedule
                    config["classTime_1"] = "08:30~09:10"
                    config["classTime_2"] = "09:20~10:00"
                    config["classTime_3"] = "10:20~11:00"
                    config["classTime_4"] = "11:10~11:50"
                    config["classTime_5"] = "14:00~14:40"
                    config["classTime_6"] = "14:50~15:30"
                    config["classTime_7"] = "15:50~16:30"
                    config["classTime_8"] = "16:40~17:20"
                    config["classTime_9"] = "19:00~19:40"
                    config["classTime_10"] = "19:40~20:20"
                    config["classTime_11"] = "20:30~21:10"
                    config["classTime_12"] = "21:10~21:45"
                    config["classTime_13"] = "22:00~22:10"
                    config["classTime_14"] = "22:10~22:20"
                    config["classTime_15"] = "22:20~22:30"
                    config["classTime_16"] = "22:30~22:40"

                    // The summer entries match the regular ones except sections 5 to 8, which
                    // start 30 minutes later in the afternoon.
                    config["summerTime_1"] = "08:30~09:10"
                    config["summerTime_2"] = "09:20~10:00"
                    config["summerTime_3"] = "10:20~11:00"
                    config["summerTime_4"] = "11:10~11:50"
                    config["summerTime_5"] = "14:30~15:10"
                    config["summerTime_6"] = "15:20~16:00"
                    config["summerTime_7"] = "16:20~17:00"
                    config["summerTime_8"] = "17:10~17:50"
                    config["summerTime_9"] = "19:00~19:40"
                    config["summerTime_10"] = "19:40~20:20"
                    config["summerTime_11"] = "20:30~21:10"
                    config["summerTime_12"] = "21:10~21:45"
                    config["summerTime_13"] = "22:00~22:10"
                    config["summerTime_14"] = "22:10~22:20"
                    config["summerTime_15"] = "22:20~22:30"
                    config["summerTime_16"] = "22:30~22:40"

                    // Records in Config that first start is done, along with the active form id
                    // and the app's version code.
                    config["firstStart"] = false
                    config["formId"] = form.formId
                    config["versionCode"] = ContextHelper.getVersionCode()
                    App.formId = form.formId

                    Utils.setCourseHeightAdaptive()
                    // Passes on the starting week picked in the week dialog, 1 when untouched.
                    Utils.setNumOfWeeks(week)

                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                    // INIT returns true here, while EDIT and NEW fall through to the superclass
                    // result below.
                    return true
                }
            }
            return super.onOptionsItemSelected(item)
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }


    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // Values for the "type" extra; EDIT is 0, the same value used when no extra is passed.
    companion object {
        const val EDIT = 0
        const val NEW = 1
        const val INIT = 2
    }
}
