package com.lannovan.healthid.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.lannovan.healthid.R

/**
 * Entry screen for a user with no account; it leads into the sign-up chain.
 */
class Splash_Screen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        findViewById<Button>(R.id.buttonGetStarted).setOnClickListener {
            // This screen stays open; PhoneActivity's finishAffinity closes it along with
            // IDActivity.
            startActivity(Intent(this, IDActivity::class.java))
        }
    }
}
