/*
 * Builds the settings screen: it shows the current week and the daily section count, and holds two
 * switches for showing weekends and next week's courses. Each row is a LinearLayout that routes
 * its click through onClick, either to a switch toggle, an input dialog, or another activity.
 * Changes go into AppSettings, which CourseFragment reads when it builds the grid. The next-week
 * switch and both dialogs rebuild the timetable at once through CourseDataHelper.refreshTimetable,
 * while the weekend switch only raises MyApplication.needRefresh.
 */
package com.quamevan.timetable.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Switch;
import com.quamevan.timetable.R;
import com.quamevan.timetable.dialog.InputDialog;
import com.quamevan.timetable.dialog.UpdateDialog;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.other.AppSettings;
import com.quamevan.timetable.other.CourseDataHelper;
import com.quamevan.timetable.other.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.litepal.crud.DataSupport;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by the feedback and class-time branches of onClick; each click overwrites it with a
     * fresh Intent before starting the activity.
     */
    private Intent intent;
    private Toolbar toolbar;

    private TextView firstWeekText, sectionText;
    private LinearLayout checkUpdateLayout, weekendLayout, nextWeekLayout, classTimeLayout, feedbackLayout, firstWeekLayout, sectionLayout;
    private Switch weekendSwitch, nextWeekSwitch;
    /**
     * Created in initViews before any read, so every listener below relies on initViews having run
     * first.
     */
    private AppSettings prefs;
    /**
     * Wires the toolbar, binds every row and switch, fills in the stored values and then attaches
     * the switch listeners; it needs setContentView to have run, or findViewById returns null.
     */
    private void initViews() {
        // 设置ToolBar
        toolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        prefs = new AppSettings(this);

        firstWeekText = (TextView) findViewById(R.id.setting_show_firstweek);
        sectionText = (TextView) findViewById(R.id.setting_show_section);

        checkUpdateLayout = (LinearLayout) findViewById(R.id.setting_check_update);
        weekendLayout = (LinearLayout) findViewById(R.id.setting_set_enableWeekend);
        nextWeekLayout = (LinearLayout) findViewById(R.id.setting_set_enableNextWeek);
        classTimeLayout = (LinearLayout) findViewById(R.id.setting_set_class_time);
        feedbackLayout = (LinearLayout) findViewById(R.id.setting_feedback);
        firstWeekLayout = (LinearLayout) findViewById(R.id.setting_set_firstweek);
        sectionLayout = (LinearLayout) findViewById(R.id.setting_set_section);

        weekendSwitch = (Switch) findViewById(R.id.setting_sw_weekend);
        nextWeekSwitch = (Switch) findViewById(R.id.setting_sw_nextweek);

        // 设置监听器:
        sectionLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        weekendLayout.setOnClickListener(this);
        nextWeekLayout.setOnClickListener(this);
        firstWeekLayout.setOnClickListener(this);
        classTimeLayout.setOnClickListener(this);
        // 填充数据：
        firstWeekText.setText("第 " + new CourseDataHelper().getCurrentWeek(this) + " 周");
        // The default of 12 matches the default used by showSectionDialog and
        // CourseFragment.buildTable, so all three agree when nothing has been stored yet.
        sectionText.setText(prefs.getInt("section",12) + " 节");

        // The stored states are applied before the listeners are attached below, so restoring them
        // does not fire onCheckedChanged and does not rewrite ctv_size or trigger a refresh.
        if (prefs.getBoolean("enable_weekend", false)) {
            weekendSwitch.setChecked(true);
        } else {
            weekendSwitch.setChecked(false);
        }

        if (prefs.getBoolean("enable_nextweek", true)) {
            nextWeekSwitch.setChecked(true);
        } else {
            nextWeekSwitch.setChecked(false);
        }
        // 设置Switch监听器:
        weekendSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // With weekends on, seven day columns share the width instead of five, so the cell
                // text size drops to 13; turning it off restores 14.
                if (checked) {
                    prefs.putInt("ctv_size", 13);
                    prefs.putBoolean("enable_weekend", true);
                } else {
                    prefs.putInt("ctv_size", 14);
                    prefs.putBoolean("enable_weekend", false);
                }
                // No rebuild happens here; the flag only marks the timetable as stale for code
                // that checks it later.
                MyApplication.needRefresh = true;
            }
        });
        nextWeekSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    prefs.putBoolean("enable_nextweek", true);
                } else {
                    prefs.putBoolean("enable_nextweek", false);
                }
                // Unlike the weekend switch, this rebuilds the timetable immediately, because
                // CourseFragment reads enable_nextweek on every build.
                new CourseDataHelper().refreshTimetable(SettingActivity.this);
            }
        });
    }

    /**
     * Asks which week today falls in and stores it through CourseDataHelper.setCurrentWeek; the
     * row label is refreshed by reading the value back, not by echoing the input.
     */
    private void showFirstWeekDialog() {

        final InputDialog dialog = new InputDialog(this);
        dialog.setTitleText("今天是第几周");
        dialog.setMessageText("每周一作为一周的开始");
        // The keyboard offers digits only.
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is prefilled with the week computed now, so confirming without edits stores
        // the same value again.
        dialog.setInputText(new CourseDataHelper().getCurrentWeek(this) + "");
        // With numeric input and at most two characters, parseInt below sees at most 99, so it
        // cannot overflow.
        dialog.setMaxLength(2);
        dialog.show();
        dialog.setOnInputListener(new InputDialog.OnInputListener() {

            @Override
            public void onInput(String input) {
                // The same 1-24 range the watcher below hints at is enforced here; anything
                // outside it is reported as a failure and not stored.
                if (input != null && input.length() > 0 && Integer.parseInt(input) >= 1 && Integer.parseInt(input) <= 24) {
                    new CourseDataHelper().setCurrentWeek(SettingActivity.this, Integer.parseInt(input));
                    firstWeekText.setText("第 " + new CourseDataHelper().getCurrentWeek(SettingActivity.this) + " 周");
                    Toast.makeText(SettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                    new CourseDataHelper().refreshTimetable(SettingActivity.this);
                } else {
                    Toast.makeText(SettingActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This watcher only shows an error under the field while typing, for example 30 shows the
        // range hint; it does not block confirming, which is why onInput checks the range again.
        dialog.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable e) {
                // An emptied field gets its own error because parseInt would fail on an empty
                // string.
                if (e.length() > 0) {
                    int input = Integer.parseInt(e.toString());
                    if (input < 1 || input > 24) {
                        dialog.getInputLayout().setErrorEnabled(true);
                        dialog.getInputLayout().setError("周数范围：1 - 24");
                    } else {
                        dialog.getInputLayout().setErrorEnabled(false);
                    }
                } else {
                    dialog.getInputLayout().setErrorEnabled(true);
                    dialog.getInputLayout().setError("请输入周数");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Asks for the number of sections per day, saves it, and deletes every course that reaches
     * past the new last section before rebuilding the timetable.
     */
    private void showSectionDialog() {
        final AppSettings prefs = new AppSettings(SettingActivity.this);
        final InputDialog dialog = new InputDialog(SettingActivity.this);
        dialog.setTitleText("每天多少节课");
        dialog.setMessageText("超出的课程将会被删除");
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.setInputText(prefs.getInt("section", 12) + "");
        dialog.setMaxLength(2);
        dialog.show();
        dialog.setOnInputListener(new InputDialog.OnInputListener() {

            @Override
            public void onInput(String input) {
                // The upper limit of 14 matches the fourteen class-time slots that
                // CourseFragment.getClassTime can return.
                if (input != null && input.length() > 0 && Integer.parseInt(input) >= 1 && Integer.parseInt(input) <= 14) {

                    int result = Integer.parseInt(input);

                    // 保存每天的节数:
                    new CourseDataHelper().setSectionCount(SettingActivity.this, result);

                    // 删除超出结束节数的课程:
                    List<CourseItem> list = DataSupport.where("section_end>?", result + "").find(CourseItem.class);
                    // The list holds items whose section_end exceeds the new count. For example,
                    // after setting 10, an item covering sections 11 to 12 is matched.
                    for (CourseItem item : list) {
                        // Deletion goes by IDCode, not by the single item, so every CourseItem
                        // sharing that code and its Course row are removed, even slots that still
                        // fit.
                        DataSupport.deleteAll(CourseItem.class, "IDCode=?", item.getIDCode());
                        DataSupport.deleteAll(Course.class, "IDCode=?", item.getIDCode());
                    }

                    Toast.makeText(SettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                    sectionText.setText(result + " 节");
                    // 刷新课表:
                    new CourseDataHelper().refreshTimetable(SettingActivity.this);
                } else {
                    Toast.makeText(SettingActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable e) {
                if (e.length() > 0) {
                    int input = Integer.parseInt(e.toString());
                    if (input < 1 || input > 14) {
                        dialog.getInputLayout().setErrorEnabled(true);
                        dialog.getInputLayout().setError("节数范围：1 - 14");
                    } else {
                        dialog.getInputLayout().setErrorEnabled(false);
                    }
                } else {
                    dialog.getInputLayout().setErrorEnabled(true);
                    dialog.getInputLayout().setError("请输入节数");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each settings row is routed here by its view id; ids not listed fall through to the
        // default case and do nothing.
        switch (v.getId()) {
            case R.id.setting_check_update:
                new UpdateDialog(SettingActivity.this).show();
                break;
            case R.id.setting_feedback:
                intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_set_enableWeekend:
                // Tapping the whole row toggles the switch, which fires the same onCheckedChanged
                // listener as tapping the switch itself.
                weekendSwitch.toggle();
                break;
            case R.id.setting_set_enableNextWeek:
                nextWeekSwitch.toggle();
                break;
            case R.id.setting_set_firstweek:
                showFirstWeekDialog();
                break;
            case R.id.setting_set_section:
                showSectionDialog();
                break;
            case R.id.setting_set_class_time:
                intent = new Intent(SettingActivity.this, ClassTimeActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views; the status bar colour is
        // applied in between.
        setContentView(R.layout.activity_setting);
        // 设置状态栏颜色：
        com.jaeger.library.StatusBarUtil.setColor(this, android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary));
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause and resume to the analytics agent so it can track time spent on this
        // screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
