/*
 * Builds the weekday widget's content as one RemoteViews grid: a column of section numbers plus
 * columns for days 1 to 5, taken from the stored CourseItem rows of one form. WeekdayService hands
 * the framework a WeekdayFactory built from the form id in the intent's data URI. The factory's
 * getViewAt runs every query again on each call and keeps no cache. For each day, the code steps
 * through the sections and places either a course box spanning that course's length, a next-week
 * course that fits the free gap, or an empty filler box.
 */
package com.quamevan.timetable.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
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
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.ContextHelper;
import com.quamevan.timetable.utility.Utils;

import java.util.List;

public class WeekdayService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The scheme-specific part of the intent's data URI must hold the form id, because no
        // other source for it is read.
        return new WeekdayFactory(getApplicationContext(), intent.getData().getSchemeSpecificPart());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Defers to RemoteViewsService, whose binder serves the factory from onGetViewFactory.
        return super.onBind(intent);
    }

    class WeekdayFactory implements RemoteViewsFactory {
        private Context mContext;
        private String formId;

        public WeekdayFactory(Context context, String formId) {
            mContext = context;
            this.formId = formId;
        }

        @Override
        public int getCount() {
            // The grid is one item, so the index passed to getViewAt is ignored.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int index) {
            // A new layout is made per call, and each of columns 0..5 is emptied before boxes are
            // appended.
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.item_weekday);
            rv.removeAllViews(R.id.item_weekday_day_0);
            rv.removeAllViews(R.id.item_weekday_day_1);
            rv.removeAllViews(R.id.item_weekday_day_2);
            rv.removeAllViews(R.id.item_weekday_day_3);
            rv.removeAllViews(R.id.item_weekday_day_4);
            rv.removeAllViews(R.id.item_weekday_day_5);
            Config config = new Config(mContext);
            // The week is advanced by one only when getCurrentDay is above 5, the week is at most
            // 23 and enableFuture is true.
            int week = Utils.getNumOfWeeks();
            if (Utils.getCurrentDay()>5&&week<=23&&config.get("enableFuture",false)){
                week++;
            }
            Form form = new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
            // If no form has this id, the layout comes back with all columns empty.
            if (form == null)
                return rv;
            // Every day column is filled until sections 1..section are covered.
            int section = form.section;
            // Any alpha other than 5 gets a background drawable; 5 leaves the box's layout
            // background unchanged.
            int alpha = config.get("widgetAlpha", 2);
            boolean enableNextWeek = config.get("enableNextWeek", true);
            for (int day = 0; day <= 5; day++) {
                List<CourseItem> todayCourses = new Select().from(CourseItem.class)
                        .where(CourseItem_Table.formId.eq(formId))
                        .and(CourseItem_Table.week.eq(week))
                        .and(CourseItem_Table.day.eq(day))
                        .orderBy(OrderBy.fromString("sectionBegin"))
                        .queryList();
                // The first column only numbers the rows 1..section, using widget_box_0.
                if (day == 0) {
                    for (int k = 1; k <= section; k++) {
                        RemoteViews remoteViews1 = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_0);
                        rv.addView(R.id.item_weekday_day_0, remoteViews1);
                        remoteViews1.setTextViewText(R.id.widget_box_0, k + "");
                    }
                } else {
                    int cnt = 0;
                    for (int k = 1; k <= section; k++) {
                        // Courses are ordered by sectionBegin; cnt advances when the course at cnt
                        // starts at section k, or past one whose start an earlier box covers.
                        while (cnt < todayCourses.size() && todayCourses.get(cnt).sectionBegin < k) cnt++;
                        if (cnt < todayCourses.size()) {
                            if (day == todayCourses.get(cnt).day
                                    && k == todayCourses.get(cnt).sectionBegin) {
                                CourseItem item = todayCourses.get(cnt);
                                // length picks both the layout and the view id by name, such as
                                // widget_box_3 for a 3-section course.
                                int length = item.length;
                                RemoteViews remoteViews1 = getRemoteViews("widget_box_" + length);
                                rv.addView(getWidgetDayId(day), remoteViews1);
                                // The font size in sp comes from widgetSize, which defaults to 12.
                                remoteViews1.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
                                // The address, with a leading "@", is added on a second line only
                                // when it is non-null and non-empty.
                                if (item.address == null)
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject);
                                else if (item.address.isEmpty())
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject);
                                else
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject + "\n@" + item.address);
                                if (alpha != 5)
                                    remoteViews1.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(item.color, alpha));
                                // Moves k to the course's last section: start 2 with length 3
                                // gives k=4, then k++ resumes at 5.
                                k += (todayCourses.get(cnt).length - 1);
                                cnt++;
                                continue;
                            }
                        }
                        // Each section left free gets an empty widget_box_1 when enableNextWeek is
                        // false.
                        if (!enableNextWeek) {
                            RemoteViews remoteViews2 = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                            rv.addView(getWidgetDayId(day), remoteViews2);
                        } else {
                            // A next-week course may only fill the gap before this week's next course
                            int end = section;
                            if (cnt < todayCourses.size())
                                end = todayCourses.get(cnt).sectionBegin - 1;
                            // The match must start at k and end by end. For example, a free gap at
                            // k=1 before this week's course at 4 gives end 3, so a next-week
                            // course over 1–3 fits but one over 1–4 does not.
                            List<CourseItem> nextWeekCourses = new Select().from(CourseItem.class)
                                    .where(CourseItem_Table.formId.eq(formId))
                                    .and(CourseItem_Table.week.eq(week + 1))
                                    .and(CourseItem_Table.day.eq(day))
                                    .and(CourseItem_Table.sectionBegin.eq(k))
                                    .and(CourseItem_Table.sectionEnd.lessThanOrEq(end))
                                    .queryList();
                            if (!nextWeekCourses.isEmpty()) {
                                // Only the first matching course is used.
                                CourseItem item = nextWeekCourses.get(0);
                                int length = item.length;
                                RemoteViews remoteViews1 = getRemoteViews("widget_box_" + length);
                                rv.addView(getWidgetDayId(day), remoteViews1);
                                remoteViews1.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
                                // The box is tagged with a marker line and coloured with index 10
                                // rather than the course colour.
                                remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject + "\n[下一周]");
                                if (alpha != 5)
                                    remoteViews1.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(10, alpha));
                                // This skips the span without touching cnt, since the course came
                                // from the next-week query.
                                k += (item.length - 1);
                            } else {
                                RemoteViews remoteViews2 = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                rv.addView(getWidgetDayId(day), remoteViews2);
                            }
                        }
                    }
                }
            }
            // Fill-in intent for clicks on the whole layout
            Bundle b = new Bundle();
            // Clicks on item_weekday_layout merge this empty intent into the host's pending intent
            // template.
            Intent i = new Intent();
            i.putExtras(b);
            rv.setOnClickFillInIntent(R.id.item_weekday_layout, i);

            return rv;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids hold because the single item's id is its position.
            return true;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onDestroy() {
        }

        /**
         * day must be 0..5 for a matching item_weekday_day_ container to be found.
         */
        private int getWidgetDayId(int day) {
            return ContextHelper.getId("item_weekday_day_" + day);
        }

        private int getBg(int color, int alpha) {
            // The drawable name is built as bg_color, then the colour, an underscore and the
            // alpha; colour 4 at alpha 2 gives bg_color4_2.
            return ContextHelper.getDrawable("bg_color" + color + "_" + alpha);
        }

        private int getWidgetBoxId(int length) {
            return ContextHelper.getId("widget_box_" + length);
        }

        private RemoteViews getRemoteViews(String s) {
            return new RemoteViews(mContext.getPackageName(), ContextHelper.getLayout(s));
        }
    }
}
