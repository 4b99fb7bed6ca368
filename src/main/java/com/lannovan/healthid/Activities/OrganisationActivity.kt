/*
 * Lets a user submit a gate code and store the tokens it returns. The code is trimmed, URL-encoded
 * and sent in a GET request whose header carries the token of the user saved in shared
 * preferences. When the JSON reply has a "status" of 200, the returned client and gate tokens are
 * written onto that user, and the user is saved back as JSON under the same file and key before
 * the screen closes. The two helper methods read and write that JSON object with Gson. The submit
 * button and progress bar are toggled so that only one request runs at a time.
 */
package com.lannovan.healthid.Activities

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.R

import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class OrganisationActivity : AppCompatActivity() {


    lateinit var gateCodeEditText: EditText
    lateinit var employeeIdEditText: EditText

    lateinit var submitGateCodeButton: Button
    lateinit var progressBar: ProgressBar

    /**
     * These are reassigned by the helper methods on each read or save rather than in onCreate.
     */
    lateinit var preference: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organisation)

        gateCodeEditText = findViewById(R.id.gateCodeEditText)
        employeeIdEditText = findViewById(R.id.employeeIdEditText)

        submitGateCodeButton = findViewById(R.id.submitGateCodeButton)

        progressBar = findViewById(R.id.progressBarOrganisation)

    }

    /**
     * Input that is empty or only whitespace stops here with a toast before any network call is
     * made.
     */
    fun buttonGateCodeClicked(v: View) {

        val enteredText = gateCodeEditText.text.toString()

        val encodedGateCode = encodeValue(enteredText.trim())

        // Because of the trim, input such as "   " becomes "", encodes to "" and is rejected here.
        if (encodedGateCode == "") {
            val toast = Toast.makeText(this, "Please enter a valid gate code", Toast.LENGTH_SHORT)
            toast.view?.setBackgroundColor(Color.parseColor("#F6AE2D"))
            toast.show()
            return
        }

        // The button stays disabled until one of the callback branches turns it back on, so a
        // second tap cannot start a parallel request.
        submitGateCodeButton.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // This reads the same file and key that the success branch later writes, so the tokens are
        // updated in place.
        var user =
            getSavedObjectFromPreference<TMUser>(this@OrganisationActivity, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)

        "https://api.gatecheck.example/gate_code/$encodedGateCode".httpGet().header("X-USER-KEY", user!!.token.orEmpty()).responseString { request, response, result ->

            when (result) {
                is Result.Failure -> {
                    // Transport and HTTP failures both land here, and the user sees the same
                    // message as for an unknown code.
                    Log.e("ID4ORT", "ID4-ERR0779 ${result.getException()}")

                    // Every view change in the callback goes through runOnUiThread so that it runs
                    // on the main thread, whatever thread the callback arrives on.
                    runOnUiThread {
                        progressBar.visibility = View.INVISIBLE
                        submitGateCodeButton.isEnabled = true

                        Toast.makeText(
                            this@OrganisationActivity,
                            "ERR0779: Code not found. Please try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                is Result.Success -> {
                    runOnUiThread {
                        progressBar.visibility = View.INVISIBLE
                        submitGateCodeButton.isEnabled = true

                        // A successful HTTP reply still needs a body "status" of 200, and getInt
                        // throws if that field is missing.
                        val data = result.get()
                        val obj = JSONObject(data)
                        var rawStatusCode = obj.getInt("status")

                        if (rawStatusCode == 200) {

                            // Update client tokens
                            user.clientToken = obj.getString("client_token")
                            user.gateToken = obj.getString("gate_token")

                            // The user is saved only after both tokens are set, and apply writes
                            // to disk asynchronously.
                            saveObjectToSharedPreference(this@OrganisationActivity, resources.getString(R.string.user_details), "UserDetails", user)

                            Toast.makeText(
                                this@OrganisationActivity,
                                "Add successful",
                                Toast.LENGTH_SHORT
                            ).show()

                            finish()

                        } else {
                            // Any status other than 200 leaves the stored user unchanged and keeps
                            // the screen open for another try.
                            val toast = Toast.makeText(
                                this@OrganisationActivity,
                                "ERR0779: Code not found. Please try again.",
                                Toast.LENGTH_SHORT
                            )
                            toast.view?.setBackgroundColor(Color.parseColor("#F6AE2D"))
                            toast.show()
                        }
                    }
                }
            }

        }
    }

    fun buttonEmployeeCodeClicked(v: View) {


    }

    /**
     * UTF-8 URL encoding lets a code containing spaces or reserved characters sit safely in the
     * path; for example, "A B" becomes "A+B".
     */
    private fun encodeValue(value: String): String {
        var encoded = "null"
        try {
            encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        } catch (ex: UnsupportedEncodingException) {
            Log.e("URLEncode Error", "ER00773: Error encoding url.")
        }
        return encoded
    }

    /**
     * <T> Generic object type
     * @param context - ApplicationContext
     * @param preferenceFileName - Name of the shared preference file.
     * @param preferenceKey - Name of the key against which the serialized object has been saved.
     * @param classType - Pass Object Type using <ClassName>.class)
     */
    fun <T> getSavedObjectFromPreference(context: Context, preferenceFileName: String?, preferenceKey: String?, classType: Class<T>?): T? {
        preference = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        // If the key is absent, the method returns null instead of parsing anything.
        if (preference.contains(preferenceKey)) {
            val gson = Gson()
            // Gson rebuilds an instance of classType from the stored JSON string.
            return gson.fromJson(preference.getString(preferenceKey, ""), classType)
        }
        return null
    }

    /**
     * Save an object to Shared Preference.
     * @param context - ApplicationContext
     * @param preferenceFileName - Name of the shared preference file.
     * @param serializedObjectKey - Name of the key against which the serialized object has to be saved.
     */
    fun saveObjectToSharedPreference(context: Context, preferenceFileName: String?, serializedObjectKey: String?, `object`: Any?) {
        val sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        // Each call replaces the editor field with a new editor for this file.
        editor = sharedPreferences.edit()
        val gson = Gson()
        val serializedObject = gson.toJson(`object`)
        editor.putString(serializedObjectKey, serializedObject)
        editor.apply()
    }
}
