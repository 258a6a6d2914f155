/*
 * Shows how many courses are stored and lets the user back up, restore or delete a copy of the
 * course database on external storage. onCreate binds the views, asks for write permission on
 * Android 6.0 and later, then calls refreshBackupState, which counts Course rows through LitePal
 * and enables the restore and delete buttons when either backup path exists. Backup and restore
 * both go through CourseDataHelper.backupOrRestore, whose boolean result picks the toast. Restore
 * runs only after the user confirms a Snackbar action, and its success path re-runs
 * refreshBackupState.
 */
package com.quamevan.timetable.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.other.CourseDataHelper;
import com.quamevan.timetable.view.RiseNumberTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.litepal.crud.DataSupport;

public class BackupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Primary backup location under the external storage root; the delete button acts on this path
     * alone.
     */
    private String dbPath = Environment.getExternalStorageDirectory().toString() + File.separator
            + "TimeTable" + File.separator + "Database.db";
    /**
     * Second file name checked next to dbPath; refreshBackupState treats a file at either path as
     * an existing backup.
     */
    private String altDbPath = Environment.getExternalStorageDirectory().toString() + File.separator
            + "TimeTable" + File.separator + "Datebase.db";

    private Toolbar toolbar;
    private CircularProgressBar progressBar;
    private RiseNumberTextView riseNumberText;
    private Button backupButton, deleteButton;
    private Button recoverButton;
    /**
     * Course row count taken by the last refreshBackupState call.
     */
    private int courseCount;

    /**
     * Recounts courses and matches the buttons to the backup files on disk. The progress value is
     * courseCount * 100 / 30 in integer math: 15 courses give 1500 / 30 = 50, 7 give 700 / 30 =
     * 23, and above 30 courses the value passes 100, e.g. 45 give 150. Restore and delete are
     * greyed and disabled only when neither dbPath nor altDbPath exists.
     */
    private void refreshBackupState() {
        courseCount = DataSupport.count(Course.class);
        // The text is set to 0 before the counter is started with the new count.
        riseNumberText.setText("0");
        riseNumberText.withNumber(courseCount).start();
        progressBar.setProgressWithAnimation(courseCount * 100 / 30);
        File backupFile = new File(dbPath);
        if (!backupFile.exists() && !new File(altDbPath).exists()) {
            recoverButton.setText("未检测到备份文件");
            recoverButton.setTextColor(0xff747474);
            recoverButton.setEnabled(false);
            deleteButton.setTextColor(0xff747474);
            deleteButton.setEnabled(false);
        } else {
            recoverButton.setText("恢复");
            recoverButton
                    .setTextColor(getResources().getColor(R.color.colorPrimary));
            recoverButton.setEnabled(true);
            deleteButton
                    .setTextColor(getResources().getColor(R.color.colorPrimary));
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Does nothing if write access is already granted. When shouldShowRequestPermissionRationale
     * is true, a toast points to the app settings instead of asking again; otherwise the system
     * dialog is shown with request code 1, which onRequestPermissionsResult matches.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "备份需要读写权限，请到应用设置界面授予权限", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backup://备份
                // true selects a backup; on success the restore and delete buttons are enabled
                // directly, without calling refreshBackupState, so the shown course count is not
                // recomputed.
                if (CourseDataHelper.backupOrRestore(true)) {
                    recoverButton.setText("恢复");
                    recoverButton
                            .setTextColor(getResources().getColor(R.color.colorPrimary));
                    recoverButton.setEnabled(true);
                    deleteButton
                            .setTextColor(getResources().getColor(R.color.colorPrimary));
                    deleteButton.setEnabled(true);
                    Toast.makeText(this, "备份成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "备份失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_deletefile://删除备份文件
                File backupFile = new File(dbPath);
                if (backupFile.exists()) {
                    // A failed delete leaves both buttons enabled. Only dbPath is checked here;
                    // when it is absent the buttons keep their state.
                    if (!backupFile.delete()) break;
                    recoverButton.setText("未检测到备份文件");
                    recoverButton.setTextColor(0xff747474);
                    recoverButton.setEnabled(false);
                    deleteButton.setTextColor(0xff747474);
                    deleteButton.setEnabled(false);
                }
                break;
            case R.id.btn_recover:
                // Restoring waits for the Snackbar action; LENGTH_INDEFINITE keeps the warning up
                // until it is acted on or dismissed, and backupButton is only the view the
                // Snackbar attaches to.
                Snackbar
                        .make(backupButton, "还原将清空现有课程", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                        .setAction("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // false selects a restore. On success refreshBackupState recounts
                                // the restored courses and rechecks the backup files before
                                // notifyDataChanged and applyClassCount(..., 14) run.
                                if (CourseDataHelper.backupOrRestore(false)) {
                                    refreshBackupState();
                                    new CourseDataHelper().notifyDataChanged(BackupActivity.this);
                                    new CourseDataHelper().applyClassCount(BackupActivity.this, 14);
                                    Toast.makeText(BackupActivity.this, "还原成功", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(BackupActivity.this, "还原失败", Toast.LENGTH_SHORT)
                                            .show();
                                }

                            }
                        }).show();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        StatusBarUtil.setColor(this,
                ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar = (Toolbar) findViewById(R.id.toolbar_backup);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (CircularProgressBar) findViewById(R.id.cpb_current);
        riseNumberText = (RiseNumberTextView) findViewById(R.id.rtv_current);
        backupButton = (Button) findViewById(R.id.btn_backup);
        deleteButton = (Button) findViewById(R.id.btn_deletefile);
        recoverButton = (Button) findViewById(R.id.btn_recover);
        backupButton.setOnClickListener(this);
        recoverButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();// 运行时请求权限
        }
        refreshBackupState();
    }

    /**
     * Paired with MobclickAgent.onResume in onResume so the analytics calls bracket the time this
     * screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is cancelled, counts as denied;
                // only the toast is shown, and the backup buttons are not disabled.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "没有读写权限，无法备份", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
