/*
 * Shows a screen for restoring timetable backups from two sources, a cloud list fetched over the
 * network and a local list read from JSON files on external storage, switched between with a
 * ViewSwitcher. `onCreate` wires every view, while `loadLocal` and `loadCloud` fill one
 * `RecoveryAdapter` each on a background thread and attach it to its list once loading completes.
 * `currentPage` is the shared state that decides the labels, the slide direction and which adapter
 * the restore button reads checked forms from. Restoring saves each selected `Form` and then each
 * of its `Course` objects, and a swipe menu on either list deletes a backup locally or on the
 * server.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.baoyz.swipemenulistview.SwipeMenu
import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Request
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.RecoveryAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_recovery.*

import okhttp3.MediaType
import okhttp3.RequestBody

class RecoveryActivity : AppCompatActivity() {
    /**
     * Page 1 is the cloud list and page 2 is the local list; the toggle handler flips it and
     * `recoveryBtn` treats any value other than 1 as local.
     */
    internal var currentPage = 1
    internal var cloudAdapter: RecoveryAdapter? = null
    internal var localAdapter: RecoveryAdapter? = null
    /**
     * Filled in `loadLocal` from the directory listing, and the local delete handler indexes it by
     * list row, so it relies on the adapter rows being added in the same order as the files.
     */
    private var files: MutableList<File>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }
        val context = this
        switcher.setInAnimation(context, R.anim.push_left_in)
        switcher.setOutAnimation(context, R.anim.push_left_out)
        cloudAdapter = RecoveryAdapter(context)
        localAdapter = RecoveryAdapter(context)
        // Runs before the empty views are set; the adapter is only attached to `localListView`
        // when the load completes.
        loadLocal()
        cloudListView.setEmptyView(cloudEmptyView)
        localListView.setEmptyView(localEmptyView)
        // The stored login flag decides whether the cloud list or the not-logged-in view is
        // visible.
        val isLogin = Config(context).get("isLogin", false)
        if (isLogin) {
            cloudListView.visibility = View.VISIBLE
            notLoginView.visibility = View.GONE
        } else {
            cloudListView.visibility = View.GONE
            notLoginView.visibility = View.VISIBLE
            // Hidden so that, while logged out, the not-logged-in view is the only thing shown on
            // the cloud page.
            cloudEmptyView.visibility = View.GONE
        }
        sourceTv.setOnClickListener {
            // The animations are swapped after each switch so the next switch slides the other
            // way: going from page 1 to 2 uses the left animations, then the right ones are set
            // for the way back.
            when (currentPage) {
                1 -> {
                    currentPage = 2
                    tagTv.text = "本地备份"
                    sourceTv.text = "从云端恢复"
                    switcher.showNext()
                    switcher.setInAnimation(this, R.anim.push_right_in)
                    switcher.setOutAnimation(this, R.anim.push_right_out)
                }
                2 -> {
                    currentPage = 1
                    tagTv.text = "网络备份"
                    sourceTv.text = "从本地恢复"
                    switcher.showPrevious()
                    switcher.setInAnimation(this, R.anim.push_left_in)
                    switcher.setOutAnimation(this, R.anim.push_left_out)
                }
            }
        }
        backupBtn.setOnClickListener { startActivity(Intent(this@RecoveryActivity, BackupActivity
        ::class.java)) }
        cloudBackupBtn.setOnClickListener { startActivity(Intent(this@RecoveryActivity,
                BackupActivity::class.java)) }
        localBackupBtn.setOnClickListener { startActivity(Intent(this@RecoveryActivity,
                BackupActivity::class.java)) }
        loginBtn.setOnClickListener { startActivity(Intent(this@RecoveryActivity, LoginActivity::class.java)) }
        // One creator is shared by both lists and adds a single delete item, which is why both
        // click handlers act only on index 0.
        val creator = object : SwipeMenuCreator {
            override fun create(menu: SwipeMenu) {
                val item = SwipeMenuItem(applicationContext)
                item.background = ColorDrawable(Color.rgb(249, 63, 37))
                item.width = Utils.dp2px(80f)
                item.title = "删除"
                item.titleSize = 18
                item.titleColor = Color.WHITE
                menu.addMenuItem(item)
            }
        }
        localListView.setMenuCreator(creator)
        cloudListView.setMenuCreator(creator)
        // The file is deleted on disk and then removed at the same position from `files` and from
        // the adapter, keeping the two in step for later deletions.
        localListView.setOnMenuItemClickListener { position, menu, index ->
            if (index == 0) {
                files!![position].delete()
                files!!.removeAt(position)
                localAdapter?.remove(position)
                Toast.makeText(this@RecoveryActivity, "删除成功", Toast.LENGTH_SHORT).show()
            }
            false
        }
        cloudListView.setOnMenuItemClickListener { position, menu, index ->
            if (index == 0) {
                val config = Config(this@RecoveryActivity)
                val user = config.get("email", "")
                val password = config.get("password", "")
                // The request carries the stored email, password and the row's `formId`;
                // `serializeNulls` keeps a null `formId` in the JSON as an explicit key.
                val service = RetrofitHelper().getInstance().create(ServiceAPI.DropBackup::class.java)
                val formId = cloudAdapter?.getItem(position)?.formId
                val request = Request(user, password, formId)
                val gson = GsonBuilder().serializeNulls().create()
                val body = RequestBody.create(MediaType.parse("application/json; " +
                        "charset=utf-8"), gson.toJson(request))
                var snackbar: Snackbar? = null
                // The call is delayed one second, runs on the io scheduler and reports on the main
                // thread; the snackbar made in `onSubscribe` stays up until `onError` or
                // `onComplete` dismisses it.
                service.drop(body).delay(1, TimeUnit.SECONDS).subscribeOn(Schedulers
                        .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Result<Void>> {
                    override fun onSubscribe(d: Disposable) {
                        snackbar = Snackbar.make(toolbar, "正在删除...", Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    override fun onNext(t: Result<Void>) {
                        // Only a backup that the server has deleted leaves the list.
                        if (t.status == 0) Toast.makeText(ContextHelper.getContext(), t
                                .msg, Toast.LENGTH_LONG).show() else {
                            Toast.makeText(ContextHelper.getContext(), "已删除云端备份", Toast
                                .LENGTH_LONG).show()
                            cloudAdapter?.remove(position)
                        }
                    }

                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        Utils.showNetworkError(e, true)
                    }

                    override fun onComplete() {
                        snackbar?.dismiss()
                    }
                })
            }
            false
        }
        recoveryBtn.setOnClickListener {
            // Without write permission the restore stops at once with a toast; this check does not
            // request the permission.
            if (!checkPermission()) {
                Toast.makeText(this@RecoveryActivity, "没有读写权限，无法恢复课表", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val list: List<Form>
            when (currentPage) {
                1 -> {
                    val adapter = cloudAdapter
                    adapter ?: return@setOnClickListener
                    // The checked flags are matched by index, e.g. with count 3 and `checked` of
                    // [false, true, true], items 1 and 2 are restored.
                    list = (0 until adapter.count).filter { adapter.checked[it] }.map { adapter.getItem(it) }
                }
                else -> {
                    val adapter = localAdapter
                    adapter ?: return@setOnClickListener
                    list = (0 until adapter.count).filter { adapter.checked[it] }.map { adapter.getItem(it) }
                }
            }
            if (list.isEmpty()) {
                Toast.makeText(ContextHelper.getContext(), "请选择要恢复的课表", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            var snackbar: Snackbar? = null
            // Save every selected form, then each of its courses
            Observable.fromIterable(list).delay(1, TimeUnit.SECONDS).observeOn(Schedulers.newThread()).flatMap { form ->
                form.save()
                // Each form is saved on a new thread before its courses are emitted, and
                // `doOnNext` then saves every course there too; an exception from any save ends
                // the stream in `onError`.
                Observable.fromIterable(form.courses)
            }.doOnNext { course -> course.save() }.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Course> {
                override fun onSubscribe(d: Disposable) {
                    snackbar = Snackbar.make(toolbar, "正在恢复...", Snackbar.LENGTH_INDEFINITE)
                    snackbar?.show()
                }

                // Nothing to do per course because the saving already happened in `doOnNext`.
                override fun onNext(t: Course) {}

                override fun onError(e: Throwable) {
                    snackbar?.dismiss()
                    Toast.makeText(ContextHelper.getContext(), "恢复失败", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                    snackbar?.dismiss()
                    // The count is of forms, not courses: two forms of five courses each give ten
                    // `onNext` calls and a message with 2.
                    Toast.makeText(ContextHelper.getContext(), "成功恢复" + list.size + "个课表", Toast.LENGTH_SHORT).show()
                }
            })
        }
        // The cloud list is only requested when the login flag is set, so a logged-out user
        // triggers no network call.
        if (Config(context).get("isLogin", false)) {
            notLoginView.visibility = View.GONE
            cloudListView.visibility = View.VISIBLE
            loadCloud()
        }
    }

    /**
     * Asks the server for this user's cloud backups and flattens `result.data` into single forms;
     * each is added to `cloudAdapter` in `doOnNext` on the io thread, before `observeOn` moves
     * delivery to the main thread.
     */
    private fun loadCloud() {
        val service = RetrofitHelper().getInstance().create(ServiceAPI.Recovery::class.java)
        val config = Config(this)
        // The credentials are read with a null default and sent as a parameter map.
        val params = mapOf("email" to config.get("email", null),
                "password" to config.get("password", null))
        service.recover(params).subscribeOn(Schedulers.io()).flatMap { result ->
            Observable.fromIterable(result.data)
        }.doOnNext { form -> cloudAdapter?.add(form) }.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Form> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(t: Form) {}
            override fun onError(e: Throwable) {
                // A network failure ends the stream here, so `onComplete` is skipped and the cloud
                // list gets no adapter.
                Utils.showNetworkError(e, true)
            }

            override fun onComplete() {
                // The adapter is attached only after every form has been added, so the list is
                // shown in full at once.
                cloudListView.adapter = cloudAdapter
            }
        })
    }

    private fun loadLocal() {
        // Local backups live in `TimeTable/form` under the external storage root.
        val path = Environment.getExternalStorageDirectory().toString() + File
                .separator + "TimeTable" + File.separator + "form"
        val dir = File(path)
        if (dir.exists()) {
            // When the directory is missing, `files` stays null and no adapter is set on the local
            // list.
            files = dir.listFiles().toMutableList()
            Observable.fromIterable(files).subscribeOn(Schedulers.io()).doOnNext { file ->
                val gson = Gson()
                // Only the first line of each file is read, and it is parsed as the JSON of one
                // `Form`.
                val form = BufferedReader(FileReader(file)).use { reader -> gson.fromJson(reader.readLine(), Form::class.java) }
                localAdapter?.add(form)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<File> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: File) {}
                // One file that fails to parse ends the whole stream, so `onComplete` never runs
                // and no local backups are shown at all.
                override fun onError(e: Throwable) {
                    Toast.makeText(ContextHelper.getContext(), "加载备份文件错误，请删除备份后再试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                    localListView.adapter = localAdapter
                }
            })
        }
    }

    /**
     * Only the write permission is checked, since restoring needs it.
     */
    internal fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun onResume() {
        super.onResume()
        // The analytics session hooks are paired here and in `onPause` so each visible period of
        // the screen is recorded.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
