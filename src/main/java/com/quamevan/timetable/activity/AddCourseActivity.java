package com.quamevan.timetable.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamevan.timetable.R;
import com.quamevan.timetable.dialog.InputDialog;
import com.quamevan.timetable.dialog.TimeRangeDialog;
import com.quamevan.timetable.dialog.WeekDialog;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.other.CourseDataHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 课程添加的Activity
 */
public class AddCourseActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView timeText, addressText, weekText;//课程信息:时间、地点、周次
    private byte[][] weeks = new byte[6][];//上课周次信息数组
    private byte[] defaultWeeks = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 0, 0, 0, 0, 0, 0, 0};//默认周次
    private int rowCount = 0;//作为Id的索引
    private EditText subjectEdit, teacherEdit;//科目、老师
    private ImageView deleteButton;//删除按钮
    private Toolbar toolbar;

    private ScrollView scrollView;//课程信息的滚动布局
    private LinearLayout relativeLayout;
    private LinearLayout subLayout;//一行的布局
    private LinearLayout itemLayout;//一行的布局,用于父布局添加子布局
    private LinearLayout container;//外部大布局,所有行都放在里面

    private boolean hasConflict = false;//课程时间之间是否有冲突
    private List<CourseItem> courseItems;//数据库中对应查询的集合

    private Button addTimeButton;

    /**
     * 选择时间
     * 通过判断时间是否为"点击选择"进行不同初始化
     */
    private void pickTime(final int index, String text) {
        int day = 1;//选择时间对话框的默认课程进行初始化,day=1[星期一]
        int startTime = 1, endTime = 1;
        String[] times;//拆分后如"星期一","5-6","节"
        //时间选择对话框的初始化读取,如果判断为"点击选择",则直接是星期一1-1节
        if (!text.equals("点击选择")) {
            times = text.split(" ");
            day = CourseDataHelper.parseDay(times[0]);
            startTime = Integer.parseInt(times[1].split("-")[0]);
            endTime = Integer.parseInt(times[1].split("-")[1]);
        }
        // The dialog opens on the row's current values, so editing a chosen row starts from what
        // it already shows.
        TimeRangeDialog dialog = new TimeRangeDialog(this, day, startTime, endTime);
        dialog.show();
        dialog.setOnTimeRangeListener(new TimeRangeDialog.OnTimeRangeListener() {
            @Override
            public void onTimeSelected(String dayText, String startTime, String endTime) {
                // The row number is captured as index, and the label is looked up again by id when
                // the result arrives, because each row's number is carried in its view ids.
                TextView temp = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Time", index));
                temp.setText(dayText + " " + startTime + "-" + endTime + " 节");
                temp.setTextColor(getResources().getColor(R.color.colorPrimary));
                // All rows are checked again once the new text is in place. On overlap only this
                // row's label turns red; the hasConflict flag set inside hasTimeConflict is what
                // actually blocks saving.
                if (hasTimeConflict()) {
                    Toast.makeText(AddCourseActivity.this, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show();
                    temp.setTextColor(getResources().getColor(R.color.red));
                }
            }
        });
    }

    /**
     * 移除某一行
     */
    private void removeRow(int idIndex) {
        // Each row's outer layout carries the id for its number, so removing that one view drops
        // the whole row from container.
        View temp = findViewById(new CourseDataHelper().getViewId(this, "LinearLayout", idIndex));
        container.removeView(temp);
        //如果删除的是中间时间行，则把删除时间行后面的其他时间行提前
        if (idIndex < 6) {
            // Rows idIndex+1 to rowCount are renamed down by one, in ascending order. The removed
            // row's ids are free first, and each step frees the next set; going downward would
            // briefly give two views the same id, so findViewById could return the wrong one. The
            // weeks slots shift the same way, with slot i-1 taking slot i's data. Example:
            // removing row 2 of 4 renames row 3 to 2, then row 4 to 3.
            for (int i = idIndex; i < rowCount; i++) {
                timeText = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", i + 1));
                timeText.setId(new CourseDataHelper().getViewId(this, "Time", i));
                addressText = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Address", i + 1));
                addressText.setId(new CourseDataHelper().getViewId(this, "Address", i));
                weekText = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Week", i + 1));
                weekText.setId(new CourseDataHelper().getViewId(this, "Week", i));
                subLayout = (LinearLayout) findViewById(new CourseDataHelper().getViewId(this, "LinearLayout", i + 1));
                subLayout.setId(new CourseDataHelper().getViewId(this, "LinearLayout", i));
                deleteButton = (ImageView) findViewById(new CourseDataHelper().getViewId(this, "btn", i + 1));
                deleteButton.setId(new CourseDataHelper().getViewId(this, "btn", i));
                //因为idIndex从1开始，而前趟的时间行索引小于后趟，所以从前趟开始，不能倒着来，而这时索引为i的时间行保存的是(i+1)的数据
                CourseDataHelper.copyWeeks(weeks[i - 1], weeks[i]);
            }
        }
        //把最后一行上的周次情况都设定为默认周次，并删除最后一行时间
        CourseDataHelper.copyWeeks(weeks[rowCount - 1], defaultWeeks);
        // The freed last slot was reset to defaultWeeks just above, so a row added later by addRow
        // starts from the default weeks instead of the removed row's choice.
        rowCount--;

        // With one row left, its delete button is greyed and disabled, so the form can never reach
        // zero rows; addRow undoes this once a second row exists.
        if (rowCount == 1) {
            ImageView button = (ImageView) findViewById(new CourseDataHelper().getViewId(this, "btn", 1));
            button.setBackgroundResource(R.drawable.icon_delete_grey);
            button.setEnabled(false);
        }
        //删除行后重新判断剩余时间行是否冲突
        hasTimeConflict();
    }

    /**
     * 选择哪几周需要上课
     */
    private void pickWeek(final int index) {
        // This row's time text goes to the dialog along with the row's weeks array.
        TextView timeText = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", index));
        String time = timeText.getText().toString();
        // weeks[index - 1] itself is passed, not a clone, so any change the dialog makes to that
        // array is what hasTimeConflict and SaveCourseTask later read.
        WeekDialog dialog = new WeekDialog(this, weeks[index - 1], time);
        dialog.show();
        dialog.setOnWeekSelectedListener(new WeekDialog.OnWeekSelectedListener() {
            @Override
            public void onWeekSelected(String s) {
                // An empty result from the dialog still leaves a non-empty label on the row.
                if (TextUtils.isEmpty(s)) s = "已选择";
                TextView temp = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Week", index));
                temp.setText(s);
                // Unlike pickTime, this path also restores the normal color on the time label when
                // no overlap remains after the week change.
                if (hasTimeConflict()) {
                    Toast.makeText(AddCourseActivity.this, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show();
                    TextView temp1 = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Time", index));
                    temp1.setTextColor(getResources().getColor(R.color.red));
                } else {
                    TextView temp1 = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Time", index));
                    temp1.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });
    }

    /**
     * 编辑课程地址
     * 可以不填
     */
    private void editAddress(final int index) {
        // The address is optional; "选填" is the placeholder text a row shows when it has no
        // address.
        final InputDialog dialog = new InputDialog(this);
        dialog.setTitleText("地址");
        dialog.setHint("简短的描述会更美观");
        TextView text = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Address", index));
        String address = text.getText().toString();
        // The placeholder is not copied into the input, so the dialog starts empty for a row
        // without an address.
        if (!address.equals("选填")) {
            dialog.setInputText(address);
        }
        dialog.show();
        dialog.setOnInputListener(new InputDialog.OnInputListener() {
            @Override
            public void onInputConfirmed(String input) {
                TextView textNew = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Address", index));
                // Null or empty input puts the placeholder back; SaveCourseTask later turns that
                // placeholder into a null address.
                if ((input != null) && (input.length() > 0)) {
                    textNew.setText(input);
                } else {
                    textNew.setText("选填");
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.addCourse_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Without the clone all six slots would point to one array, so changing the weeks of one
        // row would change every row.
        for (int i = 0; i < 6; i++) {//每趟时间分别复制默认周次信息,实现赋值,而不是引用
            weeks[i] = defaultWeeks.clone();
        }
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        subjectEdit = (EditText) findViewById(R.id.addCourse_subject);
        teacherEdit = (EditText) findViewById(R.id.addCourse_teacher);
        scrollView = (ScrollView) findViewById(R.id.addCourse_scrollView);
        relativeLayout = (LinearLayout) findViewById(R.id.addCourse_relative);
        addTimeButton = (Button) findViewById(R.id.addCourse_addTime);
        // Both clicks go to this activity's onClick, which dispatches on the view id.
        addTimeButton.setOnClickListener(this);
        relativeLayout.setOnClickListener(this);
        // The form always opens with exactly one row.
        addRow();
    }

    /**
     * 添加课程,每调用一次就增加一行
     */
    private void addRow() {
        // rowCount is raised first because the new row's ids and the lookup of the previous row's
        // address below both use the new number.
        rowCount++;//id索引自增
        String address = null;
        LayoutInflater inflate = LayoutInflater.from(this);
        container = (LinearLayout) findViewById(R.id.addCourse_ll);
        // The template is inflated without a parent, and its sub_LinearLayout_current layout is
        // added straight into container.
        itemLayout = (LinearLayout) inflate.inflate(R.layout.item_addtime, null).findViewById(R.id.sub_LinearLayout_current);
        container.addView(itemLayout);
        // These *_current lookups find the new row only because every earlier row had its
        // *_current ids replaced by numbered ones right after being added. Skipping the renaming
        // below would make the next addRow find the older row instead.
        timeText = (TextView) findViewById(R.id.tvTime_current);
        addressText = (TextView) findViewById(R.id.tvAddress_current);
        weekText = (TextView) findViewById(R.id.tvWeek_current);
        subLayout = (LinearLayout) findViewById(R.id.sub_LinearLayout_current);
        deleteButton = (ImageView) findViewById(R.id.btn_current);
        //为每行的相关控件设定id,方便以后引用
        timeText.setId(new CourseDataHelper().getViewId(this, "Time", rowCount));
        addressText.setId(new CourseDataHelper().getViewId(this, "Address", rowCount));
        weekText.setId(new CourseDataHelper().getViewId(this, "Week", rowCount));
        subLayout.setId(new CourseDataHelper().getViewId(this, "LinearLayout", rowCount));
        deleteButton.setId(new CourseDataHelper().getViewId(this, "btn", rowCount));
        timeText.setOnClickListener(this);
        weekText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addressText.setOnClickListener(this);
        //以上代码是新建一行需要进行的操作
        if (rowCount > 1) {
            //新建的课程的地点默认为之前一趟的地点
            TextView tempText = (TextView) findViewById(new CourseDataHelper().getViewId(this, "Address", rowCount - 1));
            address = tempText.getText().toString();
        }
        // The previous row's text is copied even when it is the "选填" placeholder, since that is
        // non-empty. For row 1, address stays null and the layout's own text is kept.
        if ((address != null) && (address.length() != 0)) {
            addressText.setText(address);
        }
        // Only button 1 is toggled: it is disabled while it is the only row and enabled once
        // another row exists. Buttons of later rows are left enabled.
        if (rowCount == 1) {
            ImageView button = (ImageView) findViewById(new CourseDataHelper().getViewId(this, "btn", 1));
            button.setBackgroundResource(R.drawable.icon_delete_grey);
            button.setEnabled(false);
        } else {
            ImageView button = (ImageView) findViewById(new CourseDataHelper().getViewId(this, "btn", 1));
            button.setBackgroundResource(R.drawable.icon_delete);
            button.setEnabled(true);
        }
        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.addCourse_inner);
        // Scrolls the form down so the newly added row is visible.
        CourseDataHelper.scrollToBottom(scrollView, innerLayout);
    }

    /**
     * 判断新建的课程是否与原有的课程是否重复,是否存在重叠
     */
    private boolean hasCourseConflict() {
        String time;
        String[] times;
        String day, startTime, endTime;
        // Each chosen row is checked against courses already saved in the CourseItem table; rows
        // still showing "点击选择" are skipped.
        for (int i = 1; i <= rowCount; i++) {
            time = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", i))).getText().toString();
            if ("点击选择".equals(time)) {
                continue;
            }
            times = time.split(" ");
            // Day and sections are kept as strings because the where clause takes its arguments as
            // strings.
            day = "" + CourseDataHelper.parseDay(times[0]);
            startTime = "" + Integer.parseInt(times[1].split("-")[0]);
            endTime = "" + Integer.parseInt(times[1].split("-")[1]);
            // One query runs per selected week. The four clauses match an existing item that
            // starts inside the new range, ends inside it, covers it, or lies within it. For
            // example, a new row on day 1, sections 3-4, week 5 matches a saved item on week 5,
            // day 1, sections 4-5 through the first clause.
            for (int k = 1; k <= 24; k++) {
                if (weeks[i - 1][k - 1] == 1) {
                    courseItems = DataSupport.where("week=? and day=? and ((section_begin>=? and section_begin<=?) or (section_end>=? and section_end<=?)" +
                            "or (section_begin<=? and section_end>=?)" +
                            "or (section_begin>=? and section_end<=?))", "" + k, day, startTime, endTime, startTime, endTime, startTime, endTime, startTime, endTime).limit(1).find(CourseItem.class);
                    // limit(1) is enough because only existence matters; the first hit returns
                    // true and ends all loops.
                    if (courseItems.isEmpty() == false) {
                        return true;
                    }
                }
            }
        }
        // Also returned when no row has a chosen time.
        return false;
    }

    /**
     * 判断所有的课程时间是否冲突；
     * 原理是:判断某课程的某一趟和其余的rowCount-1趟是否在同一天,同一上课周次
     */
    private boolean hasTimeConflict() {
        // The flag is cleared first, so it ends up true only if this run finds an overlap. Every
        // change of time, week or row count calls this, which keeps the flag current for the save
        // check.
        hasConflict = false;
        String time, temp;
        String[] times, tempTime;
        String day, tempDay;
        int startTime, endTime, tempStartTime, tempEndTime;

        // Each chosen row i is compared with every later row j, so each pair is tested once; a row
        // without a chosen time is skipped on either side.
        for (int i = 1; i <= rowCount; i++) {
            time = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", i))).getText().toString();
            //如果某一或几行的时间没有选择，则跳过
            if ("点击选择".equals(time)) {
                continue;
            }
            times = time.split(" ");
            // Days are compared by their label text, not by a parsed number.
            day = times[0];
            startTime = Integer.parseInt(times[1].split("-")[0]);
            endTime = Integer.parseInt(times[1].split("-")[1]);
            for (int j = i + 1; j <= rowCount; j++) {
                //第j次为新发生的某趟，则需要和之前算出的某趟i进行比较
                temp = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", j))).getText().toString();
                if (!"点击选择".equals(temp)) {
                    tempTime = temp.split(" ");
                    tempDay = tempTime[0];
                    tempStartTime = Integer.parseInt(tempTime[1].split("-")[0]);
                    tempEndTime = Integer.parseInt(tempTime[1].split("-")[1]);
                    //判断两节课程的开始时间或结束时间是否重叠
                    if (day.equals(tempDay)) {
                        // Ranges are inclusive, so 1-2 and 2-3 on the same day overlap through
                        // section 2, while 1-2 and 3-4 do not.
                        if ((startTime >= tempStartTime && startTime <= tempEndTime) ||
                                (endTime >= tempStartTime && endTime <= tempEndTime) ||
                                (startTime <= tempStartTime && endTime >= tempEndTime) ||
                                (startTime >= tempStartTime && endTime <= tempEndTime)) {
                            //如果存在同一周次的重复课程,设置hasConflict变量
                            for (int k = 1; k <= 24; k++) {
                                // Both arrays hold only 0 or 1, so a sum of 2 means both rows meet
                                // in week k. Two rows left at the default weeks conflict at k = 1.
                                // The same day with overlapping sections but no shared week is not
                                // a conflict.
                                if ((weeks[i - 1][k - 1] + weeks[j - 1][k - 1]) == 2) {
                                    hasConflict = true;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Also reached with a single row, since there is no pair to compare.
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcourse);
        com.jaeger.library.StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.colorPrimary));
        // initViews must run after setContentView because every lookup in it needs the inflated
        // layout.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the toolbar menu that holds the save item handled below.
        getMenuInflater().inflate(R.menu.addcourse_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The checks run in order, and the first failure shows a toast and returns false: an
            // empty subject, any row without a chosen time, an overlap among this form's rows,
            // then an overlap with saved courses.
            case R.id.btn_toolbar_addCourse://保存该课程
                LinearLayout innerLayout = (LinearLayout) findViewById(R.id.addCourse_inner);
                CourseDataHelper.scrollToBottom(scrollView, innerLayout);
                String subject = subjectEdit.getText().toString();
                //为空检测
                if ((subject == null) || (subject.length() <= 0)) {
                    Toast.makeText(this, "课程名称还未输入", Toast.LENGTH_SHORT).show();
                    return false;
                }
                for (int i = 1; i <= rowCount; i++) {
                    String temp = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", i))).getText().toString();
                    if (temp.equals("点击选择")) {
                        Toast.makeText(this, "上课时间还未选择", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                // The cached in-memory flag is tested before the database check, so the per-row,
                // per-week queries run only when the rows don't clash among themselves.
                if (hasConflict) {      //时间冲突,选择了，却还重叠,无法发觉
                    Toast.makeText(this, "存在重叠的时间,请修改", Toast.LENGTH_SHORT).show();
                    return false;
                } else if (hasCourseConflict()) {
                    Toast.makeText(this, "存在重叠的课程,请删除后再添加", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The task reads the views on the UI thread, writes in the background, and then
                // closes this activity.
                new SaveCourseTask().execute(new Void[0]);
                break;
            default:
                break;
        }
        // Reached after starting a save and for any other menu item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addCourse_addTime:
                // Six is the limit because weeks has six slots and onClick has cases only for rows
                // 1 to 6.
                if (rowCount == 6) {
                    Toast.makeText(AddCourseActivity.this, "不能再多啦", Toast.LENGTH_SHORT).show();
                    break;
                }
                addRow();
                break;

            case R.id.tvTime_1:
                // Each row's time, week, delete and address views arrive here by their numbered
                // id. The case passes the row number on, and for time rows it also passes the
                // current label so the dialog can be preset.
                String text = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 1))).getText().toString();
                pickTime(1, text);
                break;
            case R.id.tvTime_2:
                String text1 = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 2))).getText().toString();
                pickTime(2, text1);
                break;
            case R.id.tvTime_3:
                String text2 = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 3))).getText().toString();
                pickTime(3, text2);
                break;
            case R.id.tvTime_4:
                String text3 = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 4))).getText().toString();
                pickTime(4, text3);
                break;
            case R.id.tvTime_5:
                String text4 = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 5))).getText().toString();
                pickTime(5, text4);
                break;
            case R.id.tvTime_6:
                String text5 = ((TextView) findViewById(new CourseDataHelper().getViewId(this, "Time", 6))).getText().toString();
                pickTime(6, text5);
                break;

            case R.id.tvWeek_1:
                pickWeek(1);
                break;
            case R.id.tvWeek_2:
                pickWeek(2);
                break;
            case R.id.tvWeek_3:
                pickWeek(3);
                break;
            case R.id.tvWeek_4:
                pickWeek(4);
                break;
            case R.id.tvWeek_5:
                pickWeek(5);
                break;
            case R.id.tvWeek_6:
                pickWeek(6);
                break;

            case R.id.btn_1:
                removeRow(1);
                break;
            case R.id.btn_2:
                removeRow(2);
                break;
            case R.id.btn_3:
                removeRow(3);
                break;
            case R.id.btn_4:
                removeRow(4);
                break;
            case R.id.btn_5:
                removeRow(5);
                break;
            case R.id.btn_6:
                removeRow(6);
                break;

            case R.id.tvAddress_1:
                editAddress(1);
                break;
            case R.id.tvAddress_2:
                editAddress(2);
                break;
            case R.id.tvAddress_3:
                editAddress(3);
                break;
            case R.id.tvAddress_4:
                editAddress(4);
                break;
            case R.id.tvAddress_5:
                editAddress(5);
                break;
            case R.id.tvAddress_6:
                editAddress(6);
                break;
            case R.id.addCourse_relative:
                // Tapping the background moves focus to this layout, taking it away from the
                // subject and teacher fields.
                relativeLayout.setFocusable(true);
                relativeLayout.setFocusableInTouchMode(true);
                relativeLayout.requestFocus();
                break;
        }
    }


    /**
     * 保存课程信息到数据库
     */
    @SuppressWarnings("unchecked")
    class SaveCourseTask extends AsyncTask {
        /**
         * Values are copied out of the views in onPreExecute, so the background thread never
         * touches a view.
         */
        private String subject, teacher;//课程信息
        /**
         * Only slots 0 to rowCount-1 are filled; later slots stay null and are not read.
         */
        private String[] times = new String[6];//课程时间
        private String[] addresses = new String[6];//课程地址

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, which is why all view reads happen
            // here.
            super.onPreExecute();
            subject = subjectEdit.getText().toString();           //添加课程名
            teacher = teacherEdit.getText().toString();             //添加老师名（可不添）
            //依次添加不同的时间段
            for (int i = 1; i <= rowCount; i++) {
                TextView timetext = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Time", i));
                TextView addresstext = (TextView) findViewById(new CourseDataHelper().getViewId(AddCourseActivity.this, "Address", i));
                addresses[i - 1] = addresstext.getText().toString();
                // The placeholder becomes null, so no address text is stored for that row.
                if (addresses[i - 1].equals("选填")) {
                    addresses[i - 1] = null;
                }
                times[i - 1] = timetext.getText().toString();//获得时间行
            }
        }

        @Override
        protected Void doInBackground(Object[] params) {
            // The raw AsyncTask hands over Object[], so the typed work lives in save, which runs
            // on a worker thread.
            return save((Void[]) params);
        }


        protected Void save(Void... params) {
            String teacher_save = teacher;
            // An empty teacher is stored as null, matching how an empty address is handled.
            if (teacher_save == null || teacher_save.length() <= 0) {
                teacher_save = null;
            }       //保存数据到数据库考虑到了老师为空的情况

            // Math.random() is below 1, so color is 0 to 9; the course and all of its items get
            // the same value.
            int color = (int) (Math.random() * 10);
            Date date = new Date();
            // The current time in milliseconds, as text, is written to the course and to each of
            // its items, which lets them be matched later.
            String idcode = Long.toString(date.getTime());
            //Course文件,保存所有的课程信息(时间，地点，周次)；CourseItem文件保存周次信息，旗下有该课程所有
            //时间中每周次的节次.
            Course course = new Course();
            course.setSubject(subject);//名称和老师信息保存
            course.setTeacher(teacher_save);
            course.setColor(color);
            course.setIDCode(idcode);//课程与其各周次条目共用同一ID
            course.setCount(rowCount);//课程时间行数保存

            for (int i = 1; i <= rowCount; i++) {//对具体每行进行处理
                String day, time;
                String[] times_item;
                int section_begin, section_end;
                time = times[i - 1];
                times_item = time.split(" ");
                day = times_item[0];
                section_begin = Integer.parseInt(times_item[1].split("-")[0]);
                section_end = Integer.parseInt(times_item[1].split("-")[1]);
                int weekday = CourseDataHelper.parseDay(day);
                // One CourseItem is saved per selected week, so a row left at the default weeks
                // produces 17 items. Each item stores length as end - begin + 1, so sections 3-4
                // give 2, and position i ties it back to its row number.
                for (int k = 1; k <= 24; k++) {
                    if (weeks[i - 1][k - 1] == 1) {
                        CourseItem courseItem = new CourseItem();
                        courseItem.setSubject(subject);
                        courseItem.setTeacher(teacher_save);
                        courseItem.setAddress(addresses[i - 1]);
                        courseItem.setWeek(k);
                        courseItem.setDay(weekday);
                        courseItem.setSection_begin(section_begin);
                        courseItem.setSection_end(section_end);
                        courseItem.setLength(section_end - section_begin + 1);
                        courseItem.setColor(color);
                        courseItem.setIDCode(idcode);
                        courseItem.setPosition(i);
                        courseItem.save();
                    }
                }
                // Row N fills the course's Nth day, address and weeks fields. The weeks are stored
                // as a string built from that row's 24 raw 0/1 bytes.
                switch (i) {
                    case 1:
                        course.setDay_1(times[i - 1]);
                        course.setAddress_1(addresses[i - 1]);
                        course.setWeeks_1(new String(weeks[0]));
                        break;
                    case 2:
                        course.setDay_2(times[i - 1]);
                        course.setAddress_2(addresses[i - 1]);
                        course.setWeeks_2(new String(weeks[1]));
                        break;
                    case 3:
                        course.setDay_3(times[i - 1]);
                        course.setAddress_3(addresses[i - 1]);
                        course.setWeeks_3(new String(weeks[2]));
                        break;
                    case 4:
                        course.setDay_4(times[i - 1]);
                        course.setAddress_4(addresses[i - 1]);
                        course.setWeeks_4(new String(weeks[3]));
                        break;
                    case 5:
                        course.setDay_5(times[i - 1]);
                        course.setAddress_5(addresses[i - 1]);
                        course.setWeeks_5(new String(weeks[4]));
                        break;
                    case 6:
                        course.setDay_6(times[i - 1]);
                        course.setAddress_6(addresses[i - 1]);
                        course.setWeeks_6(new String(weeks[5]));
                        break;
                    default:
                        break;
                }
            }
            // The Course is saved only after all of its items have been written.
            course.save();

            CourseDataHelper dataHelper = new CourseDataHelper();
            // The refresh runs after both tables are written, still on the worker thread.
            dataHelper.refreshCourses(AddCourseActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            finishSave((Void) o);
        }

        protected void finishSave(Void aVoid) {
            super.onPostExecute(aVoid);
            // Result code 1 goes back to whoever started this activity; leaving through the
            // toolbar's back icon calls finish without setting it.
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the MobclickAgent.onResume call below, so the analytics agent sees each
        // visible period of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
