/*
 * Builds a week timetable grid inside the fragment's container layout. The first column shows
 * section numbers and class times, and each later column is one weekday filled with CourseItem
 * rows queried through DBFlow for App.formId and the shown week. When enableNextWeek is on, empty
 * slots can show next week's courses. Drawing waits until the view exists and the fragment is
 * visible, and lazyLoad clears both flags after one render. The week comes from the "current_week"
 * argument or, when that is 0, from MainActivity.selectedWeek at first display.
 */
package com.quamevan.timetable.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.raizlabs.android.dbflow.sql.language.OrderBy
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.activity.EditCourseActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.dialog.CourseInfoDialog
import com.quamevan.timetable.ui.view.ColorfulTextView
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

class CourseFragment : Fragment() {
    /**
     * visible and viewCreate are the two gates checked by lazyLoad, and both are reset after a
     * render.
     */
    private var visible = false
    private var viewCreate = false
    /**
     * A value of 0 means "use MainActivity's selected week". Once display replaces it, later
     * renders keep that week.
     */
    private var currentWeek = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the key written by newInstance. Without arguments the week stays 0.
        if (arguments != null) {
            currentWeek = arguments!!.getInt("current_week")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_course, container, false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The visibility hint can arrive before the view exists, so this also tries the load once
        // the view is ready.
        viewCreate = true
        lazyLoad()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the flag so lazyLoad never draws into a destroyed view.
        viewCreate = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only a true hint triggers loading. A false hint just records the state.
        visible = isVisibleToUser
        if (visible) {
            lazyLoad()
        }
    }

    /**
     * Renders only when both flags are true and then clears them, so another render needs a new
     * view and a new visible hint.
     */
    private fun lazyLoad() {
        if (viewCreate && visible) {
            display()
            viewCreate = false
            visible = false
        }
    }

