/*
 * Confirms and performs the import of a shared timetable identified by code, showing source as the
 * sender. Tapping submit resolves the code to a form id and then fetches that form's courses,
 * saving each one off the main thread. Only after the whole chain completes is the form id made
 * current and the widget refreshed. The submit button's tag records whether the import finished,
 * turning the next tap into a plain dismiss.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.ui.fragment.GetCourseFlatMap
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ImportDialog(context: Context?, private val source: String, val code: String) : Dialog(context, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_import)
        window.setWindowAnimations(R.style.MyDialog)

        findViewById<TextView>(R.id.sourceTv).text = "检测到来自 $source 的课表分享"

        // The tag is the import-done flag. It starts false and only onComplete sets it true, so
        // after an error the next tap reruns the whole request chain.
        findViewById<LinearLayout>(R.id.submitBtn).tag = false

        // Tapping outerView dismisses the dialog, except while a request runs, when it is made
        // non-clickable.
        findViewById<LinearLayout>(R.id.outerView).setOnClickListener {
            dismiss()
        }
        // Swallow clicks inside the dialog so they don't reach the outer view
        findViewById<LinearLayout>(R.id.innerView).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.submitBtn).tag as Boolean) {
                this@ImportDialog.dismiss()
            } else if (findViewById<ProgressView>(R.id.loadingView).visibility != View.VISIBLE) {
                // While the loading view shows, an import is running and a tap starts no other.
                findViewById<TextView>(R.id.submitTv).visibility = View.GONE
                findViewById<ProgressView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.outerView).isClickable = false

                val service = RetrofitHelper().getInstance().create(ServiceAPI.GetShareForm::class.java)
                // Written on a background thread inside flatMap and read in onComplete on the main
                // thread; it stays null if the first request fails.
                var formId: String? = null
                // Waits one second before resolving the share code, so the loading indicator stays
                // visible for at least that long. Errors from either request end in onError.
                service.getForm(code)
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread())
                        // The shared form's row is saved and its id remembered; its courses
                        // follow one by one.
                        .flatMap(GetCourseFlatMap { formId = it })
                        .doOnNext {
                            // Each course is saved as it arrives, before the switch to the main
                            // thread, which leaves onNext nothing to do.
                            it.save()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Course> {
                            override fun onError(e: Throwable) {
                                // Restores the button label and outside-tap dismissal but leaves
                                // the tag false, so tapping again starts over.
                                Utils.showNetworkError(e, true)
                                findViewById<ProgressView>(R.id.loadingView).visibility = View.GONE
                                findViewById<TextView>(R.id.submitTv).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.submitTv).text = "重试"
                                findViewById<LinearLayout>(R.id.outerView).isClickable = true
                            }

                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(t: Course) {

                            }

                            override fun onComplete() {
                                // The new form becomes current only after every course has been
                                // saved.
                                formId?.let {
                                    Config(context).set("formId", formId!!)
                                    App.formId = formId!!
                                    App.changeCourse = true
                                    Utils.updateWidget()
                                }
                                findViewById<ProgressView>(R.id.loadingView).visibility = View.GONE
                                findViewById<TextView>(R.id.submitTv).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.submitTv).text = "完成"
                                // From now on, a tap on submit only dismisses the dialog.
                                findViewById<LinearLayout>(R.id.submitBtn).tag = true
                                Toast.makeText(ContextHelper.getContext(), "导入成功", Toast.LENGTH_SHORT).show()
                            }
                        })
            }
        }
    }
}
