/*
 * Shows every stored Form in a vertical list, where each row can be opened, edited, deleted or
 * shared. formList is the list the adapter shows, and each row callback looks up its Form by index
 * in it. Any activity started from here leads back to onActivityResult, which queries the database
 * again and hands the new list to the adapter. Deleting waits for a tap on an indefinite Snackbar.
 * Sharing posts the form as JSON and copies the returned code to the clipboard. The snackBar field
 * remembers the last such Snackbar so that a touch outside it dismisses it.
 */
package com.quamevan.timetable.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.MyFormAdapter
import com.quamevan.timetable.ui.dialog.SwitchFormDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.CalendarUtil
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.shamanland.fab.ShowHideOnScroll
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_myform.*

import okhttp3.MediaType
import okhttp3.RequestBody

class MyFormsActivity : AppCompatActivity() {
    /**
     * Callbacks index this list by adapter position, so it must stay in the same order as the
     * adapter's data; onActivityResult replaces it with a fresh query.
     */
    lateinit var formList: MutableList<Form>
    lateinit var adapter: MyFormAdapter
    /**
     * Holds the delete confirmation or the share result Snackbar; dispatchTouchEvent dismisses it
     * on an outside touch, and it stays null until one of those is built.
     */
    var snackBar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_myform)
        StatusBarUtil.setTintColor(this@MyFormsActivity, ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)

        //设置返回键
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }
        //切换课表
        switchBtn.setOnClickListener {
            SwitchFormDialog(this, false).show()
        }
        addFormBtn.setOnClickListener {
            val intent = Intent(this, NewFormActivity::class.java)
            intent.putExtra("type", NewFormActivity.NEW)//来自添加新课表
            // Every launch uses request code 0, and onActivityResult ignores the code and the
            // result, so it reloads whether or not the user saved anything.
            startActivityForResult(intent, 0)
        }

        //获取课表列表并展示
        val manager = LinearLayoutManager(this@MyFormsActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        // Reads all Form rows synchronously in query order; the same query is repeated after each
        // returning activity.
        formList = Select().from(Form::class.java).queryList()
        adapter = MyFormAdapter(this@MyFormsActivity, formList)
        adapter.setOnItemClickListener(object : MyFormAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                intent = Intent(this@MyFormsActivity, MyCoursesActivity::class.java)
                intent.putExtra("formId", formList[position].formId)
                intent.putExtra("type", 0)
                startActivityForResult(intent, 0)
            }

            override fun onEditClick(view: View, position: Int) {
                val intent = Intent(this@MyFormsActivity, NewFormActivity::class.java)
                intent.putExtra("formId", formList[position].formId)
                startActivityForResult(intent, 0)
            }

            override fun onDeleteClick(view: View, position: Int) {
                // The action closes over this position and reads formList[position] only when
                // confirmed, so the index means whatever sits there at confirmation time.
                snackBar = Snackbar.make(view, "删除 ${formList[position].name} 整张课表", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        .setAction("确定") {
                            // Deleting the form currently in use moves App.formId to "1" and
                            // persists it under "formId" in Config, and sets App.changeCourse.
                            if (formList[position].formId == App.formId) {//删除原课表因而切换
                                App.formId = "1"
                                App.changeCourse = true
                                Config(this@MyFormsActivity).set("formId", App.formId)
                                // Reminders are only ever added for the form in use.
                                CalendarUtil.remove(this@MyFormsActivity, null)
                            }
                            // The row is deleted through the Form object before it is removed from
                            // the list, then the adapter gets the shortened list.
                            formList[position].delete()
                            formList.removeAt(position)
                            adapter.update(formList)
                            Toast.makeText(this@MyFormsActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        }
                snackBar!!.show()
            }

            override fun onShareClick(view: View, position: Int) {
                // Sends the selected Form, serialized by Gson, as a JSON request body; delay(1,
                // SECONDS) holds the emission back one second; the request runs on the io
                // scheduler and callbacks arrive on the main thread.
                RetrofitHelper()
                        .getInstance()
                        .create(ServiceAPI.GetShareCode::class.java)
                        .getCode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(formList[position])))
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Result<String>> {
                            override fun onComplete() {
                                snackBar = Snackbar.make(view, "分享口令已复制到剪贴板，请发送给你的朋友", Snackbar.LENGTH_INDEFINITE)
                                snackBar?.setAction("好的") { snackBar?.dismiss() }
                                snackBar?.show()
                            }

                            override fun onSubscribe(d: Disposable) {
                                // This progress Snackbar is not stored in snackBar, so an outside
                                // touch does not dismiss it.
                                Snackbar.make(view, "正在生成口令...", Snackbar.LENGTH_INDEFINITE).show()
                            }

                            override fun onNext(t: Result<String>) {
                                // Falls back to the stored default label when no username is
                                // saved; the code from t.data is embedded in the copied message.
                                val username = Config(this@MyFormsActivity).get("username", "未注册用户")
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.primaryClip =
                                        ClipData.newPlainText("share_code",
                                                "【轻课表】分享来自 $username 的课表，5分钟内复制本消息打开轻课表即可轻松完成导入！轻口令：${t.data}")
                            }

                            // Under the Rx contract onComplete is not called after an error, so a
                            // failed request shows only this short message and copies nothing.
                            override fun onError(e: Throwable) {
                                Snackbar.make(view, Utils.showNetworkError(e, false), Snackbar.LENGTH_SHORT).show()
                            }
                        })
            }

        })
        recyclerView.adapter = adapter//设置适配器
        recyclerView.setOnTouchListener(ShowHideOnScroll(addFormBtn)) //设置隐藏/显示 addBtn
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads from the database rather than patching the list, which picks up inserts, edits
        // and deletions made in the launched activity.
        formList = Select().from(Form::class.java).queryList()
        adapter.update(formList)
    }


    /**
     * 强制监听Down事件，实现点击空白处Snackbar消失的效果
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN is checked; a Rect that getGlobalVisibleRect leaves empty contains no
        // point, so in that case dismiss is called.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN && snackBar != null) {
            val r = Rect()
            snackBar?.view?.getGlobalVisibleRect(r)
            if (!r.contains(ev.x.toInt(), ev.y.toInt())) {
                snackBar?.dismiss()
            }
        }
        // The event is always passed on, so the touch that dismisses the Snackbar still reaches
        // the views beneath it.
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Reports the session start to MobclickAgent, paired with onPause below.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