    /**
     * Hides the loading text, reads every display option from Config, clears the container and
     * adds columns 0..end. For example, end 5 gives 6 columns: the section column plus five days.
     */
    private fun display() {
        view!!.findViewById<TextView>(R.id.loadingView).visibility = View.GONE

        val config = Config(context)
        // Requires a Form row for App.formId. The !! throws if none exists.
        val form = Select().from(Form::class.java)
            .where(Form_Table.formId.eq(App.formId))
            .querySingle()!!
        val end = if (config.get("enableWeekend", false)) 7 else 5
        val enableNextWeek = config.get("enableNextWeek", true)
        val enablePane = config.get("enablePane", true)
        val enableClassTime = config.get("enableClassTime", true)
        val darkBG = config.get("headerWhite", false)
        // A column header is highlighted only when currentWeek equals numOfWeek and the column's
        // day equals currentDay.
        val numOfWeek = Utils.getNumOfWeeks()
        val currentDay: Int = Utils.getCurrentDay()
        if (currentWeek == 0) {
            currentWeek = (activity as MainActivity).selectedWeek
        }
        // Cell colour alpha is 255 minus ctvAlpha. The default 150 gives 105.
        var alpha = 255
        alpha -= config.get("ctvAlpha", 150)
        // The cell height in px comes from ctvHeight (45 dp by default), unless adaptive mode
        // replaces it with the dp value from Utils.setCourseHeightAdaptive.
        var constHeight = Utils.dp2px(config.get("ctvHeight", 45).toFloat())
        val adaptive = config.get("ctvAdaptive", true)
        if (adaptive) {
            constHeight = Utils.dp2px(Utils.setCourseHeightAdaptive().toFloat())
        }
        val size = config.get("ctvSize", 14)
        // Old columns are removed first so a redraw does not add duplicates.
        view!!.findViewById<LinearLayout>(R.id.container).removeAllViews()
        for (day in 0..end) {
            val linearLayout =
                LinearLayout(context)
            linearLayout.orientation = LinearLayout.VERTICAL
            if (day == 0) {
                // 第一列
                for (section in 0..form.section) {
                    val textView = TextView(context)
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(1, 1, 1, 1)
                    textView.layoutParams = params
                    textView.gravity = Gravity.CENTER
                    // Builds text such as "3\n08:30". For a one-digit section the time starts at
                    // index 2, which is where the smaller-size span begins.
                    val string =
                         section.toString() + "\n" + getClassTime(section)
                    val ssb =
                        SpannableStringBuilder(string)
                    ssb.setSpan(
                        AbsoluteSizeSpan(Utils.dp2px((size - 2).toFloat())),
                        2,
                        2 + getClassTime(
                            section
                        ).length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // A two-digit section pushes the time to index 3. For example, section 12
                    // gives "12\n08:30", and this span covers 3..8.
                    if (section >= 10) {
                        ssb.setSpan(
                            AbsoluteSizeSpan(Utils.dp2px((size - 2).toFloat())),
                            3,
                            3 + getClassTime(
                                section
                            ).length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    // The wider 40 dp column fits the time text. Without times only the number is
                    // shown at 20 dp.
                    if (enableClassTime) {
                        textView.text = ssb
                        textView.width = Utils.dp2px(40F)
                    } else {
                        textView.text = section.toString()
                        textView.width = Utils.dp2px(20F)
                    }
                    textView.height = constHeight
                    if (section == 0) {
                        textView.height = Utils.dp2px(40F)
                        textView.text = null
                    }
                    // When headerWhite is set, header text is drawn white, otherwise black.
                    if (darkBG) {
                        textView.setTextColor(Color.WHITE)
                    } else {
                        textView.setTextColor(Color.BLACK)
                    }
                    linearLayout.addView(textView)
                }
            } else {
                // Weight 1 makes every day column share the remaining width equally.
                linearLayout.layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F
                    )
                // This day's courses for the shown week, ordered by sectionBegin so that index i
                // can advance in step with section.
                val list = Select().from(CourseItem::class.java)
                    .where(CourseItem_Table.formId.eq(App.formId))
                    .and(CourseItem_Table.week.eq(currentWeek))
                    .and(CourseItem_Table.day.eq(day))
                    .orderBy(OrderBy.fromString("sectionBegin")).queryList()
                var i = 0

                var section = 0
                // A while loop is used so section can jump past rows covered by a multi-section
                // course.
                while (section <= form.section) {
                    val textView =
                        ColorfulTextView(
                            activity!!
                        )
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(1, 1, 1, 1)
                    textView.layoutParams = params
                    textView.gravity = Gravity.CENTER
                    textView.setTextColor(ContextHelper.getColor(R.color.white))
                    // Without enablePane, cells get no bg_course background.
                    if (enablePane) {
                        textView.background = ContextHelper.getDrawable(R.drawable.bg_course)
                    }
                    textView.height = constHeight
                    textView.textSize = size.toFloat()
                    // Row 0 of a day column is its header: weekday name plus date, with no pane.
                    if (section == 0) {
                        textView.height = Utils.dp2px(40F)
                        textView.background = null
                        // Offset in days from today to this column's date. For example, with
                        // currentDay 3 and currentWeek == numOfWeek, the offset is 7 - 3 - 7 + day =
                        // day - 3, so day 3 is today (0) and day 1 is two days back. Each week
                        // further adds 7.
                        val headerText =
                            "周" + Utils.numToDay(day) + "\n" + Utils.getDateAfter(
                                7 - currentDay + (currentWeek - numOfWeek - 1) * 7 + day
                            )
                        val ssb = SpannableStringBuilder(headerText)
                        // Characters 3 up to 8 are shrunk, which is the date part when numToDay
                        // gives a one-character day name.
                        ssb.setSpan(
                            AbsoluteSizeSpan(Utils.dp2px((size - 2).toFloat())),
                            3,
                            8,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        if (darkBG) {
                            textView.setTextColor(Color.WHITE)
                        } else {
                            ssb.setSpan(
                                ForegroundColorSpan(ContextHelper.getColor(R.color.text)),
                                3,
                                8,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            textView.setTextColor(Color.BLACK)
                        }
                        // Today's header is drawn in colorPrimary, both the date span and the rest
                        // of the text.
                        if (currentDay == day && currentWeek == numOfWeek) {
                            ssb.setSpan(
                                ForegroundColorSpan(ContextHelper.getColor(R.color.colorPrimary)),
                                3,
                                8,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            textView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        }
                        textView.text =  ssb
                        textView.background = null
                    }
                    // list is ordered by sectionBegin, so i only moves forward as sections are
                    // walked. A course whose start was already covered by an earlier cell is
                    // passed over, so the courses after it still show.
                    while (i < list.size && list[i].sectionBegin < section) i++
                    if (i < list.size && day == list[i].day && section == list[i].sectionBegin) {
                        // Reached only when a course starts exactly at this row.
                        val thisCourse = list[i]
                        // The course spans length rows plus 2 px per inner boundary, from the 1 px
                        // top and bottom margins. For example, length 3 with constHeight 100 gives
                        // 304.
                        textView.height =
                            constHeight * thisCourse.length + (thisCourse.length - 1) * 2
                        // Without an address only the subject is shown. Otherwise the cell reads
                        // "subject\n@address".
                        if (thisCourse.address == null || thisCourse.address.isEmpty()) {
                            textView.text = thisCourse.subject
                        } else {
                            textView.text =
                                thisCourse.subject + "\n@" + thisCourse.address
                        }
                        // course.color indexes colorArrays directly, so it must be 0 to 10.
                        textView.setColor(colorArrays[thisCourse.color], alpha)
                        // The long press starts EditCourseActivity from the host activity with
                        // request code 0, so any result goes to that activity, not this fragment.
                        textView.setOnClickListener { showInfoDialog(thisCourse.lessonId) }
                        textView.setOnLongClickListener {
                            val intent = Intent(context, EditCourseActivity::class.java)
                            intent.putExtra("courseId", thisCourse.courseId)
                            activity?.startActivityForResult(intent, 0)
                            // The long press is consumed, so no click follows it.
                            true
                        }
                        // This plus the loop's section++ moves past the course. For example, begin
                        // 3 with length 2 gives 3+1, then 5 as the next row.
                        section += (thisCourse.length - 1)
                        // Marks this course as placed.
                        i++

                    } else if (enableNextWeek) {
                        // 下一周的课程浮影
                        // It must end before this week's next course starts.
                        val lastSection: Int = if (i < list.size) {
                            // For example, if this week's next course begins at section 5, a
                            // next-week course may end at 4 at most. Past the last course, the
                            // limit is form.section.
                            list[i].sectionBegin - 1
                        } else form.section
                        // A next-week course shows only if it starts at this very row and ends by
                        // lastSection. A course spanning 3..5 would be rejected in the example
                        // above.
                        val next = Select().from(
                            CourseItem::class.java
                        ).where(CourseItem_Table.formId.eq(App.formId))
                            .and(CourseItem_Table.week.eq(currentWeek + 1))
                            .and(CourseItem_Table.day.eq(day))
                            .and(CourseItem_Table.sectionBegin.eq(section))
                            .and(CourseItem_Table.sectionEnd.lessThanOrEq(lastSection))
                            .queryList()
                        if (!next.isEmpty()) {
                            // Only the first match is drawn.
                            val nextWeekCourse = next[0]
                            textView.height =
                                constHeight * nextWeekCourse.length + (nextWeekCourse.length - 1) * 2
                            textView.text = nextWeekCourse.subject + "\n[下一周]"
                            // Next-week cells always use colorArrays[10], whatever their own
                            // colour.
                            textView.setColor(colorArrays[10], alpha)
                            textView.setOnClickListener {
                                showInfoDialog(nextWeekCourse.lessonId)
                            }
                            textView.setOnLongClickListener {
                                val intent = Intent(context, EditCourseActivity::class.java)
                                intent.putExtra("courseId", nextWeekCourse.courseId)
                                activity?.startActivityForResult(intent, 0)
                                true
                            }
                            // Skips the rows this next-week course covers, as for this week's
                            // courses.
                            section += (nextWeekCourse.length - 1)
                        }
                    }
                    // Empty rows still get a cell of constHeight, which keeps the rows aligned
                    // across columns.
                    linearLayout.addView(textView)
                    section++
                }
            }
            // The finished column is appended in day order, left to right.
            view!!.findViewById<LinearLayout>(R.id.container).addView(linearLayout)
        }
    }

    /**
     * Returns the start time (characters 0..5) or, with showBreakTime, characters 6..11 of the
     * stored range for this section. The range comes from the summer table when isSummer is set,
     * otherwise from the normal table. The default "08:30~09:10" gives "08:30" or "09:10". A
     * stored value shorter than 11 characters makes substring throw when showBreakTime is on.
     */
    private fun getClassTime(section: Int): String {
        val config = Config(context)
        val isSummer = config.get("isSummer", false)
        return if (isSummer) {
            val time = config.get("summerTime_$section", "08:30~09:10")
            if (config.get("showBreakTime", false)) {
                time.substring(6, 11)
            } else {
                time.substring(0, 5)
            }
        } else {
            val time = config.get("classTime_$section", "08:30~09:10")
            if (config.get("showBreakTime", false)) {
                time.substring(6, 11)
            } else {
                time.substring(0, 5)
            }
        }
    }

    private fun showInfoDialog(lessonId: String) {
        // The host must be a MainActivity, or the cast throws.
        val dialog =
            CourseInfoDialog(
                activity as MainActivity, lessonId
            )
        dialog.show()
    }

    companion object {
        /**
         * 课程表显示效果
         *
         * @param current_week 为0时使用MainActivity中选中的周
         * @return CourseFragment
         */
        fun newInstance(current_week: Int): CourseFragment {
            // The key must match the one onCreate reads.
            val args = Bundle()
            args.putInt("current_week", current_week)
            val fragment =
                CourseFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Resource ids for cell colours. Indices 0 to 10 are valid for course.color, and index 10 is
     * also the fixed next-week colour.
     */
    private val colorArrays = intArrayOf(
        R.color.color0,
        R.color.color1,
        R.color.color2,
        R.color.color3,
        R.color.color4,
        R.color.color5,
        R.color.color6,
        R.color.color7,
        R.color.color8,
        R.color.color9,
        R.color.color10
    )
}
