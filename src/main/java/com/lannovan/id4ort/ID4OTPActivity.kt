/*
 * Keeps the id4ort_details editor and the client JSON in fields that ClientVerifyCallback, which
 * is given this activity, can reach. The verify request is posted asynchronously, and its answer
 * is left entirely to that callback.
 */
package com.lannovan.id4ort

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.verification.ClientVerifyCallback
import com.github.kittinunf.fuel.httpPost
import com.lannovan.healthid.R
import org.json.JSONObject

/**
 * Checks the typed code against the one SendOtpCallback saved, then asks the API to verify the
 * client for the saved phone number; ClientVerifyCallback handles the answer.
 */
class ID4OTPActivity : AppCompatActivity() {
    private var editor: SharedPreferences.Editor? = null
    var clientContent: String? = null

    /**
     * Returns null until onCreate has run.
     */
    fun getEditor(): SharedPreferences.Editor? = editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id4_otp)
        val preferences = getSharedPreferences(resources.getString(R.string.id4ort_details), MODE_PRIVATE)
        editor = preferences.edit()
        clientContent = intent.getStringExtra("clientContent")

        findViewById<Button>(R.id.buttonVerify).setOnClickListener {
            val typed = findViewById<EditText>(R.id.editTextCode).text.toString().trim()
            // The typed code is compared as text with the decimal form of the saved Int. So "4821"
            // matches 4821, and " 4821" matches only because of the trim above.
            if (typed != preferences.getInt("OTP", -1).toString()) {
                Toast.makeText(this, "Incorrect code. Please try again.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Without client_token, or without the extra, the token is sent as an empty string.
            val clientToken = JSONObject(clientContent ?: "{}").optString("client_token")
            "https://api.service-host.example/client/verify"
                .httpPost(listOf("client_token" to clientToken, "mobile" to preferences.getString("PhoneNumber", "")))
                .responseString { request, response, result -> ClientVerifyCallback(this).invoke(request, response, result) }
        }
    }
}
