/*
 * Lists the timetables through a BackupAdapter and offers three actions: run a local backup action
 * on every checked timetable, upload one selected timetable to the server, or open the recovery
 * screen. The adapter is the shared source: its selection count decides whether the cloud path
 * runs, its checked forms feed the local path, and its current form is what gets uploaded. Both
 * backups are RxJava chains that work off the main thread, wait one second, and report on the main
 * thread through a progress snackbar and toasts. The upload first asks for confirmation in a
 * snackbar held in a field, and any touch outside that snackbar dismisses it. On Android 6.0 and
 * later, storage write permission is requested at start.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Request
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.BackupAdapter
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

import kotlinx.android.synthetic.main.activity_backup.*

import okhttp3.MediaType
import okhttp3.RequestBody

import java.util.concurrent.TimeUnit

class BackupActivity : AppCompatActivity() {
    lateinit var adapter : BackupAdapter
    /**
     * Holds only the cloud confirmation snackbar, which dispatchTouchEvent reads; the progress
     * snackbars in both backup methods are separate locals, so touches never dismiss them.
     */
    var snackbar : Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        StatusBarUtil.setTintColor(this,ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        adapter = BackupAdapter(this)
        recyclerView.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        localBtn.setOnClickListener { backupToLocal() }
        cloudBtn.setOnClickListener {
            // A missing login flag defaults to false, which sends the user to the login screen
            // instead.
            if(Config(this).get("isLogin", false)){
                // More than one selection is refused, exactly one asks for confirmation, and zero
                // does nothing.
                if(adapter.selectedCount > 1){
                    Toast.makeText(this,"最多备份一个课表",Toast.LENGTH_SHORT).show()
                }else if(adapter.selectedCount == 1){
                    snackbar = Snackbar.make(cloudBtn,"即将覆盖云端备份，是否继续",Snackbar.LENGTH_INDEFINITE)
                            .setAction("确定") { backupToCloud() }
                    snackbar?.show()
                }
            }else{
                startActivity(Intent(this,LoginActivity::class.java))
            }
        }
        recoveryBtn.setOnClickListener {
            startActivity(Intent(this, RecoveryActivity::class.java))
        }
        // Runtime permissions exist only from API 23, since older versions grant them at install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkAndRequestPermission()
        }
    }



    private fun backupToLocal() {
        var snackbar : Snackbar? = null
        val forms = adapter.getCheckedForms()
        // Each checked form is emitted in turn, and delay shifts every emission by the same second
        // rather than spacing them out. Delay runs on RxJava's computation scheduler by default,
        // so LocalBackupNextAction runs there, not on io.
        Observable.fromIterable(forms)
                .delay(1, TimeUnit.SECONDS)
                .doOnNext (LocalBackupNextAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Form>{
                    // An empty selection still completes, after the one-second delay, and reports
                    // a count of 0.
                    override fun onComplete() {
                        snackbar?.dismiss()
                        Toast.makeText(ContextHelper.getContext(),"成功备份" + forms.size.toString() + "个课表",Toast.LENGTH_SHORT).show()
                    }

                    // onSubscribe is called on the subscribing thread, which is the main thread
                    // here, so it can show the snackbar.
                    override fun onSubscribe(d: Disposable) {
                        snackbar = Snackbar.make(toolbar,"正在备份...",Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    // Errors skip the delay, so a failure is reported at once.
                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        Toast.makeText(ContextHelper.getContext(),"备份失败，请重试",Toast.LENGTH_SHORT).show()
                    }

                    override fun onNext(t: Form) {
                    }
                })
    }


    internal fun backupToCloud(){
        var snackbar : Snackbar? = null
        val config = Config(this)
        val form = adapter.getCurrentForm()
        // The time is stamped before serialization, so the uploaded JSON carries the backup time.
        form.backupTime = System.currentTimeMillis().toString()
        val request = Request(
                config.get("email", ""),
                config.get("password", ""),
                form)
        RetrofitHelper().getInstance().create(ServiceAPI.Backup::class.java)
            .backup(RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    ,GsonBuilder().serializeNulls().create().toJson(request)))
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<Void>>{

                    override fun onSubscribe(d: Disposable) {
                        snackbar = Snackbar.make(toolbar,"正在备份",Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    override fun onNext(t: Result<Void>) {
                        // Status 0 shows the server's message; every other status is treated as
                        // success.
                        if(t.status == 0){
                            Toast.makeText(ContextHelper.getContext(),t.msg,Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(ContextHelper.getContext(),"成功备份到云端",Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onComplete() {
                        snackbar?.dismiss()
                    }

                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        Utils.showNetworkError(e, true)
                    }
                })
    }

    private fun checkAndRequestPermission(){
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Toast.makeText(this,"备份需要读写权限，请到应用设置界面授予权限",Toast.LENGTH_SHORT).show()
            }else{
                // Request code 1 must match the branch in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),1)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            // An empty result array, as when the request is interrupted, shows nothing; only the
            // first entry is checked because only one permission is requested.
            1 ->if(grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"没有读写权限，无法备份到本地",Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Touching outside the confirmation snackbar dismisses it
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The field is never reset after dismissal, so later touches outside the old snackbar call
        // dismiss on it again.
        if(ev.action == MotionEvent.ACTION_DOWN && snackbar != null){
            val r = Rect()
            snackbar!!.view.getHitRect(r)
            if(!r.contains(ev.x.toInt(),ev.y.toInt())){
                snackbar!!.dismiss()
            }
        }
        // The event is always passed on, so a tap on the snackbar's action still reaches it.
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Each resume is paired with the onPause call so Umeng can record the page session.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
