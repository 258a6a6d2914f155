/*
 * Shows the app's name and the version name of the installed package.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil

import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The status bar takes the primary color before the toolbar is set up.
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        // The title is cleared, so the toolbar shows no text; nameTv below shows the app name.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }
        nameTv.text = getString(R.string.app_name)
        // The version name is read at run time from the installed package, looked up by the app's
        // own package name.
        versionTv.text = "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
