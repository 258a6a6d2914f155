/*
 * Login screen: it wires the toolbar's back icon, the register and forgot-password links, and a
 * login button that sends the email and md5 hash of the password to the server. The reply is
 * checked on an io thread in doOnNext, where a success writes the credentials and a login flag
 * into Config. Then, on the main thread, the button is restored and either the activity finishes
 * or the error is shown. Each subscription goes into disposables, which onDestroyView clears.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.quamevan.timetable.R
import com.quamevan.timetable.net.NetworkException
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.net.bean.User
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.xw.repo.XEditText

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class LoginFragment : Fragment() {

    /** Requests still running when the view goes are cancelled, so no callback finds it gone. */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    /**
     * Must run only once the view exists, since every lookup uses view!!; onViewCreated calls it.
     */
    fun initial(){
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.icon_back)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.finish()
        }

        // Register and forgot-password both add RegisterFragment on top of this one and differ
        // only by the true/false flag; the back stack entry lets back return here.
        view!!.findViewById<TextView>(R.id.registerBtn).setOnClickListener {
            val fragment = RegisterFragment.newInstance(true)
            fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack(null)?.commit()
        }
        view!!.findViewById<TextView>(R.id.forgetBtn).setOnClickListener {
            val fragment = RegisterFragment.newInstance(false)
            fragmentManager?.beginTransaction()?.add(R.id.container, fragment)?.addToBackStack(null)?.commit()
        }
        view!!.findViewById<Button>(R.id.loginBtn).setOnClickListener {
            var email = view!!.findViewById<XEditText>(R.id.emailView).text.toString()
            var password = view!!.findViewById<XEditText>(R.id.passwordView).text.toString()
            // With both fields empty both toasts show; the request starts only when both are
            // non-empty.
            if(email.length == 0) Toast.makeText(context,"请输入注册邮箱",Toast.LENGTH_SHORT).show()
            if(password.length == 0) Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show()
            if(email.isNotEmpty() && password.isNotEmpty()){
                login(email, password)
            }
        }
    }

    fun login(email:String, password:String){

        // The one-second delay holds the reply back before the doOnNext check, and subscribeOn
        // makes the call and the Config writes run on the io scheduler.
        RetrofitHelper().getInstance().create(ServiceAPI.Login::class.java)
                .login(mapOf("email" to email, "password" to Utils.md5(password)))
                .delay(1,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnNext(Consumer {
                    // Throwing here turns status 0 into onError carrying the server's msg. A
                    // status other than 0 or 1 stores nothing but still reaches onComplete.
                    if(it.status == 0) throw  NetworkException(it.msg)
                    if(it.status == 1){
                        val config = Config(context)
                        config["email"] = email
                        // Only the hash that the server takes is kept, never the password itself.
                        config["password"] = Utils.md5(password)
                        config["username"] = it.data.user_name
                        config["isLogin"] = true
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<User>>{
                    // Reached only when doOnNext did not throw; it closes the whole activity, not
                    // just this fragment.
                    override fun onComplete() {

                        view!!.findViewById<Button>(R.id.loginBtn)?.isEnabled = true
                        view!!.findViewById<Button>(R.id.loginBtn)?.text = "立即登录"
                        Toast.makeText(ContextHelper.getContext(),"登录成功",Toast.LENGTH_SHORT).show()

                        activity?.finish()

                    }
                    // Runs as soon as the chain is subscribed, so the button is disabled before
                    // the reply arrives and can't start a second request.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view!!.findViewById<Button>(R.id.loginBtn)?.text = "正在登录..."
                        view!!.findViewById<Button>(R.id.loginBtn)?.isEnabled = false
                    }

                    // Label and enabled state are restored so the user can try again.
                    override fun onError(e: Throwable) {
                        view!!.findViewById<Button>(R.id.loginBtn)?.text = "立即登录"
                        Utils.showNetworkError(e,true)
                        view!!.findViewById<Button>(R.id.loginBtn)?.isEnabled = true
                    }

                    // Left empty because the reply is handled in doOnNext.
                    override fun onNext(t: Result<User>) {}


                })
    }

}
