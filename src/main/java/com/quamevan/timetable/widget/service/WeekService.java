/*
 * Builds the week widget's content as one RemoteViews grid: a first column of section numbers,
 * then one column for each day from 1 to 7, filled from CourseItem rows of the form whose id
 * arrives in the service intent's data URI. WeekService only creates a WeekFactory. The framework
 * then calls getViewAt, which queries the database afresh on every call and keeps no state beyond
 * formId and the context. For each day, the code walks sections 1..section and adds a course box
 * sized by the course's length at each course start. When enabled, a fitting next-week course
 * fills a gap; otherwise the gap gets an empty box.
 */
package com.quamevan.timetable.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class WeekService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The form id is the scheme-specific part of the intent's data URI, so the code that binds
        // this service must put the id there.
        return new WeekFactory(getApplicationContext(), intent.getData().getSchemeSpecificPart());
    }

    class WeekFactory implements RemoteViewsFactory {
        private String formId;
        private Context mContext;

        public WeekFactory(Context context, String formId) {
            mContext = context;
            this.formId = formId;
        }

        @Override
        public int getCount() {
            // The whole grid is a single list item, so getViewAt ignores its index.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int index) {
            // The layout is built fresh on each call, and the day containers are emptied so that
            // boxes are only ever appended to them.
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.item_week);
            rv.removeAllViews(R.id.item_week_day_0);
            rv.removeAllViews(R.id.item_week_day_1);
            rv.removeAllViews(R.id.item_week_day_2);
            rv.removeAllViews(R.id.item_week_day_3);
            rv.removeAllViews(R.id.item_week_day_4);
            rv.removeAllViews(R.id.item_week_day_5);
            rv.removeAllViews(R.id.item_week_day_6);
            rv.removeAllViews(R.id.item_week_day_7);
            Config config = new Config(mContext);
            // The week from Utils moves forward by one when getCurrentDay is above 5, the week is
            // at most 23 and enableFuture is on, so the grid then shows the following week.
            int week = Utils.getNumOfWeeks();
            if (Utils.getCurrentDay()>5&&week<=23&&config.get("enableFuture",false)){
                week++;
            }
            // Without a matching form, the cleared layout is returned and every column stays
            // empty.
            Form form = new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
            if (form == null)
                return rv;
            // section is the number of rows that each day column must cover, from 1 to section.
            int section = form.section;
            // alpha picks the background drawable variant; a value of 5 skips setting any
            // background.
            int alpha = config.get("widgetAlpha", 2);
            boolean enableNextWeek = config.get("enableNextWeek", true);
            for (int day = 0; day <= 7; day++) {
                List<CourseItem> todayCourses = new Select().from(CourseItem.class)
                        .where(CourseItem_Table.formId.eq(formId))
                        .and(CourseItem_Table.week.eq(week))
                        .and(CourseItem_Table.day.eq(day))
                        .orderBy(OrderBy.fromString("sectionBegin"))
                        .queryList();
                // Column 0 is the label column, with one widget_box_0 per section showing its
                // number.
                if (day == 0) {
                    for (int k = 1; k <= section; k++) {
                        RemoteViews remoteViews1 = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_0);
                        rv.addView(R.id.item_week_day_0, remoteViews1);
                        remoteViews1.setTextViewText(R.id.widget_box_0, k + "");
                    }
                } else {
                    int cnt = 0;
                    for (int k = 1; k <= section; k++) {
                        // todayCourses is sorted by sectionBegin, so cnt walks it in step with k;
                        // a course only matches when it starts exactly at k, and one whose start
                        // an earlier box already covers is passed over.
                        while (cnt < todayCourses.size() && todayCourses.get(cnt).sectionBegin < k) cnt++;
                        if (cnt < todayCourses.size()) {
                            if (day == todayCourses.get(cnt).day
                                    && k == todayCourses.get(cnt).sectionBegin) {
                                CourseItem item = todayCourses.get(cnt);
                                // The box layout and its text view are both picked by name from
                                // the length: a 2-section course uses layout widget_box_2 and view
                                // widget_box_2.
                                int length = item.length;
                                RemoteViews remoteViews1 = getRemoteViews("widget_box_" + length);
                                rv.addView(getWidgetDayId(day), remoteViews1);
                                // The text size is given in sp from widgetSize, which defaults to
                                // 12.
                                remoteViews1.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
                                // A null or empty address shows only the subject; otherwise the
                                // address follows on a new line after "@".
                                if (item.address == null)
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject);
                                else if (item.address.isEmpty())
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject);
                                else
                                    remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject + "\n@" + item.address);
                                if (alpha != 5)
                                    remoteViews1.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(item.color, alpha));
                                // Skips the sections this box spans: a course at section 3 with
                                // length 2 sets k to 4, and the loop's k++ then moves on to 5.
                                k += (todayCourses.get(cnt).length - 1);
                                cnt++;
                                continue;
                            }
                        }
                        // With next-week filling off, each uncovered section gets one empty
                        // widget_box_1.
                        if (!enableNextWeek) {
                            RemoteViews remoteViews2 = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                            rv.addView(getWidgetDayId(day), remoteViews2);
                        } else {
                            // A next-week course may only fill the gap before this week's next course
                            int end = section;
                            if (cnt < todayCourses.size())
                                end = todayCourses.get(cnt).sectionBegin - 1;
                            // A next-week course qualifies only if it is on this day, starts
                            // exactly at k and ends by end. For example, k=5 with this week's next
                            // course at 7 gives end 6, so a course over sections 5–6 fits but one
                            // over 5–7 does not.
                            List<CourseItem> nextWeekCourses = new Select().from(CourseItem.class)
                                    .where(CourseItem_Table.formId.eq(formId))
                                    .and(CourseItem_Table.week.eq(week + 1))
                                    .and(CourseItem_Table.day.eq(day))
                                    .and(CourseItem_Table.sectionBegin.eq(k))
                                    .and(CourseItem_Table.sectionEnd.lessThanOrEq(end))
                                    .queryList();
                            if (!nextWeekCourses.isEmpty()) {
                                // If several courses match, only the first returned is shown.
                                CourseItem item = nextWeekCourses.get(0);
                                int length = item.length;
                                RemoteViews remoteViews1 = getRemoteViews("widget_box_" + length);
                                rv.addView(getWidgetDayId(day), remoteViews1);
                                remoteViews1.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
                                // A next-week box gets an extra marker line and uses background
                                // colour 10 instead of the course's own colour.
                                remoteViews1.setTextViewText(getWidgetBoxId(length), item.subject + "\n[下一周]");
                                if (alpha != 5)
                                    remoteViews1.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(10, alpha));
                                // k skips the next-week course's span as it would for a current
                                // course; cnt stays put because this course is not in
                                // todayCourses.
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
            // The empty fill-in intent makes a click anywhere on item_week_layout fire the pending
            // intent template that the host sets on the collection view.
            Intent i = new Intent();
            i.putExtras(b);
            rv.setOnClickFillInIntent(R.id.item_week_layout, i);

            return rv;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // There is only one item and its id equals its position, so ids stay stable.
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
         * Container ids are looked up by name, so day must be 0..7 to match item_week_day_0..7.
         */
        private int getWidgetDayId(int day) {
            return ContextHelper.getId("item_week_day_" + day);
        }

        private int getBg(int color, int alpha) {
            // The drawable name combines colour and alpha; for example, colour 3 at alpha 2 gives
            // bg_color3_2.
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
