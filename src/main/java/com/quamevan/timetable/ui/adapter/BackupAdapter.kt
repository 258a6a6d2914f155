/*
 * Lists every saved Form from the database with a checkbox so the user can select forms. The forms
 * are queried once, when the adapter is built, and checked holds one flag per form at the same
 * index. Each checkbox change updates its flag and recomputes selected and selectedCount, and
 * getCurrentForm and getCheckedForms read those values.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import kotlinx.android.synthetic.main.item_backup.view.*

/**
 * 课表备份界面
 */
class BackupAdapter(private val context: Context) : RecyclerView.Adapter<BackupAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            itemView.container.setOnClickListener {
                itemView.checkBox.toggle()
            }
            itemView.checkBox.setOnCheckedChangeListener { _, isChecked ->
                checked[layoutPosition] = isChecked
                // indexOfFirst returns -1 when nothing is checked, so unchecking every box leaves
                // selected at -1 rather than null.
                selected = checked.indexOfFirst { it }
                selectedCount = checked.count { it }
            }
        }

        fun bindData(form: Form) {
            itemView.checkBox.isChecked = checked[layoutPosition]
            itemView.formNameTv.text = form.name
            itemView.sectionTv.text = "节数：${form.section}"
            itemView.courseCountTv.text = "课程：${form.courses.size}"
        }
    }

    /**
     * 选取的key值
     */
    var selected: Int? = null
    /**
     * 选中的课表数量
     */
    var selectedCount = 0
    /**
     * 课表列表
     */
    private var formList = Select().from(Form::class.java).queryList()
    /**
     * 各课表是否被选中
     */
    val checked = BooleanArray(formList.size)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_backup, parent, false))
    }

    override fun getItemCount(): Int {
        return formList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(formList[position])
    }

    /**
     * 获取选择的课表
     */
    fun getCurrentForm() = formList[selected!!]!!

    /**
     * 获取多选的课表
     */
    fun getCheckedForms() = (0 until itemCount).filter { checked[it] }.map { formList[it] }
}
