/*
 * Lets the user import a timetable from the school passed in its arguments. It first fetches a
 * verify-code image, then sends account, password and code as a form to get courses. The two
 * requests share one sessionId. Both requests put their subscriptions into disposables, which
 * onDestroyView clears, and their callbacks swap progress views, buttons and the image to show
 * each stage. A successful import saves the returned formId, flags the course data as changed,
 * updates the widget and finishes the activity.
 */
package com.quamevan.timetable.ui.fragment

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.School
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.CalendarUtil
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.yokeyword.swipebackfragment.SwipeBackFragment
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit

/**
 * view!! throws a NullPointerException if there is no view yet or any more, so every callback that
 * calls this relies on disposables being cleared in onDestroyView first.
 */
private fun SwipeBackFragment.requireView(): View = view!!

class ImportFragment : SwipeBackFragment() {
    /**
     * Taken from the creation time in milliseconds and sent with both the verify-code request and
     * the form request, so both go out under one value. A new fragment instance gets a new value
     * and needs a fresh code.
     */
    private val sessionId = System.currentTimeMillis().toString()

    private var school: School? = null

    /** Requests still running when the view goes are cancelled, so no callback finds it gone. */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // clear disposes every added subscription but keeps the container usable, so a recreated
        // view can add new requests to it.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The key "school" must match the one read back in onCreate.
         */
        fun newInstance(school: School): ImportFragment {
            val bundle = Bundle()
            bundle.putParcelable("school", school)

            return ImportFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, school stays null: the name view then shows no text and both requests
        // get null url and code.
        arguments?.run {
            school = getParcelable("school")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return attachToSwipeBack(inflater.inflate(R.layout.fragment_import, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    private fun initial() {
        val schoolNameTv: TextView = requireView().findViewById(R.id.schoolNameTv)
        schoolNameTv.text = school?.name

        val submitBtn: Button = requireView().findViewById(R.id.submitBtn)
        submitBtn.setOnClickListener {
            // The button text doubles as state: onComplete sets it to "完成", after which a tap only
            // finishes the activity, while "重试" from onError falls through to a new import.
            if ("完成" == submitBtn.text) {
                activity?.finish()
            } else {
                val accountView: EditText = requireView().findViewById(R.id.accountView)
                // Checks run in order account, password, verify code. The first empty one shows a
                // snackbar and stops, so getCourse runs only when all three hold text. Text is not
                // trimmed, so a field of spaces passes.
                if (accountView.text.isEmpty()) {
                    // 为空
                    Snackbar.make(requireView().findViewById(R.id.submitBtn), "请输入学号", Snackbar.LENGTH_SHORT).show()
                } else {
                    val passwordView: EditText = requireView().findViewById(R.id.passwordView)
                    if (passwordView.text.isEmpty()) {
                        // 密码为空
                        Snackbar.make(requireView().findViewById(R.id.submitBtn), "请输入密码", Snackbar.LENGTH_SHORT).show()
                    } else {
                        val verifyCodeView: EditText = requireView().findViewById(R.id.verifyCodeView)
                        if (verifyCodeView.text.isEmpty()) {
                            // 验证码为空
                            Snackbar.make(requireView().findViewById(R.id.submitBtn), "请输入验证码", Snackbar.LENGTH_SHORT).show()
                        } else {
                            val username_str = accountView.text.toString()
                            val password_str = passwordView.text.toString()
                            val verifyCode_str = verifyCodeView.text.toString()
                            getCourse(username_str, password_str, verifyCode_str)
                        }
                    }
                }
            }
        }

        val refreshBtn: Button = requireView().findViewById(R.id.refreshBtn)
        refreshBtn.setOnClickListener { loadVerifyCode() }

        val verifyCodeImageView: ImageView = requireView().findViewById(R.id.verifyCodeImageView)
        verifyCodeImageView.setOnClickListener { loadVerifyCode() }

        // Loads a code as soon as the view exists. The refresh button and the image itself ask for
        // a new one.
        loadVerifyCode()
    }

    @SuppressLint("CheckResult")
    private fun loadVerifyCode() {
        val retrofit = Retrofit.Builder().baseUrl(RetrofitHelper.root())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        retrofit.create(ServiceAPI.VerifyCode::class.java).getCode(school?.url, school?.code, sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // Hides the image and refresh button and shows the small spinner until the
                    // request ends either way.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        val verifyCodeImageView: ImageView = requireView().findViewById(R.id.verifyCodeImageView)
                        verifyCodeImageView.visibility = View.GONE
                        val refreshBtn: Button = requireView().findViewById(R.id.refreshBtn)
                        refreshBtn.visibility = View.GONE
                        val frag_import_pv_code: ProgressView = requireView().findViewById(R.id.frag_import_pv_code)
                        frag_import_pv_code.visibility = View.VISIBLE
                    }

                    override fun onComplete() {
                        val refreshBtn: Button = requireView().findViewById(R.id.refreshBtn)
                        refreshBtn.visibility = View.GONE
                        val frag_import_pv_code: ProgressView = requireView().findViewById(R.id.frag_import_pv_code)
                        frag_import_pv_code.visibility = View.GONE
                        val verifyCodeImageView: ImageView = requireView().findViewById(R.id.verifyCodeImageView)
                        verifyCodeImageView.visibility = View.VISIBLE
                    }

                    override fun onNext(t: ResponseBody) {
                        val bytes = t.bytes()
                        // decodeByteArray returns null when the bytes are not an image, which
                        // leaves the view blank.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        val verifyCodeImageView: ImageView = requireView().findViewById(R.id.verifyCodeImageView)
                        verifyCodeImageView.setImageBitmap(bitmap)
                    }

                    override fun onError(e: Throwable) {
                        // On failure only the refresh button stays visible, so the user can ask
                        // for a new code.
                        Utils.showNetworkError(e, true)
                        val verifyCodeImageView: ImageView = requireView().findViewById(R.id.verifyCodeImageView)
                        verifyCodeImageView.visibility = View.GONE
                        val frag_import_pv_code: ProgressView = requireView().findViewById(R.id.frag_import_pv_code)
                        frag_import_pv_code.visibility = View.GONE
                        val refreshBtn: Button = requireView().findViewById(R.id.refreshBtn)
                        refreshBtn.visibility = View.VISIBLE
                    }
                })
    }

    @SuppressLint("CheckResult")
    private fun getCourse(username: String, password: String, verify_code: String) {
        // Local captured by the lambda given to GetCourseFlatMap. It stays null if that lambda
        // never runs, and onComplete then saves nothing.
        var formId: String? = null

        // Threads change along the chain: the request runs on io, later steps on a new thread
        // after a one-second delay, and only the Observer below runs on the main thread. formId is
        // written on the background thread and read in onComplete after the observeOn hop.
        RetrofitHelper().getInstance()
                .create(ServiceAPI.Import::class.java).getForm(school?.code, sessionId,
                        mapOf(
                                "username" to username,
                                "password" to password,
                                "verify_code" to verify_code))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .delay(1, TimeUnit.SECONDS)
                .flatMap(GetCourseFlatMap {
                    formId = it
                })
                .doOnNext(GetCourseDoOnNext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Course> {
                    // Hides the submit button while loading, which blocks a second import from
                    // starting.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        val loadingView: ProgressView = requireView().findViewById(R.id.loadingView)
                        loadingView.visibility = View.VISIBLE
                        val submitBtn: Button = requireView().findViewById(R.id.submitBtn)
                        submitBtn.visibility = View.INVISIBLE
                    }

                    // Empty: the work for each course happens in doOnNext before the switch to the
                    // main thread.
                    override fun onNext(t: Course) {

                    }

                    override fun onError(e: Throwable) {
                        // The text returned by showNetworkError with false is shown in a snackbar
                        // anchored to the submit button.
                        val error = Utils.showNetworkError(e, false)
                        Snackbar.make(requireView().findViewById(R.id.submitBtn), error, Snackbar.LENGTH_SHORT).show()

                        val submitBtn: Button = requireView().findViewById(R.id.submitBtn)
                        submitBtn.text = "重试"
                        val loadingView: ProgressView = requireView().findViewById(R.id.loadingView)
                        loadingView.visibility = View.INVISIBLE
                        submitBtn.visibility = View.VISIBLE
                    }

                    override fun onComplete() {
                        // Save formId
                        formId?.run {
                            // The formId is both saved in Config and kept in App. changeCourse is
                            // set so App shows the course data has changed.
                            Config(context).set("formId", this)
                            App.formId = this
                            App.changeCourse = true
                            Utils.updateWidget()
                        }

                        Toast.makeText(ContextHelper.getContext(), "导入成功，请认真核对是否正确", Toast.LENGTH_SHORT).show()
                        val submitBtn: Button = requireView().findViewById(R.id.submitBtn)
                        submitBtn.text = "完成"
                        val loadingView: ProgressView = requireView().findViewById(R.id.loadingView)
                        loadingView.visibility = View.INVISIBLE
                        submitBtn.visibility = View.VISIBLE

                        // Calendar updates run only when the stored enableNotify flag is true; if
                        // it was never set, the default is false.
                        val enableNotify = Config(context).get("enableNotify", false)
                        if (enableNotify)
                            CalendarUtil.update(context, null)

                        // The activity closes right after the "完成" text is set.
                        activity?.finish()
                    }
                })
    }
}
