/*
 * Supplies the single row of the weekend widget's list: a grid with columns for days 6 and 7 of
 * the current week and a third column that numbers the sections. When the widget binds this
 * service to weekend_listView and notifies a change, the host calls getViewAt, which queries the
 * database afresh for the active form. Each day column is filled top to bottom with a one-high box
 * per free section or one taller box per course. A free section may instead show a course from
 * next week when that setting is on.
 */
package com.quamevan.timetable.widget.service;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.utility.App;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;

import java.util.List;

public class WeekendService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps only the application context and no other state, so a new one behaves
        // the same as any earlier one.
        return new WeekendFactory(getApplicationContext());
    }

    class WeekendFactory implements RemoteViewsFactory {

        private Context mContext;

        public WeekendFactory(Context context) {
            this.mContext = context;
        }

        @Override
        public void onCreate() {
        }

        /**
         * Left empty because getViewAt reads the database on every call; nothing is cached, so a
         * data-change notification needs no work before the row is fetched again.
         */
        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // The whole weekend grid is one list item, built as a single RemoteViews in getViewAt.
            return 1;
        }

        @Override
        public RemoteViews getViewAt(int i) {
            // The position argument is not used; with a count of 1 the host asks only for row 0,
            // and the grid is rebuilt from item_weekend on each call.
            final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.item_weekend);

            // Clears the three containers so they hold only the boxes this call adds below.
            remoteViews.removeAllViews(R.id.widget_day_6);
            remoteViews.removeAllViews(R.id.widget_day_7);
            remoteViews.removeAllViews(R.id.widget_day_8);

            final Config config = new Config(mContext);

            //获取当前周
            final int week = Utils.getNumOfWeeks();

            //节数
            final Form form = new Select().from(Form.class).where(Form_Table.formId.eq(App.Companion.getFormId())).querySingle();
            // Without a row for the active form there is no section count, so the grid is returned
            // with all columns empty.
            if (form == null) {
                return remoteViews;
            }
            // section is the number of rows per day; each day column below is walked from section
            // 1 up to this value.
            int section = form.section;

            //透明等级
            int alphaLevel = config.get("widgetAlpha", 2);

            //下一周提示
            final boolean enableNextWeek = config.get("enableNextWeek", true);

            /*
             * Sat & Sun（6&7），8 为节数列
             */
            for (int day = 6; day <= 8; ++day) {
                // This week's courses for the day come back ordered by sectionBegin, which lets
                // the walk below move through them with one index kept in step with the section
                // counter.
                List<CourseItem> widgetCourse = new Select().from(CourseItem.class).where(CourseItem_Table.formId.eq(App.Companion.getFormId())).and(CourseItem_Table.week.eq(week))
                        .and(CourseItem_Table.day.eq(day)).orderBy(OrderBy.fromString("sectionBegin")).queryList();

                //节数列
                if (day == 8) {
                    // Day 8 is the number column: one single-height box per section, labelled 1 up
                    // to section.
                    for (int n = 1; n <= section; n++) {
                        //添加
                        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_0);
                        remoteViews.addView(R.id.widget_day_8, rv);

                        //文本赋值
                        rv.setTextViewText(R.id.widget_box_0, "" + n);
                    }
                } else {
                    // 该天课程序号，该天第n节
                    int courseNum1 = 0, course = 1;

                    // 遍历该天各节
                    while (course <= section) {
                        // A course whose start an earlier box already covers is passed over.
                        while (courseNum1 < widgetCourse.size() && widgetCourse.get(courseNum1).sectionBegin < course) courseNum1++;

                        // 该天有课
                        if ((courseNum1 < widgetCourse.size()) && (day == widgetCourse.get(courseNum1).day) && (course == widgetCourse.get(courseNum1).sectionBegin)) {
                            // A course starts at this section, so one box sized by its length is
                            // added. For example, with 4 sections and courses at 1 (length 2) and
                            // 4 (length 1), section 1 gets a two-high box and course moves to 2,
                            // then 3 after the shared increment. Section 3 is free, and section 4
                            // gets a one-high box.
                            CourseItem item = widgetCourse.get(courseNum1);
                            int length = item.length;

                            //形式
                            RemoteViews rv = null;
                            // Lengths 1 to 16 each pick layout widget_box_<length>;
                            // getWidgetBoxId(length) then finds the text view of the same name
                            // inside it, so the two must stay matched.
                            switch (length) {
                                case 1:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                    break;
                                case 2:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_2);
                                    break;
                                case 3:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_3);
                                    break;
                                case 4:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_4);
                                    break;
                                case 5:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_5);
                                    break;
                                case 6:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_6);
                                    break;
                                case 7:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_7);
                                    break;
                                case 8:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_8);
                                    break;
                                case 9:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_9);
                                    break;
                                case 10:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_10);
                                    break;
                                case 11:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_11);
                                    break;
                                case 12:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_12);
                                    break;
                                case 13:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_13);
                                    break;
                                case 14:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_14);
                                    break;
                                case 15:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_15);
                                    break;
                                case 16:
                                    rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_16);
                                    break;
                            }

                            //添加
                            remoteViews.addView(getWidgetDayId(day), rv);

                            //字体大小
                            rv.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP,
                                    new Config(mContext).get("widgetSize", 12));

                            //文本赋值
                            if (item.address == null) {
                                // A null or empty address leaves only the subject; otherwise the
                                // address goes on a second line after an @.
                                rv.setTextViewText(getWidgetBoxId(length), item.subject);
                            } else if (item.address.isEmpty()) {
                                rv.setTextViewText(getWidgetBoxId(length), item.subject);
                            } else {
                                rv.setTextViewText(getWidgetBoxId(length), item.subject + "\n@" + item.address);
                            }

                            //颜色
                            if (alphaLevel != 5) {
                                // At alpha level 5 no background is set and the box keeps its
                                // layout's own; other levels use drawable bg_color<color>_<level>,
                                // e.g. color 3 at the default level 2 gives bg_color3_2.
                                rv.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(item.color, alphaLevel));
                            }

                            // 递增
                            course = course + length - 1;
                            // course now sits on the course's last section, so the shared course++
                            // below lands just after it, e.g. begin 3 and length 2 give 4, then 5.
                            // courseNum1 moves past the course just drawn.
                            courseNum1++;
                        } else {
                            //下一周提醒
                            if (!enableNextWeek) {
                                //如果未开启则显示普通空
                                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                // With next-week hints off, each free section is a plain one-high
                                // box, and continue skips the shared increment so course still
                                // advances by exactly one.
                                remoteViews.addView(getWidgetDayId(day), rv);

                                course++;
                                continue;
                            }

                            // A course from next week must end before the start of this week's
                            // next course on that day, or at the last section if none is left, so
                            // the two boxes do not overlap.
                            int maxSection;
                            if (courseNum1 < widgetCourse.size()) {
                                // For example, if this week's next course begins at 5, a next-week
                                // course here may end at 4 at the latest.
                                maxSection = widgetCourse.get(courseNum1).sectionBegin - 1;
                            } else {
                                maxSection = section;
                            }

                            //在此基础上查找下周
                            final List<CourseItem> nextWeekCourse = new Select().from(CourseItem.class).where(CourseItem_Table.formId.eq(App.Companion.getFormId())).and(CourseItem_Table.week.eq(week + 1))
                                    .and(CourseItem_Table.day.eq(day)).and(CourseItem_Table.sectionBegin.eq(course)).and(CourseItem_Table.sectionEnd.lessThanOrEq(maxSection))
                                    .queryList();

                            //查找到
                            if (!nextWeekCourse.isEmpty()) {
                                // Only next week's courses that begin exactly at this free section
                                // and end by maxSection qualify; the first one returned is drawn
                                // and any others are ignored.
                                CourseItem item = nextWeekCourse.get(0);
                                int length = item.length;

                                //形式
                                RemoteViews rv = null;
                                switch (length) {
                                    case 1:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                        break;
                                    case 2:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_2);
                                        break;
                                    case 3:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_3);
                                        break;
                                    case 4:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_4);
                                        break;
                                    case 5:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_5);
                                        break;
                                    case 6:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_6);
                                        break;
                                    case 7:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_7);
                                        break;
                                    case 8:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_8);
                                        break;
                                    case 9:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_9);
                                        break;
                                    case 10:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_10);
                                        break;
                                    case 11:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_11);
                                        break;
                                    case 12:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_12);
                                        break;
                                    case 13:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_13);
                                        break;
                                    case 14:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_14);
                                        break;
                                    case 15:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_15);
                                        break;
                                    case 16:
                                        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_16);
                                        break;
                                }

                                //添加
                                remoteViews.addView(getWidgetDayId(day), rv);

                                //字体大小
                                rv.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP,
                                        new Config(mContext).get("widgetSize", 12));

                                //文本赋值
                                rv.setTextViewText(getWidgetBoxId(length), item.subject + "\n[下一周]");

                                //颜色
                                if (alphaLevel != 5) {
                                    // Next-week boxes use colour index 10 at the current alpha
                                    // level instead of the course's own colour, and their text
                                    // adds the next-week label under the subject.
                                    rv.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(10, alphaLevel));
                                }

                                // 递增
                                course += length - 1;
                            } else {
                                //下周依然无课则显示普通空
                                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                // No next-week course fits, so the section gets a plain one-high
                                // box; courseNum1 is unchanged in both next-week branches because
                                // no current-week course was drawn.
                                remoteViews.addView(getWidgetDayId(day), rv);
                            }
                        }
                        // 递增
                        course++;
                    }
                }
            }
            // Returned with both day columns and the number column filled; the host shows it as
            // the list's only row.
            return remoteViews;
        }

        /**
         * Maps day 6 or 7 to the container widget_day_6 or widget_day_7 by name in this package;
         * the number column uses R.id.widget_day_8 directly.
         */
        private int getWidgetDayId(int index) {
            return mContext.getResources()
                    .getIdentifier("widget_day_" + index, "id", "com.quamevan.timetable");
        }

        /**
         * Builds a drawable name from colour index x and alpha level y, e.g. x 4 and y 2 give
         * bg_color4_2; getIdentifier returns 0 if that drawable does not exist.
         */
        private int getBg(int x, int y) {
            return mContext.getResources()
                    .getIdentifier("bg_color" + x + "_" + y, "drawable", "com.quamevan.timetable");
        }

        /**
         * Finds the text view id widget_box_<i> inside a box layout, where i is the same length
         * that chose the layout.
         */
        private int getWidgetBoxId(int i) {
            return mContext.getResources()
                    .getIdentifier("widget_box_" + i, "id", "com.quamevan.timetable");
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view while getViewAt runs.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // The only row is built from item_weekend, so one view type is enough.
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id; with a single row that id is always 0, which is why
            // hasStableIds can return true.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
