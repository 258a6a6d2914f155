/*
 * Opens a dialog that checks, after a short pause, whether a newer build is published. It fetches
 * the remote version record, then compares its versionCode with the installed one. The dialog
 * shows either the new version name and log, or a finished state. The request runs on an IO thread
 * and its callbacks return to the main thread, because they update the dialog's views. Parse
 * failures use the same error display as network failures.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class UpdateDialog(context: Context) : Dialog(context, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_update)
        window.setWindowAnimations(R.style.MyDialog)

        this.findViewById<LinearLayout>(R.id.outerView).setOnClickListener { this.dismiss() }
        // Swallows clicks so they don't reach the outer view
        this.findViewById<LinearLayout>(R.id.innerView).setOnClickListener { }
        this.findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener { this.dismiss() }

        // The Handler is created in onCreate, so the request is posted to the main looper 2000 ms
        // later, while the loading view is still shown.
        Handler().postDelayed({
            this.checkUpdate()
        }, 2000)
    }

    private fun checkUpdate() {
        // The update call is wrapped as an RxJava Observable by the call adapter factory.
        // observeOn moves onNext, onError and onComplete onto the main thread so they can change
        // views.
        Retrofit.Builder().baseUrl(RetrofitHelper.root())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ServiceAPI.Update::class.java)
                .update()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // Shows the error text from Utils.showNetworkError, relabels the button and
                    // hides the spinner, so a failed check leaves the dialog ready to close.
                    override fun onError(e: Throwable) {
                        this@UpdateDialog.findViewById<TextView>(R.id.infoTv)?.text = Utils.showNetworkError(e, true)
                        this@UpdateDialog.findViewById<TextView>(R.id.submitTv).text = "确定"
                        this@UpdateDialog.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onComplete() {
                        this@UpdateDialog.findViewById<ProgressView>(R.id.loadingView)?.visibility = View.GONE
                    }

                    // All three keys must be present. versionCode arrives as a string and is
                    // parsed with toInt, so a missing key or non-numeric code throws and is routed
                    // to onError by the catch. For example, "12" against installed version 11
                    // shows the log, while "11" shows the up-to-date state.
                    override fun onNext(value: ResponseBody) {

                        try {
                            val jsonObject = JSONObject(value.string())

                            val versionCode = jsonObject.getString("versionCode")
                            val versionName = jsonObject.getString("versionName")
                            val log = jsonObject.getString("log")

                            if (versionCode.toInt() > ContextHelper.getVersionCode()) {
                                this@UpdateDialog.findViewById<ScrollView>(R.id.scrollView)?.visibility = View.VISIBLE
                                this@UpdateDialog.findViewById<TextView>(R.id.infoTv)?.text = "检查到新的版本"
                                this@UpdateDialog.findViewById<TextView>(R.id.versionTv)?.text = "版本号: $versionName"
                                this@UpdateDialog.findViewById<TextView>(R.id.logTv)?.text = log
                            } else {
                                this@UpdateDialog.findViewById<ScrollView>(R.id.scrollView)?.visibility = View.GONE
                                this@UpdateDialog.findViewById<TextView>(R.id.infoTv)?.text = "当前已是最新版本"
                                this@UpdateDialog.findViewById<ImageView>(R.id.completeView)?.visibility = View.VISIBLE
                            }

                            // The button label changes in both branches once a response has been
                            // handled.
                            this@UpdateDialog.findViewById<TextView>(R.id.submitTv).text = "确定"
                        } catch (e: Throwable) {
                            onError(e)
                        }
                    }
                })
    }
}
