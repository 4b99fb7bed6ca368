/*
 * Starts a zxing scan at once and decodes its result with ID4ORTCode. A code is refused unless it
 * is marked valid and names a non-zero UserId. For an accepted code it fetches that user's record
 * with the saved user's token and starts SymptomsActivity with either the reply or only the id.
 * The screen finishes after any parsed scan result, accepted or not.
 */
package com.lannovan.healthid.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.ID4ORTCode
import com.lannovan.healthid.R
import com.lannovan.healthid.Url_Commons
import org.json.JSONObject

/**
 * Scans a person's 4ORT code and opens SymptomsActivity for that person: with the sessions from
 * the API when they can be fetched, else offline with the user id alone.
 */
class QRCodeScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        IntentIntegrator(this).setPrompt("Scan a 4ORT code").setBeepEnabled(false).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult gives null for results that are not the scanner's; those are
        // ignored.
        val scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return
        val code = scan.contents?.let { ID4ORTCode.decrypt4ORTCode(it) }
        val userId = (code?.get("clientContent") as JSONObject?)?.optInt("UserId") ?: 0
        // A cancelled scan has null contents, so code is null and ends up here. So does a code
        // whose "isCodeValid" is anything but true.
        if (code?.get("isCodeValid") != true || userId == 0) {
            Toast.makeText(this, "Invalid or expired 4ORT code. Please try again.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // With nothing saved, scanner is null and the header is sent empty.
        val scanner = Gson().fromJson(getSharedPreferences(resources.getString(R.string.user_details), MODE_PRIVATE)
            .getString("UserDetails", null), TMUser::class.java)
        val intent = Intent(this, SymptomsActivity::class.java)
        "${Url_Commons.Get_Scanned_Me}/$userId".httpGet().header("X-USER-KEY", scanner?.token.orEmpty())
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> intent.putExtra("userId", userId)
                    is Result.Success -> intent.putExtra("scanHistory", result.get())
                }
            }.join()
        // This is reached only after the joined request. SymptomsActivity gets "scanHistory" on
        // success and "userId" on failure.
        startActivity(intent)
        finish()
    }
}
