/*
 * Loads one course by the id passed in the intent and lets the user edit its name, teacher, color
 * and lesson times, then saves the changes or deletes the course. onCreate reads the course from
 * the database and builds the header and the lesson list in EditCourseAdapter. The click listeners
 * and dialogs change that adapter's lessons list in place. The commit menu item validates the
 * input, then addCourse rewrites the course and rebuilds its per-week CourseItem rows on a
 * background thread. The delete item asks for confirmation in a snackbar before deleteCourse runs,
 * and each path finishes with its own result code.
 */
package com.quamevan.timetable.ui.activity

import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.ui.adapter.EditCourseAdapter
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

import kotlinx.android.synthetic.main.activity_editcourse.*

class EditCourseActivity : AppCompatActivity() {

    // Set from the intent in onCreate; every query here and the calendar calls use it to find this
    // course.
    private lateinit var courseId: String

    lateinit var course: Course

    private var color = 0

    lateinit var adapter: EditCourseAdapter

    // Kept as a field so dispatchTouchEvent can dismiss the delete confirmation when the user
    // touches outside it.
    private var snackBar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editcourse)

        //沉浸式状态栏
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        // The "courseId" extra must be present, and the course it names must exist, because the
        // query result below is force-unwrapped.
        courseId = intent.getStringExtra("courseId")

        course = Select().from(Course::class.java).where(Course_Table.courseId.eq(courseId)).querySingle()!!

        // Color resources are looked up by name: course.color 3 resolves the resource named
        // "color3", so every stored color number needs a matching resource.
        color = ContextHelper.getColor(resources.getIdentifier("color"+course.color, "color", packageName))

        StatusBarUtil.setTintColor(this, color)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        // The offset goes negative as the bar collapses. With a 400 px header and a 112 px
        // toolbar, the title appears only at offset -288, when the bar is fully collapsed.
        appBar.addOnOffsetChangedListener{ _, verticalOffset ->
            if (-verticalOffset == headerView.height - toolbar.height) {
                collapsingBar.title = ("编辑课程")
                collapsingBar.setCollapsedTitleTextColor(ContextHelper.getColor(R.color.white))
            } else
                collapsingBar.title = ("")
        }

        addTimeBtn.setTextColor(color)
        // Collapses the app bar after adding a row so the list area has room to show the new
        // lesson.
        addTimeBtn.setOnClickListener {
            adapter.add()
            appBar.setExpanded(false, true)
        }

        appBar.setBackgroundColor(color)
        // Radio button ids follow "colorBtn<n>". addCourse reads the color number back from the
        // checked button's text, so each button's text must be its number.
        colorGroup.check(resources.getIdentifier("colorBtn"+course.color, "id", packageName))
        colorTv.setTextColor(color)
        headerTv.text = course.subject

        subjectView.setPrimaryColor(color)
        teacherView.setPrimaryColor(color)
        subjectView.setText(course.subject)
        teacherView.setText(course.teacher)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        // The adapter works on course.lessons, and addCourse saves whatever that list holds at
        // commit time.
        adapter = EditCourseAdapter(this, course.lessons, course.color)
        adapter.setOnAddListener(EditCourseAddListener(this))
        recyclerView.adapter = adapter
        adapter.setOnClickListener(EditCourseClickListener(this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editcourse_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        when (item.itemId) {

            R.id.btn_toolbar_commit -> {
                // Checks run in this order: name present, no overlap among this course's lessons,
                // no overlap with other courses in the same formId. Returning false keeps the
                // screen open for correction.
                if (subjectView.text.isEmpty()) {
                    Toast.makeText(this, "课程名称还未输入", Toast.LENGTH_SHORT).show()
                    return false
                } else if (adapter.checkDuplicated()) {
                    Toast.makeText(this, "时间段重叠,请修改", Toast.LENGTH_SHORT).show()
                    return false
                } else if (adapter.checkExisted(course.formId!!, courseId)) {
                    Toast.makeText(this, "存在与其他课程重叠的时间段,请修改", Toast.LENGTH_SHORT).show()
                    return false
                } else
                    addCourse()
            }

            R.id.btn_toolbar_delete -> {
                snackBar = Snackbar
                        .make(toolbar, "删除 " + course.subject + " 所有课程", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        .setAction("确定") {
                            deleteCourse()
                        }
                snackBar?.show()
            }

        }
        // Every item also falls through to the superclass, including after addCourse has started.
        return super.onOptionsItemSelected(item)
    }

    private fun deleteCourse() {
        var snackbar: Snackbar? = null
        // Reloads the course on a new thread and deletes it. A missing row is skipped, so the flow
        // still completes. The delay holds back completion by 300 ms after the work.
        Observable.fromCallable {
            val course = Select().from(Course::class.java).where(Course_Table.courseId.eq(courseId)).querySingle()
            if (course != null)
                course.delete()
        }
        .delay(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Observer<Unit> {
            override fun onComplete() {
                snackbar?.dismiss()
                // On success it refreshes the widget, sets App.changeCourse, removes calendar
                // events for this course and returns result code 2.
                Utils.updateWidget()
                App.changeCourse = true
                //移除日历事件
                CalendarUtil.remove(this@EditCourseActivity, courseId)
                setResult(2)
                finish()
            }

            override fun onSubscribe(d: Disposable) {
                snackbar = Snackbar.make(toolbar, "正在删除...", Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }

            // A failure only hides the progress snackbar, and the activity stays open.
            override fun onError(e: Throwable) {
                snackbar?.dismiss()
            }

            override fun onNext(t: Unit) {
            }
        })
    }

    private fun addCourse() {

        var snackbar: Snackbar? = null
        Observable.fromCallable {
            // Clears every CourseItem for this course first, so the per-week rows are rebuilt
            // entirely from the adapter's current lessons.
            Delete.table(CourseItem::class.java, CourseItem_Table.courseId.eq(courseId))
            val course = Select().from(Course::class.java).where(Course_Table.courseId.eq(courseId)).querySingle()!!
            course.subject = subjectView.text.toString()
            course.teacher = teacherView.text.toString()
            // The color number is parsed from the checked button's text. Non-numeric text throws,
            // which ends in onError.
            course.color = (findViewById<View>(colorGroup.checkedRadioButtonId) as AppCompatRadioButton)
                    .text.toString().toInt()
            course.update()

            for (i in 0 until adapter.itemCount) {
                //如果存在courseId证明原课程已存在，仅修改lesson，否则增加
                adapter.lessons[i].courseId = course.courseId
                // exists() decides between update and insert, so lessons already stored keep their
                // rows.
                if (adapter.lessons[i].exists())
                    adapter.lessons[i].update()
                else
                    adapter.lessons[i].save()

                //增加每周的个人课程
                val time = adapter.lessons[i].time.split(" ")
                // The time text has the form "<day> <begin>-<end> 节". For "<day> 3-4 节", time[1]
                // is "3-4", giving sectionBegin 3 and sectionEnd 4.
                val weekday = Utils.weekToInt(time[0])
                val sectionBegin = time[1].split("-")[0].toInt()
                val sectionEnd = time[1].split("-")[1].toInt()
                // The week string holds '0' or '1' per week, with character w-1 standing for week
                // w. For "1100…", items are saved for weeks 1 and 2. A string shorter than 24
                // characters throws and ends in onError.
                for (w in 1..24) {
                    if (adapter.lessons[i].week[w - 1] == '1') {
                        val item = CourseItem()
                        item.formId = course.formId
                        item.subject = course.subject
                        item.teacher = course.teacher
                        item.address = adapter.lessons[i].address
                        item.week = w
                        item.day = weekday
                        item.sectionBegin = sectionBegin
                        item.sectionEnd = sectionEnd
                        // Sections are counted inclusively, so 3-4 gives a length of 2.
                        item.length = sectionEnd - sectionBegin + 1
                        item.color = course.color
                        item.courseId = course.courseId
                        item.lessonId = adapter.lessons[i].lessonId
                        item.save()
                    }
                }
            }
            //删除已删除的lesson
            adapter.deleteRemovedLessons()
        }
        .delay(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Observer<Unit> {
            override fun onComplete() {
                snackbar?.dismiss()
                Utils.updateWidget()
                App.changeCourse = true
                //更新日历事件
                val enableNotify = Config(this@EditCourseActivity).get("enableNotify", false)
                if (enableNotify)
                    CalendarUtil.update(this@EditCourseActivity, courseId)
                setResult(3)
                finish()
            }

            override fun onSubscribe(d: Disposable) {
                snackbar = Snackbar.make(toolbar, "正在提交...", Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }

            override fun onError(e: Throwable) {
                snackbar?.dismiss()
            }

            override fun onNext(t: Unit) {
            }

        })
    }

    // A press outside the snackbar's hit rect dismisses the confirmation. The event is still
    // passed on, so the touch also reaches its target.
    public override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && snackBar != null) {
            val rect = Rect()
            snackBar?.view!!.getHitRect(rect)
            if (!rect.contains(ev.x.toInt(), ev.y.toInt()))
                snackBar!!.dismiss()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Umeng analytics session tracking, paired with onPause.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
