/*
 * Loads a school's web page in a WebView so the user can browse to a timetable, then sends that
 * page's HTML to a server import request through a JavaScript bridge. newInstance stores the
 * school in the arguments, and onCreate reads it back. initial, run from onViewCreated, configures
 * the WebView, registers the bridge as HTMLOUT, loads the school url and wires both buttons.
 * Submit sets formRequested and runs a javascript: url that calls MyJavaScriptInterface.getForm,
 * which continues only if that flag was set. getForm then imports the page, saves the courses,
 * stores the new form id and finishes the activity, while disposables is cleared when the view
 * goes.
 */
package com.quamevan.timetable.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.School
import com.quamevan.timetable.ui.dialog.InfoDialog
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
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class WebViewFragment : Fragment() {

    /**
     * Read once in onCreate from the "school" argument; it stays null if the fragment was made
     * without newInstance's arguments.
     */
    private var school: School? = null

    // Set when the user asks for the current page to be imported
    private val formRequested = AtomicBoolean(false)

    /** Requests still running when the view goes are cancelled, so no callback finds it gone. */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // Disposing here stops the import chain, so onComplete cannot write settings or finish the
        // activity after the view is gone.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one newInstance uses with putParcelable.
            school = it.getParcelable<School>("school")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initial() {
        view!!.findViewById<FloatingActionButton>(R.id.suggestionView).setOnClickListener {
            // Shows the school's info text in a dialog.
            InfoDialog(context, "导入方式", school?.info!!).show()
        }
        view!!.findViewById<WebView>(R.id.webView).apply {
            val webSetting = settings
            // JavaScript is needed both for the school's own page and for the javascript: urls the
            // submit button loads to call the bridge.
            webSetting.javaScriptEnabled = true
            webSetting.javaScriptCanOpenWindowsAutomatically = true
            webSetting.loadsImagesAutomatically = true
            // Wide viewport with overview mode lays the page out at its full width, zoomed out to
            // fit; built-in zoom with hidden controls leaves pinch zoom only.
            webSetting.useWideViewPort = true
            webSetting.loadWithOverviewMode = true
            webSetting.builtInZoomControls = true
            webSetting.displayZoomControls = false
            webSetting.domStorageEnabled = true
        }
        // Scripts in any page loaded here see the bridge as the global HTMLOUT; only its
        // @JavascriptInterface methods are callable, and getForm ignores calls unless submit set
        // the flag.
        view!!.findViewById<WebView>(R.id.webView).addJavascriptInterface(
            MyJavaScriptInterface(),
            "HTMLOUT"
        )
        view!!.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The progress bar's visibility doubles as the loading state that the submit
                // button checks.
                if (newProgress == 100) {
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.visibility = View.GONE
                } else {
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.visibility = View.VISIBLE
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.progress = newProgress
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Any console message containing Uncaught TypeError shows the wrong-page hint; the
                // message still goes on to the default handler.
                if (consoleMessage?.message()?.contains("Uncaught TypeError") == true) {
                    Snackbar.make(view!!.findViewById(R.id.submitBtn), "未检测到课表，请前往正确的页面", Snackbar.LENGTH_SHORT)
                        .show()
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {}
        view!!.findViewById<WebView>(R.id.webView).loadUrl(school?.url)
        view!!.findViewById<FloatingActionButton>(R.id.submitBtn).setOnClickListener {
            // Submitting is refused while the progress bar is visible, that is, until loading
            // reports 100.
            if (view!!.findViewById<ProgressBar>(R.id.progressView)
                    ?.visibility == View.VISIBLE
            ) {
                Snackbar.make(view!!.findViewById(R.id.submitBtn), "请等待页面加载完毕", Snackbar.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val url: String
            // A non-blank frame is pasted verbatim as the JavaScript expression passed to getForm;
            // a null frame makes the safe-call chain yield null, which is not false, so the whole
            // document's outerHTML is sent instead.
            if (school?.frame?.isNullOrBlank() == false) {
                url = "javascript:HTMLOUT.getForm(${school?.frame});"
            } else {
                url = "javascript:HTMLOUT.getForm(document.documentElement.outerHTML);"
            }
            // The flag is set before loadUrl, so the getForm call that the url triggers on another
            // thread sees it.
            formRequested.set(true)
            view!!.findViewById<WebView>(R.id.webView).loadUrl(url)
        }
    }

    inner class MyJavaScriptInterface {
        @JavascriptInterface
        fun getForm(html: String) {
            // compareAndSet consumes the flag, so one submit press allows one import; any later
            // call returns at once until submit is pressed again.
            if (!formRequested.compareAndSet(true, false)) {
                return
            }
            // formId is set by the flat-map callback on the newThread scheduler and read in
            // onComplete; snackbar is assigned inside runOnUiThread.
            var formId: String? = null
            var snackbar: Snackbar? = null
            // The school code and page HTML go to the server on an IO thread; the result is held
            // back one second, flattened and saved off the main thread, and only the completion is
            // observed on the main thread.
            RetrofitHelper().getInstance()
                .create(ServiceAPI.ImportByHtml::class.java)
                .getForm(school?.code, html)
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                // Save the form row, remember its id and emit the parsed courses one by one
                .flatMap(GetCourseFlatMap { formId = it })
                .doOnNext { it.save() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Course> {
                    override fun onSubscribe(d: Disposable) {
                        // Adding the request ties it to the view, so destroying the view cancels
                        // the import.
                        disposables.add(d)
                        // getForm runs on the page's JavaScript thread, so the snackbar is made
                        // on the main thread, before the delayed result arrives there.
                        activity?.runOnUiThread {
                            snackbar = Snackbar.make(
                                view!!.findViewById(R.id.submitBtn),
                                "正在导入...",
                                Snackbar.LENGTH_INDEFINITE
                            )
                            snackbar?.show()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Only the progress snackbar is removed; the page stays open so the user
                        // can try again.
                        snackbar?.dismiss()
                        Utils.showNetworkError(e, true)
                    }

                    override fun onComplete() {
                        // Nothing is stored when the flat-map callback never set an id; otherwise
                        // the id is written both to Config and to App, App.changeCourse is set to
                        // true and a widget update is requested.
                        formId?.let {
                            Config(context).set("formId", it)
                            App.formId = it
                            App.changeCourse = true
                            Utils.updateWidget()
                        }
                        snackbar?.dismiss()
                        Toast.makeText(ContextHelper.getContext(), "导入成功，请认真核对是否正确", Toast.LENGTH_SHORT).show()
                        val enableNotify =
                            Config(context).get("enableNotify", false)
                        // The calendar is updated only when the enableNotify setting is true,
                        // which defaults to false.
                        if (enableNotify) {
                            CalendarUtil.update(context, null)
                        }
                        // Finishes the whole host activity rather than popping this fragment.
                        activity?.finish()
                    }

                    // Each course was already saved in doOnNext, so nothing is left to do per
                    // item.
                    override fun onNext(t: Course) {

                    }
                })
        }
    }

    companion object {
        /**
         * The school travels as a Parcelable under "school" and is read back in onCreate.
         */
        fun newInstance(school: School) = WebViewFragment().apply {
            arguments = Bundle().apply { putParcelable("school", school) }
        }
    }
}
