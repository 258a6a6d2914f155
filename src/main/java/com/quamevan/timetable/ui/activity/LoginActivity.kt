/*
 * Hosts the account screens in R.id.container: LoginFragment first, and RegisterFragment, which
 * LoginFragment adds over it for registering or resetting a password. The fragments bring their
 * own toolbars and finish this activity when they are done.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.fragment.LoginFragment
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, LoginFragment()).commit()
        }
    }
}
