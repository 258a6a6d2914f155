/*
 * Lets the user view and edit fourteen class times, each shown as an "HH:mm" string in its own
 * row. initViews binds the fourteen rows and text views, makes the activity every row's click
 * listener, and fills each text view from the AppSettings key "class_time_N" with a hard-coded
 * default. A row tap parses that row's current text into hour and minute and opens showTimePicker
 * with its slot number; when a time is picked, the text view and the same settings key are updated
 * and CourseDataHelper.notifyDataChanged is called. Slot numbers, row ids, text view ids and key
 * suffixes must stay aligned from 1 to 14.
 */
package com.quamevan.timetable.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jaeger.library.StatusBarUtil;
import com.quamevan.timetable.R;
import com.quamevan.timetable.other.AppSettings;
import com.quamevan.timetable.other.CourseDataHelper;

/**
 * Serves as the single click listener for all fourteen slot rows; onClick tells them apart by view
 * id.
 */
public class ClassTimeActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    /**
     * Each holds the displayed time for one slot; onClick reads the time back from this text, so
     * the text is the only in-memory copy of the value.
     */
    private TextView slot1Time, slot2Time, slot3Time, slot4Time, slot5Time, slot6Time, slot7Time;
    private TextView slot8Time, slot9Time, slot10Time, slot11Time, slot12Time, slot13Time, slot14Time;
    /**
     * Clickable rows, one per slot; tapping a row edits the time in the matching text view.
     */
    private LinearLayout slot1Row, slot2Row, slot3Row, slot4Row, slot5Row, slot6Row, slot7Row;
    private LinearLayout slot8Row, slot9Row, slot10Row, slot11Row, slot12Row, slot13Row, slot14Row;

    /**
     * Opens a 24-hour TimePickerDialog (last argument true) preset to hourOfDay:minute. The slot
     * is final so the listener can use it both to find the text view, via
     * CourseDataHelper.getResourceId with prefix "class_time", and to build the settings key;
     * nothing is written if the dialog is cancelled.
     */
    private void showTimePicker(final int slot, int hourOfDay, int minute) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        TextView currentTextView = (TextView) findViewById(new CourseDataHelper().getResourceId(ClassTimeActivity.this, "class_time", slot));
                        // Hour and minute are left-padded to two digits so each picked time has
                        // the same HH:mm shape as the defaults: 8 and 5 give "08:05", 14 and 30
                        // give "14:30".
                        String timeCache = hourOfDay + "";
                        String timeMinuteCache = minute + "";
                        if (hourOfDay < 10) {
                            timeCache = "0" + hourOfDay;
                        }
                        if (minute < 10) {
                            timeMinuteCache = "0" + timeMinuteCache;
                        }
                        currentTextView.setText(timeCache + ":" + timeMinuteCache);
                        // The key "class_time_" + slot is the one initViews reads, so the new time
                        // is shown the next time the screen opens.
                        new AppSettings(ClassTimeActivity.this).putString
                                ("class_time_" + slot, timeCache + ":" + timeMinuteCache);
                        // Runs only after the new time is saved, so the notification follows the
                        // write.
                        new CourseDataHelper().notifyDataChanged(ClassTimeActivity.this);
                    }
                }, hourOfDay, minute, true);
        timePickerDialog.show();
    }

    /**
     * Must run after setContentView, since every findViewById here searches that layout.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.class_time_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassTimeActivity.this.finish();
            }
        });
        slot1Row = (LinearLayout) findViewById(R.id.class_time_ll_1);
        slot2Row = (LinearLayout) findViewById(R.id.class_time_ll_2);
        slot3Row = (LinearLayout) findViewById(R.id.class_time_ll_3);
        slot4Row = (LinearLayout) findViewById(R.id.class_time_ll_4);
        slot5Row = (LinearLayout) findViewById(R.id.class_time_ll_5);
        slot6Row = (LinearLayout) findViewById(R.id.class_time_ll_6);
        slot7Row = (LinearLayout) findViewById(R.id.class_time_ll_7);
        slot8Row = (LinearLayout) findViewById(R.id.class_time_ll_8);
        slot9Row = (LinearLayout) findViewById(R.id.class_time_ll_9);
        slot10Row = (LinearLayout) findViewById(R.id.class_time_ll_10);
        slot11Row = (LinearLayout) findViewById(R.id.class_time_ll_11);
        slot12Row = (LinearLayout) findViewById(R.id.class_time_ll_12);
        slot13Row = (LinearLayout) findViewById(R.id.class_time_ll_13);
        slot14Row = (LinearLayout) findViewById(R.id.class_time_ll_14);
        slot1Time = (TextView) findViewById(R.id.class_time_tv_1);
        slot2Time = (TextView) findViewById(R.id.class_time_tv_2);
        slot3Time = (TextView) findViewById(R.id.class_time_tv_3);
        slot4Time = (TextView) findViewById(R.id.class_time_tv_4);
        slot5Time = (TextView) findViewById(R.id.class_time_tv_5);
        slot6Time = (TextView) findViewById(R.id.class_time_tv_6);
        slot7Time = (TextView) findViewById(R.id.class_time_tv_7);
        slot8Time = (TextView) findViewById(R.id.class_time_tv_8);
        slot9Time = (TextView) findViewById(R.id.class_time_tv_9);
        slot10Time = (TextView) findViewById(R.id.class_time_tv_10);
        slot11Time = (TextView) findViewById(R.id.class_time_tv_11);
        slot12Time = (TextView) findViewById(R.id.class_time_tv_12);
        slot13Time = (TextView) findViewById(R.id.class_time_tv_13);
        slot14Time = (TextView) findViewById(R.id.class_time_tv_14);
        // Every row shares this activity as listener; onClick maps each row id to its slot number.
        slot1Row.setOnClickListener(this);
        slot2Row.setOnClickListener(this);
        slot3Row.setOnClickListener(this);
        slot4Row.setOnClickListener(this);
        slot5Row.setOnClickListener(this);
        slot6Row.setOnClickListener(this);
        slot7Row.setOnClickListener(this);
        slot8Row.setOnClickListener(this);
        slot9Row.setOnClickListener(this);
        slot10Row.setOnClickListener(this);
        slot11Row.setOnClickListener(this);
        slot12Row.setOnClickListener(this);
        slot13Row.setOnClickListener(this);
        slot14Row.setOnClickListener(this);
        // The default applies only when no value is stored under the key; once a slot has been
        // picked, the saved value is shown instead. A new AppSettings is created for each read.
        slot1Time.setText(new AppSettings(this).getString("class_time_1", "08:30"));
        slot2Time.setText(new AppSettings(this).getString("class_time_2", "10:00"));
        slot3Time.setText(new AppSettings(this).getString("class_time_3", "10:20"));
        slot4Time.setText(new AppSettings(this).getString("class_time_4", "11:50"));
        slot5Time.setText(new AppSettings(this).getString("class_time_5", "14:30"));
        slot6Time.setText(new AppSettings(this).getString("class_time_6", "16:00"));
        slot7Time.setText(new AppSettings(this).getString("class_time_7", "16:20"));
        slot8Time.setText(new AppSettings(this).getString("class_time_8", "17:50"));
        slot9Time.setText(new AppSettings(this).getString("class_time_9", "19:00"));
        slot10Time.setText(new AppSettings(this).getString("class_time_10", "20:20"));
        slot11Time.setText(new AppSettings(this).getString("class_time_11", "20:30"));
        slot12Time.setText(new AppSettings(this).getString("class_time_12", "21:40"));
        slot13Time.setText(new AppSettings(this).getString("class_time_13", "22:00"));
        slot14Time.setText(new AppSettings(this).getString("class_time_14", "23:30"));
    }

    @Override
    public void onClick(View v) {
        // Each case splits the slot's text at ":" and parses both halves: "08:30" gives ["08",
        // "30"], so the picker opens at 8 and 30. Text without a colon makes the [1] index throw,
        // and non-digit parts make parseInt throw.
        String[] timeStrings;
        switch (v.getId()) {
            case R.id.class_time_ll_1:
                timeStrings = slot1Time.getText().toString().split(":");
                // The slot number passed here must match the row, since it picks both the text
                // view and the settings key updated in showTimePicker.
                showTimePicker(1, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_2:
                timeStrings = slot2Time.getText().toString().split(":");
                showTimePicker(2, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_3:
                timeStrings = slot3Time.getText().toString().split(":");
                showTimePicker(3, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_4:
                timeStrings = slot4Time.getText().toString().split(":");
                showTimePicker(4, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_5:
                timeStrings = slot5Time.getText().toString().split(":");
                showTimePicker(5, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_6:
                timeStrings = slot6Time.getText().toString().split(":");
                showTimePicker(6, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_7:
                timeStrings = slot7Time.getText().toString().split(":");
                showTimePicker(7, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_8:
                timeStrings = slot8Time.getText().toString().split(":");
                showTimePicker(8, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_9:
                timeStrings = slot9Time.getText().toString().split(":");
                showTimePicker(9, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_10:
                timeStrings = slot10Time.getText().toString().split(":");
                showTimePicker(10, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_11:
                timeStrings = slot11Time.getText().toString().split(":");
                showTimePicker(11, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_12:
                timeStrings = slot12Time.getText().toString().split(":");
                showTimePicker(12, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_13:
                timeStrings = slot13Time.getText().toString().split(":");
                showTimePicker(13, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
            case R.id.class_time_ll_14:
                timeStrings = slot14Time.getText().toString().split(":");
                showTimePicker(14, Integer.parseInt(timeStrings[0]), Integer.parseInt(timeStrings[1]));
                break;
        }
    }

    /**
     * Sets the layout and tints the status bar before initViews looks up views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time);
        StatusBarUtil.setColor(this,
                ContextCompat.getColor(this, R.color.colorPrimary));
        initViews();
    }
}
