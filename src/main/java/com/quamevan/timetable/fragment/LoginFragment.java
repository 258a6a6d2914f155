/*
 * Walks the user through signing in to a chosen school's system and importing its timetable. The
 * school key comes from the arguments set by newInstance. CaptchaTask downloads a captcha image
 * and its cookies, and from these it builds the SchoolClient kept in the shared schoolClient
 * field. LoginTask sends the account, password and captcha through that client, and on success
 * ImportTask pulls the courses into the database, replacing the earlier ones. Each task locks or
 * unlocks the form around its background work, and a failed login fetches a new captcha.
 */
package com.quamevan.timetable.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.rey.material.widget.ProgressView;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.other.AppSettings;
import com.quamevan.timetable.other.CourseDataHelper;
import com.quamevan.timetable.other.SchoolClient;

import java.io.IOException;
import java.util.Map;

import me.yokeyword.swipebackfragment.SwipeBackFragment;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.litepal.crud.DataSupport;

/**
 * Hosts the login form in a swipe-back fragment. The views are kept as fields because the three
 * inner tasks update them from their UI-thread callbacks.
 */
public class LoginFragment extends SwipeBackFragment implements View.OnClickListener {

    private View rootView;
    private Button sureButton;
    private Button refreshButton;
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private ImageView codeImage;
    private ProgressView sureProgress;
    private ProgressView codeProgress;

    /**
     * School key given to newInstance. It chooses the login and import branches and the entry
     * looked up in the captcha URL list, so it must match those case labels.
     */
    private String school;
    /**
     * Session cookies from the last captcha download. CaptchaTask writes them in the background
     * and passes them to SchoolClient when the image decodes.
     */
    private Map<String, String> cookies;
    /**
     * Stays null until a captcha has decoded, and LoginTask treats null as a failed login.
     */
    private SchoolClient schoolClient;

