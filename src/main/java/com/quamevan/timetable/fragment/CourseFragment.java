/*
 * Renders one week of the timetable as a grid of vertical LinearLayouts: the first column lists
 * each section with its start time, and the other columns show one day each. The grid is built
 * lazily: onCreateView and setUserVisibleHint each set one of two flags, and refreshIfReady calls
 * buildTable only when both are set. buildTable reads display options from AppSettings and queries
 * CourseItem rows for the displayed week. Where a day has a gap and next-week display is on, it
 * fills the gap with a matching course from the following week. Tapping a course cell opens the
 * detail dialog, and a long press opens EditCourseActivity through MainActivity.
 */
package com.quamevan.timetable.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamevan.timetable.R;
import com.quamevan.timetable.activity.EditCourseActivity;
import com.quamevan.timetable.activity.MainActivity;
import com.quamevan.timetable.dialog.CourseDetailDialog;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.other.AppSettings;
import com.quamevan.timetable.other.CourseDataHelper;
import com.quamevan.timetable.view.ColorfulTextView;

import java.util.List;

import org.litepal.crud.DataSupport;

public class CourseFragment extends Fragment{

    private Context context;
    private LinearLayout courseContainer;
    private AppSettings prefs;
    /**
     * currentWeek is the week this page displays; realWeek is the week it is today, so the two
     * differ when paging through other weeks.
     */
    private int currentWeek, realWeek;
    private View rootView;
    /**
     * maxDay is the number of day columns, 5 or 7; todayWeekday runs from 1 for Monday, matching
     * curDay in buildTable.
     */
    private int maxDay, todayWeekday;
    private TextView loadingView;
    /**
     * Indexed by a course's stored colour; index 10 is also used for every next-week cell.
     */
    private int colors[] = {R.color.color0,R.color.color1,R.color.color2,
            R.color.color3,R.color.color4,R.color.color5, R.color.color6,
            R.color.color7,R.color.color8,R.color.color9,R.color.color10};
    /**
     * cellAlpha starts at 105, which equals buildTable's 255 minus the default ctv_alpha of 150.
     */
    private int cellAlpha = 105, cellHeight, textSize;
    /**
     * userVisible comes from setUserVisibleHint and pendingRender from onCreateView; a build needs
     * both, and pendingRender is cleared afterwards so later visibility changes do not rebuild the
     * same view.
     */
    private boolean userVisible = false ,pendingRender = false;
    private boolean nextWeekEnabled = true;
    private boolean paneEnabled = true;
    private boolean headerWhite = false;
    /**
     * The week is passed through the argument bundle, so a recreated fragment still reads it in
     * onCreate.
     */
    public static CourseFragment newInstance(int currentWeek) {
        Bundle args = new Bundle();
        args.putInt("current_week", currentWeek);
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments currentWeek stays 0, and buildTable then takes the week from
        // MainActivity.
        if (bundle != null) {
            this.currentWeek = bundle.getInt("current_week");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_course,container,false);
        loadingView = (TextView) rootView.findViewById(R.id.tv_loading);
        context = getActivity();
        // Marks the new view as needing a build; the grid is built here only if the page is
        // already visible, or else later from setUserVisibleHint.
        pendingRender = true;
        refreshIfReady();
        return rootView;
    }
    /**
     * Returns the stored start time of a section, falling back to a per-section default. Section 0
     * and any number above 14 match no case and return 08:00, but the header cell clears its text
     * anyway. prefs must already be set, which buildTable does before the first call.
     */
    private String getClassTime(int section) {
        String value = "08:00";
        switch (section) {
            case 1:
                value = prefs.getString("class_time_1", "08:30");
                break;
            case 2:
                value = prefs.getString("class_time_2", "10:00");
                break;
            case 3:
                value = prefs.getString("class_time_3", "10:20");
                break;
            case 4:
                value = prefs.getString("class_time_4", "11:50");
                break;
            case 5:
                value = prefs.getString("class_time_5", "14:30");
                break;
            case 6:
                value = prefs.getString("class_time_6", "16:00");
                break;
            case 7:
                value = prefs.getString("class_time_7", "16:20");
                break;
            case 8:
                value = prefs.getString("class_time_8", "17:50");
                break;
            case 9:
                value = prefs.getString("class_time_9", "19:00");
                break;
            case 10:
                value = prefs.getString("class_time_10", "20:20");
                break;
            case 11:
                value = prefs.getString("class_time_11", "20:30");
                break;
            case 12:
                value = prefs.getString("class_time_12", "21:40");
                break;
            case 13:
                value = prefs.getString("class_time_13", "22:00");
                break;
            case 14:
                value = prefs.getString("class_time_14", "23:30");
                break;
        }
        return value;
    }
    @SuppressWarnings(value = {"unchecked","ResourceType"})
    private void buildTable() {
        loadingView.setVisibility(View.GONE);
        prefs = new AppSettings(context);

        if (prefs.getBoolean("enable_weekend", false)) {
            maxDay = 7;
        } else {
            maxDay = 5;
        }

        if (prefs.getBoolean("enable_nextweek", true)) {
            nextWeekEnabled = true;
        } else {
            nextWeekEnabled = false;
        }
        if (prefs.getBoolean("enable_Pane", true)) {
            paneEnabled = true;
        } else {
            paneEnabled = false;
        }
        if (prefs.getBoolean("header_white", false)) {
            headerWhite = true;
        } else {
            headerWhite = false;
        }

        // 当前是第几周:
        realWeek = new CourseDataHelper().getCurrentWeek(context);
        // 今天星期几:
        todayWeekday = CourseDataHelper.getTodayWeekday();
        // 默认显示这一周:
        if (currentWeek == 0) {
            // The cast means this fallback works only while the fragment is hosted by
            // MainActivity.
            currentWeek = ((MainActivity) context).getDisplayedWeek();
        }
        // 格子透明度:
        cellAlpha = 255 - prefs.getInt("ctv_alpha", 150);

        // Stored heights are in dp and converted to pixels; when ctv_adaptive is on (the default),
        // the adaptive height from CourseDataHelper replaces the stored one.
        cellHeight = new CourseDataHelper().dpToPx(context, prefs.getInt("ctv_height", 45));
        if (prefs.getBoolean("ctv_adaptive", true))
            cellHeight = new CourseDataHelper().dpToPx(context, new CourseDataHelper().getAdaptiveCellHeight(context));
        // 格子文字大小：
        textSize = prefs.getInt("ctv_size", 14);
        // 创建课表:
        courseContainer = (LinearLayout) rootView.findViewById(R.id.ll_course);
        // Clearing first keeps a rebuild from appending a second set of columns to the old ones.
        courseContainer.removeAllViews();

        List<CourseItem> cis;
        // 最多有多少节课：
        int section = prefs.getInt("section",12);

        // curDay：0(时间指示) 1(周一) 2(周二) 3(周三) 4(周四) 5(周五) 6(周六) 7(周日)
        for (int curDay = 0; curDay <= maxDay; curDay++) {
            // Column 0 is the time column and columns 1 to maxDay are Monday onward, so five
            // weekdays give six columns.
            LinearLayout dayContainer = new LinearLayout(context);
            dayContainer.setOrientation(LinearLayout.VERTICAL);

            // 第一列比较特殊：显示每节课的时间(curSection = 0 为标题栏)
            if (curDay == 0) {
                // Row 0 is the header row, and rows 1 to section hold one cell per section, so the
                // column has section + 1 cells.
                for (int curSection = 0; curSection <= section; curSection++) {
                    TextView tv = new TextView(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(1, 1, 1, 1);
                    tv.setLayoutParams(lp);
                    tv.setGravity(Gravity.CENTER);
                    // 调整第一列中节数与时间的字符大小:
                    SpannableStringBuilder ss = new SpannableStringBuilder(curSection + "\n" + getClassTime(curSection));
                    // The text is the section number, a newline, then the time. For one-digit
                    // sections the time starts at index 2, so this span shrinks it. For example,
                    // "3\n10:20" shrinks indices 2 to 7.
                    ss.setSpan(new AbsoluteSizeSpan(new CourseDataHelper().dpToPx(context, textSize - 2)), 2, getClassTime(curSection).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Two-digit sections push the time one character right. For "12\n21:40" the
                    // time spans indices 3 to 8, so this second span covers it.
                    if (curSection >= 10)
                        ss.setSpan(new AbsoluteSizeSpan(new CourseDataHelper().dpToPx(context, textSize - 2)), 3, getClassTime(curSection).length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(ss);
                    tv.setWidth(new CourseDataHelper().dpToPx(context, 40));
                    // 大格子的高度在顶部已经设置了，这里也需要设置：
                    tv.setHeight(cellHeight);
                    // 标题栏：
                    if (curSection == 0) {
                        // The header cell is given the same 40dp height as the day headers so the
                        // rows line up, and its text is cleared.
                        tv.setHeight(new CourseDataHelper().dpToPx(context, 40));
                        tv.setText(null);
                    }
                    if (headerWhite)
                        tv.setTextColor(Color.WHITE);
                    else
                        tv.setTextColor(Color.BLACK);
                    dayContainer.addView(tv);
                }
            }
            // curDay > 0 ; 说明不是第一个格子了； i: 课程下标（因为以天来区分，所以需要有这个）
            else {
                // Each day column gets weight 1, so the day columns share the remaining width
                // equally while the time column stays at 40dp.
                dayContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // 获得当天课程列表：
                cis = DataSupport.where("week=? and day=?", currentWeek + "", curDay + "").order("section_begin").find(CourseItem.class);

                // cis is ordered by section_begin, and i points at the next course of that day not
                // yet placed; curSection walks the rows and may jump past rows that a course
                // spans.
                for (int curSection = 0, i = 0; curSection <= section; curSection++) {

                    final ColorfulTextView ctv = new ColorfulTextView(context, null);
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParam.setMargins(1, 1, 1, 1);
                    ctv.setLayoutParams(layoutParam);
                    ctv.setGravity(Gravity.CENTER);
                    ctv.setTextColor(context.getResources().getColor(R.color.white));
                    if (paneEnabled)
                    ctv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_course));
                    ctv.setHeight(cellHeight);
                    ctv.setTextSize(textSize);
                    // 对于第一排的第一个若显示：日期 + 星期
                    if (curSection == 0) {
                        ctv.setHeight(new CourseDataHelper().dpToPx(context, 40));
                        ctv.setBackground(null);

                        // The day offset counts from today. For example, with today a Wednesday
                        // (3), this week shown and curDay 1, it is 7 - 3 + (-1 * 7) + 1 = -2, two
                        // days back; the next week adds 7.
                        SpannableStringBuilder ss = new SpannableStringBuilder(CourseDataHelper.getWeekdayName(curDay) + "\n" + CourseDataHelper.getDateAfterDays(7 - todayWeekday + (currentWeek - realWeek - 1) * 7 + curDay));
                        // Characters 3 to 8 of the header, the part after the weekday name, get
                        // the smaller size and, with a dark header, a grey colour.
                        ss.setSpan(new AbsoluteSizeSpan(new CourseDataHelper().dpToPx(context, textSize - 2)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//日期
                        if (headerWhite)
                            ctv.setTextColor(Color.WHITE);
                        else {
                            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#747474")), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//日期
                            ctv.setTextColor(Color.BLACK);
                        }
                        // Only today's column in the real current week is tinted with the primary
                        // colour, overriding the colours set above.
                        if (todayWeekday == curDay && currentWeek == realWeek) {
                            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ctv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        }
                        ctv.setText(ss);
                        ctv.setBackground(null);
                    }

                    // 当有课程时直接插入一个
                    if (i < cis.size() && curDay == cis.get(i).getDay() && curSection == cis.get(i).getSection_begin()) {
                        // A course is placed only when its first section equals the current row;
                        // otherwise the row stays empty or falls to the next-week branch.
                        final CourseItem ci = cis.get(i);
                        // 设置课程大格子的高度
                        int height = cellHeight * ci.getLength() + (ci.getLength() - 1) * 2;
                        // A course spanning n rows also covers the 1px top and 1px bottom margins
                        // between them, adding 2px per join. For example, 100px cells and length 2
                        // give 100 * 2 + 2 = 202px.
                        ctv.setHeight(height);
                        if (ci.getAddress() == null) {
                            // 没有地址的不用换行
                            ctv.setText(ci.getSubject());
                        } else {
                            ctv.setText(ci.getSubject() + "\n@" + ci.getAddress());
                        }
                        // 本周的课表格子颜色：
                        ctv.setColor(colors[ci.getColor()], cellAlpha);

                        // 设置监听器
                        ctv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is given the row id, while the long press below
                                // passes the shared IDCode.
                                showCourseDialog(ci.getId());
                            }
                        });
                        ctv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The editor is started from MainActivity with request code 0, so
                                // its result goes to the activity, not this fragment.
                                MainActivity main = (MainActivity) context;
                                Intent intent = new Intent(context, EditCourseActivity.class);
                                intent.putExtra("IDCode", ci.getIDCode());
                                main.startActivityForResult(intent, 0);
                                return true;
                            }
                        });

                        // 格子内容和监听器设置结束，进行下一个格子的设置：
                        // 跳过
                        curSection += (ci.getLength() - 1);
                        // Together with the loop's own increment, the jump above moves past the
                        // course. For example, a course starting at 3 with length 2 sets
                        // curSection to 4, and the next row built is 5.
                        i++;
                    }

                    // 如果下周有课则插入下周的课（标记为“[下一周]”）
                    else {
                        // On an empty row, this looks for a course next week that starts on the
                        // same row and ends before this week's next course.
                        if (nextWeekEnabled) {
                            // 本节课程结束时有多少节课的空隙：
                            int count = 0;
                            // 若当前节是最后一门课，则一直到本天课程结束
                            if (i >= cis.size()) {
                                // With no course left today, the gap runs to the last section. For
                                // example, 12 sections and row 10 give 3, so next week's course
                                // must end before 13.
                                count = section - curSection + 1;
                            }
                            // 不是最后一门课，则计算到下一门课程之前的空隙
                            else {
                                // Otherwise the gap ends where the next course begins. For
                                // example, row 3 with the next course at 6 gives 3, so next week's
                                // course must end before section 6.
                                count = cis.get(i).getSection_begin() - curSection;
                            }
                            // 查询下周课程
                            List<CourseItem> cisx = DataSupport.where("week=? and day=? and section_begin=? and section_end<?", (currentWeek + 1) + "", "" + curDay, "" + curSection, "" + (count + curSection)).find(CourseItem.class);

                            // 若查询结果不为空，说明下周刚好有课，则插入下周的第一门课
                            if (!cisx.isEmpty()){
                                // Only the first matching course is shown; it gets the same height
                                // formula, the fixed colour at index 10 and the same click and
                                // long-press actions as this week's courses.
                                final CourseItem cinw = cisx.get(0);
                                int height = cellHeight * cinw.getLength() + (cinw.getLength() - 1) * 2;
                                ctv.setHeight(height);

                                ctv.setText(cinw.getSubject() + "\n" + "[下一周]");
                                // 下一周的课表格子颜色：
                                ctv.setColor(colors[10], cellAlpha);
                                ctv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 调用查看课程详细信息对话框（所有内容都在这个对话框里）
                                        showCourseDialog(cinw.getId());
                                    }
                                });
                                ctv.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // 长按进入课程编辑
                                        MainActivity main = (MainActivity) context;
                                        Intent intent = new Intent(context, EditCourseActivity.class);
                                        intent.putExtra("IDCode", cinw.getIDCode());
                                        main.startActivityForResult(intent, 0);
                                        return true;
                                    }
                                });
                                // 格子内容和监听器设置结束，进行下一个格子的设置：
                                // 跳过
                                curSection += (cinw.getLength() - 1);
                            }
                        }
                    }
                    // A cell is added on every pass, whether it is a header, a course, a next-week
                    // course or an empty pane.
                    dayContainer.addView(ctv);
                }
            }
            courseContainer.addView(dayContainer);
        }
    }

    /**
     * Opens the detail dialog for the course row with that database id.
     */
    private void showCourseDialog(final int id){
        new CourseDetailDialog(context, id).show();
    }

    // 主要用来判断Fragment是否可见，不可见则不刷新
    public void refreshIfReady() {
        // Builds only when a new view is waiting and the page is visible, then clears the pending
        // flag so the same view is not built twice.
        if (pendingRender && userVisible) {
            buildTable();
            pendingRender = false;
        }
    }
    // 判断Fragment完全可见：
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView; then pendingRender is still false, nothing is
        // built, and onCreateView does the build once the view exists.
        if (getUserVisibleHint()) {
            userVisible = true;
            refreshIfReady();
        } else {
            userVisible = false;
        }
    }
}
