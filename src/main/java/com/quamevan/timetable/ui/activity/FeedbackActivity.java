/*
 * Hosts the feedback screen supplied by FeedbackAPI. onCreate initializes the SDK, hands it this
 * activity and registers a callback that places the SDK's feedback fragment into
 * R.id.feedback_fragment. On Android 6.0 and later it then asks for the camera permission using
 * request code 1, which onRequestPermissionsResult matches. onDestroy clears the activity and
 * fragment registered with the SDK, and onResume and onPause report to MobclickAgent.
 */
package com.quamevan.timetable.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.quamevan.timetable.R;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Callable;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        //设置颜色
        com.quamevan.timetable.utility.StatusBarUtil.setTintColor(FeedbackActivity.this, ContextCompat.getColor(FeedbackActivity.this, R.color.colorPrimary));

        //初始化阿里百川
        FeedbackAPI.init(getApplication(), "YOUR_FEEDBACK_APP_KEY");
        // The activity is handed to the SDK before its fragment is fetched and registered.
        FeedbackAPI.activity = this;
        // The transaction and fragment are captured now but committed only when the SDK calls the
        // callback. A FragmentTransaction can be committed once, so the callback must run at most
        // once.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment feedbackFragment = FeedbackAPI.getFeedbackFragment();

        FeedbackAPI.setFeedbackFragment(new Callable() {
            @Override
            public Object call() throws Exception {
                transaction.replace(R.id.feedback_fragment, feedbackFragment);
                transaction.commit();
                return null;
            }
        }, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(FeedbackActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If the user has already refused once, a toast points them to the app settings
            // instead of asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(FeedbackActivity.this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "没有拍照权限，请到应用设置界面授予权限", Toast.LENGTH_SHORT).show();
            } else {
                // Request code 1 is the value matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(FeedbackActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // A grant needs no further action here; an empty or refused result shows the
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "没有拍照权限", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the fragment and activity registration made in onCreate.
        FeedbackAPI.cleanFeedbackFragment();
        FeedbackAPI.cleanActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
