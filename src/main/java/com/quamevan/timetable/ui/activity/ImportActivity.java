/*
 * Tints the status bar, then initViews sets up a toolbar whose back icon finishes the activity and
 * adds a SchoolFragment to R.id.container.
 */
package com.quamevan.timetable.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quamevan.timetable.R;
import com.quamevan.timetable.ui.fragment.SchoolFragment;

/**
 * Import screen: a back toolbar above a SchoolFragment.
 */
public class ImportActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * A new instance is made on every initViews call, so after a recreation this field does not
     * point at the fragment being shown.
     */
    private SchoolFragment schoolFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        //设置颜色
        com.quamevan.timetable.utility.StatusBarUtil.setTintColor(ImportActivity.this, ContextCompat.getColor(ImportActivity.this, R.color.colorPrimary));

        initViews();
    }

    private void initViews() {

        toolbar = findViewById(R.id.import_toolbar);
        toolbar.setTitle("");
        // The title is cleared before the toolbar becomes the action bar, so no text is shown.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载fragment
        schoolFragment = new SchoolFragment();
        // A recreated screen keeps the fragment it had, so one is added only the first time.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, schoolFragment).commit();
    }
}
