/*
 * Keeps a preferences editor reachable through getEditor, so SendOtpCallback can use it; the
 * callback is built with this activity and the phone number. The button only checks the phone and
 * posts the token request.
 */
package com.lannovan.id4ort

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.verification.SendOtpCallback
import com.github.kittinunf.fuel.httpPost
import com.lannovan.healthid.R
import org.json.JSONObject

/**
 * Started with a "clientContent" extra, the client's JSON with its client_token. Asks the API for
 * the SMS token; SendOtpCallback then sends the code and opens ID4OTPActivity.
 */
class ID4RegistrationActivity : AppCompatActivity() {
    private var editor: SharedPreferences.Editor? = null

    fun getEditor(): SharedPreferences.Editor? = editor

    /**
     * Reads the extra anew on every call; it is null when the activity was started without it.
     */
    fun getClientContent(): String? = intent.getStringExtra("clientContent")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id4_registration)
        editor = getSharedPreferences(resources.getString(R.string.id4ort_details), MODE_PRIVATE).edit()

        findViewById<Button>(R.id.buttonSendCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.editTextPhoneNumber).text.toString().trim()
            // The number is trimmed first, so one made only of spaces is refused without a
            // request.
            if (phone == "") {
                Toast.makeText(this, "Please enter your phone number.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // A missing extra parses as "{}", and the token goes out empty.
            val clientToken = JSONObject(getClientContent() ?: "{}").optString("client_token")
            "https://api.service-host.example/sms/token".httpPost(listOf("client_token" to clientToken))
                .responseString(SendOtpCallback(this, phone))
        }
    }
}
