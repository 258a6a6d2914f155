/*
 * Lets the user customize the timetable screen and its home-screen widget, saving each choice
 * through AppSettings as soon as it is made. onCreate binds the views, routes taps on each row
 * layout to onClick, and then calls initSettings. initSettings first puts every control into its
 * stored state and only afterwards attaches the listener that writes changes back, so the initial
 * setChecked, check and setProgress calls save nothing. A custom background goes through a pick
 * request and then a crop request, and the crop is written to bg.jpg in the app's external files
 * directory.
 */
package com.quamevan.timetable.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Switch;
import com.quamevan.timetable.R;
import com.quamevan.timetable.other.AppSettings;
import com.quamevan.timetable.other.CourseDataHelper;
import com.quamevan.timetable.other.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class CustomActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Besides the back navigation, its laid-out height is subtracted from the crop size in
     * cropImage.
     */
    private Toolbar toolbar;
    private LinearLayout whiteLayout, paneLayout, widgetTopLayout, widgetBgLayout, widgetAlphaLayout,
            ctvHeightLayout, widgetAlphaContainer, ctvHeightContainer;
    /**
     * These are com.rey.material switches, whose OnCheckedChangeListener receives the Switch
     * itself; toggle() on them runs the same listener as a direct tap.
     */
    private Switch whiteSwitch, paneSwitch, widgetTopSwitch, widgetBgSwitch, widgetAlphaSwitch, ctvHeightSwitch;
    private RelativeLayout pickAlbumLayout, defaultBgLayout;
    private SeekBar bgAlphaBar, ctvAlphaBar, ctvHeightBar;
    private RadioGroup ctvSizeGroup, widgetSizeGroup, widgetAlphaGroup;
    private TextView bgAlphaText, ctvAlphaText, ctvHeightText;

    /**
     * Key/value store that initSettings reads and that every listener writes; it must exist before
     * initSettings runs.
     */
    private AppSettings settings;

    /**
     * Final fields initialized with constants count as compile-time constants, which lets
     * onActivityResult use them as case labels.
     */
    final private int pickRequestCode = 3;
    final private int cropRequestCode = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        //设置颜色
        com.jaeger.library.StatusBarUtil.setColor(CustomActivity.this, ContextCompat.getColor(CustomActivity.this, R.color.colorPrimary));

        // Created before initSettings is called at the end of onCreate, because every control's
        // initial state is read from it.
        settings = new AppSettings(this);

        //找到id
        toolbar = (Toolbar) findViewById(R.id.custom_toolbar);

        //设置标题栏
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Every view must be found before initSettings, which both reads and attaches listeners to
        // these fields.
        whiteLayout = (LinearLayout) findViewById(R.id.custom_set_white);
        paneLayout = (LinearLayout) findViewById(R.id.custom_set_pane);
        widgetTopLayout = (LinearLayout) findViewById(R.id.custom_set_widget_top);
        widgetBgLayout = (LinearLayout) findViewById(R.id.custom_set_widget_bg);
        widgetAlphaLayout = (LinearLayout) findViewById(R.id.custom_set_widget_alpha);
        ctvHeightLayout = (LinearLayout) findViewById(R.id.custom_set_ctv_height);
        widgetAlphaContainer = (LinearLayout) findViewById(R.id.custom_ll_widget_alpha);
        ctvHeightContainer = (LinearLayout) findViewById(R.id.custom_ll_ctv_height);
        whiteSwitch = (Switch) findViewById(R.id.custom_sw_white);
        paneSwitch = (Switch) findViewById(R.id.custom_sw_pane);
        widgetTopSwitch = (Switch) findViewById(R.id.custom_sw_widget_top);
        widgetBgSwitch = (Switch) findViewById(R.id.custom_sw_widget_bg);
        widgetAlphaSwitch = (Switch) findViewById(R.id.custom_sw_widget_alpha);
        ctvHeightSwitch = (Switch) findViewById(R.id.custom_sw_ctv_height);
        pickAlbumLayout = (RelativeLayout) findViewById(R.id.custom_bg_pick_form_album);
        defaultBgLayout = (RelativeLayout) findViewById(R.id.custom_bg_default);
        bgAlphaBar = (SeekBar) findViewById(R.id.custom_sb_bg_alpha);
        ctvAlphaBar = (SeekBar) findViewById(R.id.custom_sb_ctv_alpha);
        ctvHeightBar = (SeekBar) findViewById(R.id.custom_sb_ctv_height);
        ctvSizeGroup = (RadioGroup) findViewById(R.id.custom_rg_ctv_size);
        widgetSizeGroup = (RadioGroup) findViewById(R.id.custom_rg_widget_size);
        widgetAlphaGroup = (RadioGroup) findViewById(R.id.custom_rg_widget_alpha);
        bgAlphaText = (TextView) findViewById(R.id.custom_tv_bg_alpha);
        ctvAlphaText = (TextView) findViewById(R.id.custom_tv_ctv_alpha);
        ctvHeightText = (TextView) findViewById(R.id.custom_tv_ctv_height);

        //设置按钮点击事件
        pickAlbumLayout.setOnClickListener(this);
        // Each row forwards its tap to onClick, which toggles the matching switch, so the whole
        // row works as the control.
        whiteLayout.setOnClickListener(this);
        paneLayout.setOnClickListener(this);
        widgetTopLayout.setOnClickListener(this);
        widgetBgLayout.setOnClickListener(this);
        defaultBgLayout.setOnClickListener(this);
        widgetAlphaLayout.setOnClickListener(this);
        ctvHeightLayout.setOnClickListener(this);

        // Runs last, because it needs every view field assigned.
        initSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The widget is refreshed on every pause, so settings written during the visit reach it
        // when the user leaves.
        new CourseDataHelper().updateWidget(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Each setting follows the same order: read the stored value with its default, set the
     * control, then attach the listener that saves changes.
     */
    private void initSettings() {

        //白色标题
        if (settings.getBoolean("header_white", false)) {
            whiteSwitch.setChecked(true);
        } else {
            whiteSwitch.setChecked(false);
        }
        // Writes the new state straight back under the same key that was read above.
        whiteSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    settings.putBoolean("header_white", true);
                } else {
                    settings.putBoolean("header_white", false);
                }
            }
        });

        //显示面板
        if (settings.getBoolean("enable_Pane", true)) {
            // Pane display defaults to on when nothing is stored, unlike the header and widget
            // switches, which default to off; the key is case-sensitive.
            paneSwitch.setChecked(true);
        } else {
            paneSwitch.setChecked(false);
        }
        paneSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if(checked) {
                    settings.putBoolean("enable_Pane",true);
                } else {
                    settings.putBoolean("enable_Pane",false);
                }
            }
        });

        //Widget置顶
        if (settings.getBoolean("widget_top", false)) {
            widgetTopSwitch.setChecked(true);
        } else {
            widgetTopSwitch.setChecked(false);
        }
        widgetTopSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    settings.putBoolean("widget_top", true);
                } else {
                    settings.putBoolean("widget_top", false);
                }
            }
        });

        //Widget背景
        if (settings.getBoolean("widget_bg", false)) {
            widgetBgSwitch.setChecked(true);
        } else {
            widgetBgSwitch.setChecked(false);
        }
        widgetBgSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    settings.putBoolean("widget_bg", true);
                } else {
                    settings.putBoolean("widget_bg", false);
                }
            }
        });

        //课程文字大小
        ctvSizeGroup.check(getResources().getIdentifier("custom_ctv_size_" + settings.getInt("ctv_size", 14), "id", getPackageName()));
        // The stored size selects a button by resource name, for example 14 selects
        // custom_ctv_size_14. The reverse mapping reads the chosen button's tag, which must be a
        // String holding the same number, because it is cast and parsed.
        ctvSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                AppCompatRadioButton radioButton = (AppCompatRadioButton) findViewById(checkedId);
                settings.putInt("ctv_size", Integer.parseInt((String) radioButton.getTag()));
            }
        });

        //课程透明度
        ctvAlphaBar.setProgress(settings.getInt("ctv_alpha", 150));
        // Progress runs over the alpha range 0 to 255 and is shown as a whole percent using
        // integer division, for example the default 150 gives 15000 / 255 = 58%.
        ctvAlphaText.setText(ctvAlphaBar.getProgress() * 100 / 255 + "%");
        ctvAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ctvAlphaText.setText(progress * 100 / 255 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the finger is lifted, not on every step while
                // dragging.
                settings.putInt("ctv_alpha", seekBar.getProgress());
            }
        });

        //课程高度
        final CourseDataHelper courseHelper = new CourseDataHelper();
        int screenHeight = courseHelper.getDisplayHeight(this);
        // Pixel space left under the header, less 10 px and 40 dp, split into four. For example,
        // with 1920 px screen height, a 200 px header and 40 dp = 120 px: (1920 - 200 - 10 - 120)
        // / 4 = 397 px.
        int paneHeight = (screenHeight - MyApplication.headerHeight - 10 - courseHelper.dpToPx(this, 40.0F)) / 4;
        int maxHeight = courseHelper.pxToDp(this, paneHeight);
        // The bar is offset by 35, so progress 0 means a height of 35 and the stored default of 45
        // puts the bar at 10.
        ctvHeightBar.setMax(maxHeight - 35);
        ctvHeightBar.setProgress(settings.getInt("ctv_height", 45) - 35);
        ctvHeightText.setText("" + settings.getInt("ctv_height", 45));
        ctvHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ctvHeightText.setText("" + (progress + 35));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the number shown in the text rather than the progress, and
                // onProgressChanged keeps that text equal to progress + 35.
                settings.putInt("ctv_height", Integer.parseInt(ctvHeightText.getText().toString()));
            }
        });

        //是否自适应高度
        if (settings.getBoolean("ctv_adaptive", true)) {
            // Adaptive height defaults to on and hides the manual height controls.
            ctvHeightSwitch.setChecked(true);
            ctvHeightContainer.setVisibility(View.GONE);
        } else {
            ctvHeightSwitch.setChecked(false);
            ctvHeightContainer.setVisibility(View.VISIBLE);
        }
        ctvHeightSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    ctvHeightContainer.setVisibility(View.GONE);
                    settings.putBoolean("ctv_adaptive", true);
                    // Moving the bar programmatically runs onProgressChanged, which updates the
                    // text, but not onStopTrackingTouch, so ctv_height in the settings is left
                    // unchanged here.
                    int height = courseHelper.getAdaptiveHeight(CustomActivity.this);
                    ctvHeightBar.setProgress(height - 35);
                    ctvHeightText.setText("" + height);
                } else {
                    ctvHeightContainer.setVisibility(View.VISIBLE);
                    settings.putBoolean("ctv_adaptive", false);
                }
            }
        });

        //背景透明度
        bgAlphaBar.setProgress(settings.getInt("bg_alpha", 200));
        // Same mapping as the course alpha bar: the default 200 shows 20000 / 255 = 78%.
        bgAlphaText.setText(bgAlphaBar.getProgress() * 100 / 255 + "%");
        bgAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bgAlphaText.setText(progress * 100 / 255 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // As with course alpha, the value is saved only on release.
                settings.putInt("bg_alpha", seekBar.getProgress());
            }
        });

        //Widget字大小
        widgetSizeGroup.check(getResources().getIdentifier("custom_widget_size_" + settings.getInt("widget_size", 12), "id", getPackageName()));
        // Same name-and-tag mapping as the course size group, for example the default 12 selects
        // custom_widget_size_12.
        widgetSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                AppCompatRadioButton radioButton = (AppCompatRadioButton) findViewById(checkedId);
                settings.putInt("widget_size", Integer.parseInt((String) radioButton.getTag()));
            }
        });

        //Widget透明度
        if (settings.getInt("widget_alpha", 2) != 0) {
            // A stored widget_alpha of 0 means transparency is off, and any other value means on;
            // the default is 2.
            widgetAlphaSwitch.setChecked(true);
            widgetAlphaContainer.setVisibility(View.VISIBLE);
        } else {
            widgetAlphaSwitch.setChecked(false);
            widgetAlphaContainer.setVisibility(View.GONE);
        }
        widgetAlphaSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    // Turning transparency on resets it to level 2 and selects
                    // custom_widget_alpha_2, which makes the group listener below write that
                    // button's tag as well.
                    settings.putInt("widget_alpha", 2);
                    widgetAlphaGroup.check(getResources().getIdentifier("custom_widget_alpha_2", "id", getPackageName()));
                    widgetAlphaContainer.setVisibility(View.VISIBLE);
                } else {
                    // The radio group keeps its selection while hidden, but 0 is what gets stored.
                    settings.putInt("widget_alpha", 0);
                    widgetAlphaContainer.setVisibility(View.GONE);
                }
            }
        });
        widgetAlphaGroup.check(getResources().getIdentifier("custom_widget_alpha_" + settings.getInt("widget_alpha", 2), "id", getPackageName()));
        // The group listener is attached after the initial check above, so the value loaded from
        // settings is not written back.
        widgetAlphaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                AppCompatRadioButton radioButton = (AppCompatRadioButton) findViewById(checkedId);
                settings.putInt("widget_alpha", Integer.parseInt((String) radioButton.getTag()));
            }
        });
    }

    //启动图片裁剪
    private void cropImage(Uri uri) {

        // Sends the picked image to an app that handles this crop action and asks for a cropping
        // frame.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // With return-data false, the result is read from the output file below instead of from
        // intent extras.
        intent.putExtra("return-data", false);

        //设置裁切比例，输出大小为手机分辨率
        final CourseDataHelper courseDataHelper = new CourseDataHelper();
        int toolbarHeight = toolbar.getHeight();
        int statusBarHeight = courseDataHelper.getStatusBarHeight(this);
        int width = courseDataHelper.getScreenWidth(this);
        int height = courseDataHelper.getScreenHeight(this);
        // Aspect ratio and output size match the screen area below the status bar and toolbar. For
        // example, a 1080 x 1920 screen with a 72 px status bar and a 168 px toolbar gives a ratio
        // of 1080:1680 and a 1080 x 1680 px output.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height - toolbarHeight - statusBarHeight);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height - toolbarHeight - statusBarHeight);

        // This is the same bg.jpg path that the default-background row deletes in onClick.
        Uri imageUri = Uri.fromFile(new File(getExternalFilesDir(null), "bg.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, cropRequestCode);
    }

    //打开图片回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only whether data is null is checked; resultCode is not examined.
        switch (requestCode) {

            //选择图片
            case pickRequestCode:
                if (data != null) {
                    // The chosen image's URI starts the second request, cropping, whose result
                    // returns here under cropRequestCode.
                    cropImage(data.getData());
                }
                break;
            //裁剪图片
            case cropRequestCode:
                if (data != null) {
                    Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The six switch rows toggle their switch, which runs that switch's listener; the two
        // background rows act directly.
        switch (v.getId()) {
            case R.id.custom_set_white:
                whiteSwitch.toggle();
                break;
            case R.id.custom_set_pane:
                paneSwitch.toggle();
                break;
            case R.id.custom_set_widget_top:
                widgetTopSwitch.toggle();
                break;
            case R.id.custom_set_widget_bg:
                widgetBgSwitch.toggle();
                break;
            case R.id.custom_set_widget_alpha:
                widgetAlphaSwitch.toggle();
                break;
            case R.id.custom_set_ctv_height:
                ctvHeightSwitch.toggle();
                break;
            case R.id.custom_bg_pick_form_album:
                Intent pickImage = new Intent(Intent.ACTION_PICK);
                pickImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickImage, pickRequestCode);
                // Sets the application-wide static flag as soon as the picker is launched.
                MyApplication.bgChanged = true;
                break;
            case R.id.custom_bg_default:
                // Removes the bg.jpg written by cropImage; the toast and the flag follow even when
                // no file existed.
                File bgFile = new File(getExternalFilesDir(null) + "/bg.jpg");
                if (bgFile.exists()) {
                    bgFile.delete();
                }
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                MyApplication.bgChanged = true;
                break;
            default:
                break;
        }
    }
}
