/*
 * Drives a two-step email flow, either registration or password reset depending on the "type"
 * argument. In the first step a code is sent to an address; in the second that code is submitted
 * with a password. The register button's tag records the active step, so one click listener
 * dispatches to register or verifyEmail. A successful register call flips the ViewSwitcher to the
 * code page and starts a 60-second countdown that blocks the resend link, and a successful
 * verifyEmail call finishes the hosting activity. Both requests run on the IO scheduler, report on
 * the main thread and are tracked in disposables, which is cleared when the view goes.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.xw.repo.XEditText

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class RegisterFragment: Fragment() {
    /**
     * Step markers stored as the register button's tag: initial sets the first, and a successful
     * register call switches to the second.
     */
    private val TAG_SENDEMAIL = 0
    private val TAG_VERIFY = 1
    /**
     * Set by the resend link. While true, register leaves the spinner and button visibility alone
     * and does not advance the switcher again. Nothing here resets it to false.
     */
    private var isResend = false
    private var downTimer: CountDownTimer? = null
    /**
     * True means registration and false means reset. It is read from the arguments in onCreate,
     * before initial uses it to pick op.
     */
    private var registerOrForgot = true
    private var op = "0" //0为注册，1为忘记密码
    /**
     * The address accepted in the first step, reused by resend and verification. As a lateinit, it
     * throws if read before a valid first-step click.
     */
    private lateinit var email: String

    /** Requests still running when the view goes are cancelled, so no callback finds it gone. */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // Disposes pending requests before the view is torn down, so callbacks that dereference
        // view!! stop running. clear() keeps the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initial looks everything up through view!!, so it must run after inflation and not in
        // onCreate.
        initial()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the field keeps its initial true, so the screen acts as registration.
        arguments?.let {
            registerOrForgot = it.getBoolean("type")
        }
    }

    /**
     * Wires the listeners, applies the reset-mode labels and builds the countdown timer.
     */
    fun initial() {
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.icon_back_blue)
        view!!.findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener { fragmentManager?.popBackStack() }
        view!!.findViewById<Button>(R.id.registerBtn).tag = TAG_SENDEMAIL
        view!!.findViewById<Button>(R.id.registerBtn).setOnClickListener {
            // The tag holds an Int, so it is compared with the step constants to choose the
            // branch.
            if(view!!.findViewById<Button>(R.id.registerBtn).tag == TAG_SENDEMAIL) {
                val email = view!!.findViewById<XEditText>(R.id.emailView).text.toString()
                if(email.isEmpty())
                    Toast.makeText(context, "请输入邮箱", Toast.LENGTH_SHORT).show()
                else if(Pattern.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$", email)) {
                    this.email = email
                    register(op, email)
                }
                else
                    Toast.makeText(context, "邮箱格式错误，请重新输入", Toast.LENGTH_SHORT).show()
            } else if(view!!.findViewById<Button>(R.id.registerBtn).tag == TAG_VERIFY) {
                val code = view!!.findViewById<XEditText>(R.id.verifyCodeView).text.toString()
                val password = view!!.findViewById<XEditText>(R.id.passwordView).text.toString()
                // Each missing field gets its own toast, so both can appear; the request goes out
                // only when both fields are filled.
                if(code.isEmpty())
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
                if(password.isEmpty())
                    Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show()
                if(!code.isEmpty() && !password.isEmpty())
                    verifyEmail(op, email, code, password)
            }
        }

        view!!.findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // Resend reuses the stored email and the current op. During the countdown the timer makes
        // this link unclickable.
        view!!.findViewById<TextView>(R.id.resendBtn)?.setOnClickListener {
            isResend = true
            register(op, email)
        }

        view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).setInAnimation(context, R.anim.push_left_in)
        view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).setOutAnimation(context, R.anim.push_left_out)

        // Reset mode relabels the screen and switches op to "1", which both requests then send to
        // the server.
        if(!registerOrForgot) {
            view!!.findViewById<TextView>(R.id.titleTv).text = "忘记密码"
            view!!.findViewById<Button>(R.id.registerBtn).text = "立即找回"
            view!!.findViewById<XEditText>(R.id.emailView).hint = "请输入已注册的邮箱"
            view!!.findViewById<XEditText>(R.id.passwordView).hint = "请输入要设置的新密码"
            view!!.findViewById<TextView>(R.id.loginBtn).text = "想起来了？返回登录"
            op = "1"
        }

        // 60,000 ms with 1,000 ms ticks. Integer division turns 59,400 ms left into "59s".
        // onFinish makes the link clickable again. Each successful send starts the timer, and it
        // is cancelled after verification and in onDestroy.
        downTimer = object: CountDownTimer(60L * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view!!.findViewById<TextView>(R.id.resendBtn)?.text = "没收到验证码？重新发送（" + (millisUntilFinished / 1000) + "s）"
                view!!.findViewById<TextView>(R.id.resendBtn)?.isClickable = false
            }

            override fun onFinish() {
                view!!.findViewById<TextView>(R.id.resendBtn)?.text = "没收到验证码？重新发送"
                view!!.findViewById<TextView>(R.id.resendBtn)?.isClickable = true
            }
        }
    }

    /**
     * The enter flag alone picks the animation; transit and nextAnim are ignored.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if(enter)
            AnimationUtils.loadAnimation(context, R.anim.push_left_in)
        else
            AnimationUtils.loadAnimation(context, R.anim.push_right_out)
    }

    /**
     * Posts op and email as a map, and delay holds each result for one second before it is
     * delivered. On status 1 the button is relabelled and its tag becomes TAG_VERIFY, so the next
     * click goes to verifyEmail.
     */
    private fun register(op: String, email: String) {
        RetrofitHelper().instance.create(ServiceAPI.Register::class.java)
                .register(mapOf(Pair("op", op), Pair("email", email)))
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<Result<Void>> {
                    override fun onComplete() {
                        if(!isResend) {
                            view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                            view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.VISIBLE
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Added first so onDestroyView can cancel the call even before it answers.
                        disposables.add(d)
                        if(!isResend) {
                            view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.VISIBLE
                            view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.GONE
                        }
                    }

                    override fun onNext(t: Result<Void>) {
                        // Only status 1 counts as success. Any other status shows the server's msg
                        // and leaves the step unchanged.
                        if(t.status == 1) {
                            Toast.makeText(context, "验证码已发送至邮箱，请查收", Toast.LENGTH_SHORT).show()
                            view!!.findViewById<Button>(R.id.registerBtn).text = "确认"
                            view!!.findViewById<Button>(R.id.registerBtn).tag = TAG_VERIFY
                            if(!isResend)
                                view!!.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                            downTimer?.start()
                        } else
                            Toast.makeText(context, t.msg, Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(e: Throwable) {
                        // Visibility is restored only on a first send, the only case in which
                        // onSubscribe hid the button.
                        if(!isResend) {
                            view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                            view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.VISIBLE
                        }
                        Utils.showNetworkError(e, true)
                    }
                })
    }

    /**
     * The password is put in the map only after Utils.md5, together with op, the stored email and
     * the code. The spinner handling matches register but has no resend exception.
     */
    private fun verifyEmail(op: String, email: String, code: String, password: String) {
        RetrofitHelper().instance.create(ServiceAPI.VerifyEmail::class.java)
                .verify(mapOf(Pair("op", op), Pair("email", email), Pair("code", code), Pair("password", Utils.md5(password))))
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<Result<Void>> {
                    override fun onComplete() {
                        view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                        view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.VISIBLE
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.VISIBLE
                        view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.GONE
                    }

                    override fun onNext(t: Result<Void>) {
                        if(t.status == 1) {
                            // op "0" picks the registration success toast and anything else picks
                            // the reset toast.
                            if(op == "0")
                                Toast.makeText(ContextHelper.getContext(), "注册成功", Toast.LENGTH_SHORT).show()
                            else
                                Toast.makeText(ContextHelper.getContext(), "修改密码成功", Toast.LENGTH_SHORT).show()
                            // Stops the countdown before the activity closes, so no tick reaches a
                            // view that is gone.
                            downTimer?.cancel()
                            activity?.finish()
                        } else
                            Toast.makeText(context, t.msg, Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(e: Throwable) {
                        view!!.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                        view!!.findViewById<Button>(R.id.registerBtn)?.visibility = View.VISIBLE
                        Utils.showNetworkError(e, true)
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        downTimer?.cancel()
    }

    companion object {
        /**
         * Stores the flag under "type", the key onCreate reads. Bundle(1) is sized for that single
         * entry.
         */
        fun newInstance(registerOrForgot: Boolean): RegisterFragment {
            val fragment = RegisterFragment()
            val bundle = Bundle(1).apply {
                putBoolean("type", registerOrForgot)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
