/*
 * Collects the four sign-up fields and builds an unverified TMUser with a fresh random device
 * token and the optional selfie. It saves that user as JSON under "UserDetails" in the
 * user_details preferences. The saved record is the only hand-off to MainActivity, so the save
 * must come before that screen starts.
 */
package com.lannovan.healthid.Activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.MainActivity
import com.lannovan.healthid.R
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Sign-up details. The user is saved without a token, so MainActivity signs it up on the API.
 */
class PhoneActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)

        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            val fields = listOf(R.id.editTextName, R.id.editTextSurname, R.id.editTextEmail, R.id.editTextMobile)
                .map { findViewById<EditText>(it).text.toString().trim() }
            // Fields are trimmed first, so a field of only spaces counts as empty; nothing is
            // saved and the screen stays open.
            if (fields.any { it == "" }) {
                Toast.makeText(this, "Please fill in your name, surname, e-mail and mobile number.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val user = TMUser()
            user.name = fields[0]
            user.surname = fields[1]
            user.email = fields[2]
            user.mobile = fields[3]
            user.deviceToken = UUID.randomUUID().toString()
            // selfieUrl below stays null when no "selfie" extra came with the intent.
            user.isVerified = false
            // The picture from IDActivity is kept as the app reads selfies: Base64 of its JPEG.
            user.selfieUrl = intent.getParcelableExtra<Bitmap>("selfie")?.let { picture ->
                val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
            }
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the user when MainActivity reads them.
            getSharedPreferences(resources.getString(R.string.user_details), MODE_PRIVATE).edit()
                .putString("UserDetails", Gson().toJson(user)).apply()

            // finishAffinity finishes the earlier screens of this task, so Back from MainActivity
            // does not lead into sign-up again.
            finishAffinity()
            startActivity(Intent(this, MainActivity::class.java))
        }
    }
}
