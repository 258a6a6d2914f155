/*
 * Routes the app at launch. If the stored versionCode is at least 18 and firstStart is false, it
 * opens MainActivity; otherwise it opens NewFormActivity with type 2. It finishes itself in both
 * cases.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.quamevan.timetable.utility.Config

class StartActivity : AppCompatActivity() {
    override fun onStart() {
        super.onStart()
        val context = this@StartActivity
        val config = Config(context)
        if (config["versionCode", 0] >= 18) {
            val firstStart = config["firstStart", true]
            if (!firstStart) {
                intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
        }
        intent = Intent(context, NewFormActivity::class.java)
        intent.putExtra("type", NewFormActivity.INIT)
        startActivity(intent)
        finish()
    }

}