    /**
     * The key goes into the arguments bundle rather than a field so onCreate can read it back when
     * the fragment is recreated.
     */
    public static LoginFragment newInstance(String school) {
        Bundle args = new Bundle();
        args.putString("school", school);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews() {
        sureButton = (Button) rootView.findViewById(R.id.login_sure);
        refreshButton = (Button) rootView.findViewById(R.id.login_refresh);
        accountEdit = (EditText) rootView.findViewById(R.id.login_et_account);
        passwordEdit = (EditText) rootView.findViewById(R.id.login_et_password);
        codeEdit = (EditText) rootView.findViewById(R.id.login_et_code);
        codeImage = (ImageView) rootView.findViewById(R.id.login_code);
        codeProgress = (ProgressView) rootView.findViewById(R.id.login_pv_code);
        sureProgress = (ProgressView) rootView.findViewById(R.id.login_pv_sure);

        sureButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        codeImage.setOnClickListener(this);

        // A captcha starts loading as soon as the view exists, so the form does not wait for a
        // tap.
        new CaptchaTask().execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The refresh button and the image itself both request a new captcha and new cookies.
            case R.id.login_refresh:
            case R.id.login_code:
                new CaptchaTask().execute();
                break;
            case R.id.login_sure:
                // ImportTask relabels this button after a successful import, so the same button
                // then closes the activity instead of logging in.
                if ("完成".equals(sureButton.getText().toString())) {
                    getActivity().finish();
                } else if (accountEdit.getText().length() <= 0) {
                    Snackbar.make(sureButton, "请输入学号", Snackbar.LENGTH_SHORT).show();
                } else if (passwordEdit.getText().length() <= 0) {
                    Snackbar.make(sureButton, "请输入密码", Snackbar.LENGTH_SHORT).show();
                } else if (codeEdit.getText().length() <= 0) {
                    Snackbar.make(sureButton, "请输入验证码", Snackbar.LENGTH_SHORT).show();
                } else {
                    new LoginTask().execute();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, school stays null.
            school = bundle.getString("school");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initViews();
        return attachToSwipeBack(rootView);
    }

    /**
     * Runs one login attempt. SchoolClient returns codes 0 to 5, 0 means success, and
     * onPostExecute maps the rest to messages.
     */
    class LoginTask extends AsyncTask<Void, Void, Integer> {

        private String account;
        private String password;
        private String code;

        protected Integer doInBackground(Void... params) {
            // 5 remains when no branch assigns a result, including when the login call throws
            // IOException.
            int result = 5;
            // Without a loaded captcha there is no client; this reports a server error instead.
            if (schoolClient == null) return result;
            try {
                // Each key calls its own school's login method. A key with no case leaves result
                // at 5.
                switch (school) {
                    case "guanggong":
                        result = schoolClient.loginGuanggong(account, password, code);
                        break;
                    case "guangwai":
                        result = schoolClient.loginGuangwai(account, password, code);
                        break;
                    case "szu":
                        result = schoolClient.loginSzu(account, password, code);
                        break;
                    case "huashi":
                        result = schoolClient.loginHuashi(account, password, code);
                        break;
                    case "huanong":
                        result = schoolClient.loginHuanong(account, password, code);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On success the progress view stays visible and the inputs stay disabled while
            // ImportTask runs.
            if (result == 0) {
                new ImportTask().execute();
            } else {
                // Any failure loads a new captcha, which replaces cookies and schoolClient if it
                // decodes. It also restores the form state that onPreExecute changed.
                new CaptchaTask().execute();
                sureButton.setText("确认");
                sureButton.setVisibility(View.VISIBLE);
                sureProgress.setVisibility(View.GONE);
                accountEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                codeEdit.setEnabled(true);
                // Codes outside 1 to 5 restore the form without showing a message.
                switch (result) {
                    case 1:
                        Snackbar.make(sureButton, "验证码错误", Snackbar.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Snackbar.make(sureButton, "学号错误，请重新输入", Snackbar.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Snackbar.make(sureButton, "密码错误，请重新输入", Snackbar.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Snackbar.make(sureButton, "账号或密码错误，请重新输入", Snackbar.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Snackbar.make(sureButton, "服务器错误，请重试", Snackbar.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sureButton.setVisibility(View.GONE);
            sureProgress.setVisibility(View.VISIBLE);
            accountEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            codeEdit.setEnabled(false);
            // The input is copied here on the UI thread because doInBackground runs on a worker
            // thread and must not read the views.
            account = accountEdit.getText().toString();
            password = passwordEdit.getText().toString();
            code = codeEdit.getText().toString();
        }
    }

    /**
     * Gets a captcha in two requests: first a JSON document that maps school keys to captcha URLs,
     * then the image at this school's URL.
     */
    class CaptchaTask extends AsyncTask<Void, Void, Void> {

        private Bitmap captcha;

        protected Void doInBackground(Void... params) {
            try {
                Document document = Jsoup.connect("http://schools.example/school.php")
                        .b(true)
                        .a();
                JSONObject urlJson = new JSONObject(document.y());
                String url = urlJson.getString(school);
                Connection.Response response = Jsoup.connect(url).a(4000).b(true).execute();
                // The cookies from the image response are kept so that later requests through
                // SchoolClient carry them.
                cookies = response.cookies();
                byte[] bytes = response.bodyAsBytes();
                captcha = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            codeProgress.setVisibility(View.GONE);
            // A null bitmap covers both an exception and bytes that BitmapFactory could not
            // decode. The refresh button is shown so the user can retry.
            if (captcha == null) {
                Snackbar.make(sureButton, "网络错误或未接入校园网", Snackbar.LENGTH_SHORT).show();
                codeImage.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            } else {
                // The client is rebuilt on every successful load, so it carries the cookies of the
                // captcha now on screen.
                schoolClient = new SchoolClient(cookies);
                codeImage.setImageBitmap(captcha);
                refreshButton.setVisibility(View.GONE);
                codeImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            codeImage.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            codeProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Imports the logged-in user's courses. Result 1 means the import finished without an
     * exception, and 0 means it threw.
     */
    class ImportTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Set from each school's import method, where false means only part of the data came in.
         * It is forced to false when an exception is thrown.
         */
        private boolean fullImport = true;

        protected Integer doInBackground(Void... params) {
            int result;
            // Old courses are kept until the import succeeds; imported rows get higher ids.
            int lastItemId = DataSupport.max(CourseItem.class, "id", int.class);
            int lastCourseId = DataSupport.max(Course.class, "id", int.class);
            try {
                // Each branch first stores that school's section count, and the guangwai branch
                // also turns on the weekend setting. The import itself runs after that.
                switch (school) {
                    case "guanggong":
                        CourseDataHelper configG = new CourseDataHelper();
                        configG.setSectionCount(getContext(), 14);
                        fullImport = schoolClient.importGuanggong();
                        break;
                    case "guangwai":
                        CourseDataHelper configGW = new CourseDataHelper();
                        configGW.setSectionCount(getContext(), 7);
                        AppSettings settings = new AppSettings(getContext());
                        settings.putBoolean("enable_weekend", true);
                        fullImport = schoolClient.importGuangwai();
                        break;
                    case "szu":
                        CourseDataHelper configSZU = new CourseDataHelper();
                        configSZU.setSectionCount(getContext(), 12);
                        fullImport = schoolClient.importSzu();
                        break;
                    case "huashi":
                        CourseDataHelper configH = new CourseDataHelper();
                        configH.setSectionCount(getContext(), 11);
                        fullImport = schoolClient.importHuashi();
                        break;
                    case "huanong":
                        CourseDataHelper configHN = new CourseDataHelper();
                        configHN.setSectionCount(getContext(), 13);
                        fullImport = schoolClient.importHuanong();
                        break;
                }
                // Deletion happens only after the import returns, so a thrown exception skips it
                // and the old rows stay. For example, with lastItemId 40, rows 1 to 40 are removed
                // and the imported rows from 41 upward remain.
                DataSupport.deleteAll(CourseItem.class, "id<=?", lastItemId + "");
                DataSupport.deleteAll(Course.class, "id<=?", lastCourseId + "");
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
                fullImport = false;
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            switch (result) {
                case 1:
                    // A full import and a partial one both count as success; only the message
                    // differs.
                    if (fullImport) {
                        Snackbar.make(sureButton, "导入成功", Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(sureButton, "部分导入成功", Snackbar.LENGTH_SHORT).show();
                    }
                    // This label makes the next tap on the button close the activity, as onClick
                    // checks.
                    sureButton.setText("完成");
                    sureButton.setVisibility(View.VISIBLE);
                    sureProgress.setVisibility(View.GONE);
                    break;
                case 0:
                    Snackbar.make(sureButton, "导入失败", Snackbar.LENGTH_SHORT).show();
                    sureButton.setText("确认");
                    sureButton.setVisibility(View.VISIBLE);
                    sureProgress.setVisibility(View.GONE);
                    accountEdit.setEnabled(true);
                    passwordEdit.setEnabled(true);
                    codeEdit.setEnabled(true);
                    break;
            }
            // Course listeners are notified whatever the result.
            CourseDataHelper helper = new CourseDataHelper();
            helper.notifyCoursesChanged(getContext());
        }
    }
}
