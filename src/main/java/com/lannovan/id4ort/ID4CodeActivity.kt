/*
 * Builds an ID4ortCodeImageActivity from the saved user token and id plus the client JSON's
 * fields, and has it draw into imageViewCode. onDestroy cancels its timer so drawing stops with
 * the screen.
 */
package com.lannovan.id4ort

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lannovan.healthid.R
import org.json.JSONObject

/**
 * Shows the 4ORT code of the verified user for the client in the "clientContent" extra.
 */
class ID4CodeActivity : AppCompatActivity() {
    private lateinit var codeImage: ID4ortCodeImageActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id4_code)
        val preferences = getSharedPreferences(resources.getString(R.string.id4ort_details), MODE_PRIVATE)
        // A missing extra gives an empty map of client fields.
        val client = JSONObject(intent.getStringExtra("clientContent") ?: "{}")

        // UserId is kept as text; a missing or non-numeric value becomes 0.
        codeImage = ID4ortCodeImageActivity(
            preferences.getString("UserToken", "") ?: "",
            preferences.getString("UserId", "0")?.toIntOrNull() ?: 0,
            client.keys().asSequence().associateWith { client.get(it) },
            findViewById(R.id.imageViewCode),
            applicationContext
        )
        codeImage.initCodeView()
    }

    override fun onDestroy() {
        codeImage.timer.cancel()
        super.onDestroy()
    }
}
