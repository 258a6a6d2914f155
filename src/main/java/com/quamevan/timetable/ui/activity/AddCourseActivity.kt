/*
 * Collects a new course's name, teacher and a list of lesson slots, then saves them as database
 * rows. Each slot lives in AddTimeAdapter.lessons as a time string of the form "day begin-end 节"
 * and a 24-character week mask. Time and week dialogs edit a slot, and after each edit
 * checkDuplicated compares every pair of slots and warns of an overlap. The toolbar
 * save action checks for an empty name, then the slots again, then overlaps with stored
 * CourseItems through checkExisted. Only then does addCourse write everything on a background
 * thread and finish the screen with result 1.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.OperatorGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.ui.adapter.AddTimeAdapter
import com.quamevan.timetable.ui.dialog.TimeDialog
import com.quamevan.timetable.ui.dialog.WeekDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.CalendarUtil
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_addcourse.*

class AddCourseActivity : AppCompatActivity() {

    // Read from the "formId" intent extra in initial(). It is stamped on the Course and on every
    // CourseItem, and it limits checkExisted to the same timetable.
    lateinit var formId: String
    // Holds the result of the latest checkDuplicated call.
    private var isDuplicated = false
    lateinit var adapter: AddTimeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addcourse)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        // Runs after setContentView because the synthetic view properties used in initial() need
        // the inflated layout.
        initial()
    }

    private fun initial() {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })
        formId = intent.getStringExtra("formId")
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Anchors the list at its bottom, so a row added by adapter.add() shows at the end.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        adapter = AddTimeAdapter(this)
        recyclerView.adapter = adapter
        adapter.setOnClickListener(object : AddTimeAdapter.OnClickListener{
            override fun onTimeClick(tv: TextView, position: Int) {
                val str = tv.text
                // Parses the text shown in the row. The first space-separated token is the day
                // name, and a second token such as "3-4" gives sectionBegin 3 and sectionEnd 4.
                val splited = str.split(" ")
                val day = Utils.weekToInt(splited[0])
                val sectionBegin = Integer.parseInt(splited[1].split("-")[0])
                val sectionEnd = Integer.parseInt(splited[1].split("-")[1])
                val dialog = TimeDialog(this@AddCourseActivity, formId, day, sectionBegin, sectionEnd)
                dialog.show()
                dialog.listener = object : TimeDialog.MyListener{
                    override fun onClick(dayOfWeek: String, begin: String, end: String) {
                        // The same string goes into both the view and lesson.time.
                        // checkDuplicated, checkExisted and addCourse all parse lesson.time, so
                        // the day token must stay first and the begin-end token second.
                        tv.text = dayOfWeek + " " + begin + "-" + end + " 节"
                        adapter.lessons[position].time = dayOfWeek + " " + begin + "-" + end + " 节"
                        // The text is reset to the normal colour first and turns red only if the
                        // pairwise check finds an overlap.
                        tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        if(checkDuplicated()){
                            Toast.makeText(this@AddCourseActivity, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show()
                            tv.setTextColor(ContextHelper.getColor(R.color.red))
                        }
                    }
                }
            }

            override fun onWeekClick(tv: TextView, position: Int) {
                val weekDialog = WeekDialog(this@AddCourseActivity,adapter.lessons[position].week)
                weekDialog.show()
                weekDialog.listener = object : WeekDialog.MyListener{
                    override fun onClick(weeks: String) {
                        adapter.lessons[position].week = weeks
                        var weekStr = Utils.weeksToString(weeks)
                        // If weeksToString yields an empty string, a fixed label is shown instead.
                        if(TextUtils.isEmpty(weekStr)) weekStr = "已选择"
                        tv.text = weekStr
                        if(checkDuplicated()){
                            Toast.makeText(this@AddCourseActivity, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show()
                            tv.setTextColor(ContextHelper.getColor(R.color.red))
                        }else {
                            tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        }
                    }
                }
            }
        })

        addTimeBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Appends a slot; the adapter then calls onAdd, which scrolls the page down.
                adapter.add()
            }
        })
        adapter.setOnAddListener(object : AddTimeAdapter.OnAddListener{
            override fun onAdd() {
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
            }
        })
    }


    // Any failed check returns false and the activity stays open. The cheap checks come first, and
    // the database check, which runs one query per slot, comes last.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.btn_toolbar_addCourse) {
            if(subjectView.text.toString().length == 0){
                Toast.makeText(this, "课程名称还未输入", Toast.LENGTH_SHORT)
                        .show()
                return false
            }
            if(checkDuplicated()){
                Toast.makeText(this, "存在重叠的时间,请修改", Toast.LENGTH_SHORT)
                        .show()
                return false
            }
            if(checkExisted()){
                Toast.makeText(this, "存在重叠的课程,请删除后再添加", Toast.LENGTH_SHORT)
                        .show()
                return false
            }
            addCourse()
        }
        // Also reached after addCourse starts, since the save itself finishes asynchronously.
        return super.onOptionsItemSelected(item)
    }

    // The database writes run in fromCallable on a new thread. onSubscribe runs on the calling
    // main thread, so the progress snackbar appears at once. Completion is delayed 300 ms and
    // delivered on the main thread.
    private fun addCourse(){
        // Created outside the callable so that onComplete can still read course.courseId after the
        // save.
        val course = Course()
        var mSnackbar: Snackbar? = null
        Observable.fromCallable({
            course.subject = subjectView.text.toString()
            course.teacher = teacherView.text.toString()
            course.formId = formId
            // The course is saved before its lessons because its courseId, read after this save,
            // is copied into every lesson and CourseItem.
            course.save()
            for(i in 0..(adapter.itemCount - 1)){
                adapter.lessons[i].courseId = course.courseId
                adapter.lessons[i].save()
                val str = adapter.lessons[i].time
                val splited = str.split(" ")
                val day = Utils.weekToInt(splited[0])
                val sectionBegin = (splited[1].split("-")[0]).toInt()
                val sectionEnd = (splited[1].split("-")[1]).toInt()
                // Character k-1 of the mask is '1' when week k is taught. For example, slot "3-4"
                // with '1' at indexes 0 and 2 produces two CourseItems, for weeks 1 and 3, each
                // with length 2.
                for(k in 1..24) {
                    if (adapter.lessons[i].week[k - 1] == '1') {
                        val courseItem = CourseItem()
                        courseItem.formId = formId
                        courseItem.subject = course.subject
                        courseItem.teacher = course.teacher
                        courseItem.address = adapter.lessons[i].address
                        courseItem.week = k
                        courseItem.day = day
                        courseItem.sectionBegin = sectionBegin
                        courseItem.sectionEnd = sectionEnd
                        // The count includes both ends: sections 3 to 4 give 4 - 3 + 1 = 2.
                        courseItem.length = sectionEnd - sectionBegin + 1
                        courseItem.color = course.color
                        courseItem.courseId = course.courseId
                        courseItem.lessonId = adapter.lessons[i].lessonId
                        courseItem.save()
                    }
                }
            }
        }) .delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Unit> {
                    override fun onSubscribe(d: Disposable) {
                        // The save action waits until this save has ended, so a second tap adds nothing.
                        toolbar.menu.findItem(R.id.btn_toolbar_addCourse)?.isEnabled = false
                        mSnackbar = Snackbar.make(toolbar, "正在添加...", Snackbar.LENGTH_INDEFINITE)
                        mSnackbar?.show()
                    }

                    // Only the snackbar is dismissed. The activity stays open, and rows saved
                    // before the failure remain in the database.
                    override fun onError(e: Throwable) {
                        mSnackbar?.dismiss()
                        toolbar.menu.findItem(R.id.btn_toolbar_addCourse)?.isEnabled = true
                    }

                    override fun onComplete() {
                        //课表小部件更新
                        Utils.updateWidget()
                        App.changeCourse = true
                        // Calendar entries for the new course are added only when the
                        // "enableNotify" setting is true.
                        val enabled = Config(this@AddCourseActivity).get("enableNotify", false)
                        if (enabled) {
                            CalendarUtil.add(this@AddCourseActivity, course.courseId)
                        }
                        // Result code 1 signals to the caller that a course was added.
                        this@AddCourseActivity.setResult(1)
                        this@AddCourseActivity.finish()
                    }

                    override fun onNext(t: Unit) {

                    }
                })
    }

    // Compares each slot i with every later slot j. Two slots clash when they have the same raw
    // day token, their section ranges intersect, and their week masks share a '1' at the same
    // index. For example, 1-2 and 2-3 on the same day, both taught in week 5, return true. The
    // flag is cleared first, so a clean pass leaves it false.
    fun checkDuplicated(): Boolean {
        isDuplicated = false
        for(i in 0..(adapter.itemCount - 1)){
            val str = adapter.lessons[i].time
            val splited = str.split(" ")
            // Compares the raw day text, while addCourse and checkExisted convert it with
            // Utils.weekToInt.
            val day = splited[0]
            val sectionBegin = (splited[1].split("-")[0]).toInt()
            val sectionEnd = (splited[1].split("-")[1]).toInt()
            // For the last slot this range is empty, so the inner loop is skipped.
            for(j in (i+1)..(adapter.itemCount - 1)){
                val str2 = adapter.lessons[j].time
                val splited2 = str2.split(" ")
                val day2 = splited2[0]
                val sectionBegin2 = (splited2[1].split("-")[0]).toInt()
                val sectionEnd2 = (splited2[1].split("-")[1]).toInt()
                // The four alternatives cover either endpoint of slot i falling inside slot j and
                // either range containing the other, which together are exactly the cases where
                // the two ranges intersect.
                if((day == day2) && ((sectionBegin2 <= sectionBegin && sectionEnd2 >= sectionBegin)
                                || (sectionBegin2 <= sectionEnd && sectionEnd2 >= sectionEnd)
                                || (sectionBegin <= sectionBegin2 && sectionEnd >= sectionEnd2)
                                || (sectionBegin >= sectionBegin2 && sectionEnd <= sectionEnd2))){

                    for(k in 1..24) {
                        if (adapter.lessons[i].week[k - 1] == '1') {
                            if (adapter.lessons[j].week[k - 1] == '1') {
                                isDuplicated = true
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    // For each slot, loads the stored CourseItems of this form on the same day whose section range
    // intersects the slot's range, using the same four-way test as checkDuplicated. It returns
    // true on the first such item whose week is set in the slot's mask.
    private fun checkExisted(): Boolean {
        // 新课程的位置：星期、开始节数、结束节数
        for(i in 0..(adapter.itemCount - 1)) {
            val str = adapter.lessons[i].time
            val splited = str.split(" ")
            val day = Utils.weekToInt(splited[0])
            val sectionBegin = (splited[1].split("-")[0]).toInt()
            val sectionEnd = (splited[1].split("-")[1]).toInt()
            // 与原课表的每一个位置判断是否重合
            val courseItems = Select().from(CourseItem::class.java)
                    .where(CourseItem_Table.formId.eq(formId))
                    .and(CourseItem_Table.day.eq(day))
                    .and(OperatorGroup.clause()
                            .or(CourseItem_Table.sectionBegin.between(sectionBegin).and(sectionEnd))
                            .or(CourseItem_Table.sectionEnd.between(sectionBegin).and(sectionEnd))
                            .or(OperatorGroup.clause()
                                    .and(CourseItem_Table.sectionBegin.lessThanOrEq(sectionBegin))
                                    .and(CourseItem_Table.sectionEnd.greaterThanOrEq(sectionEnd)))
                            .or(OperatorGroup.clause()
                                    .and(CourseItem_Table.sectionBegin.greaterThanOrEq(sectionBegin))
                                    .and(CourseItem_Table.sectionEnd.lessThanOrEq(sectionEnd))))
                    .queryList()
            for (courseItem in courseItems) {
                // CourseItem.week is 1-based, while mask indexes start at 0.
                if (adapter.lessons[i].week[courseItem.week - 1] == '1'){
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.addcourse_menu, menu)
        // Returning true makes the inflated menu, which holds the save button, visible.
        return true
    }

    override fun onResume() {
        super.onResume()
        // The analytics resume and pause calls are paired so that each visible period is recorded
        // as one session.
        MobclickAgent.onResume(this)
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
