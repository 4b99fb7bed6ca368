/*
 * Chooses the first screen at start-up. It reads the saved user details from preferences as JSON
 * and opens the main screen when both mobile and token are present, or the splash screen
 * otherwise. It then finishes itself so that pressing back does not return here.
 */
package com.lannovan.healthid

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lannovan.healthid.Activities.Splash_Screen
import com.lannovan.healthid.DataModels.TMUser

class LaunchActivity : AppCompatActivity() {
    private var preference : SharedPreferences? = null
    private var editor : SharedPreferences.Editor? = null //SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        val userDetails = getSavedObjectFromPreference(applicationContext, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)
        Log.d("UM---------------", userDetails.toString())
        // A missing preference entry gives null, which counts as not registered.
        val isRegistered = userDetails?.mobile != null && userDetails?.token != null
        Log.d("REG", isRegistered.toString())
        val startActivityClass = if(isRegistered) MainActivity::class.java else Splash_Screen::class.java
        val intent = Intent(applicationContext, startActivityClass)
        startActivity(intent)
        finish()
    }

    fun <GenericClass> getSavedObjectFromPreference(context: Context, preferenceFileName: String?, preferenceKey: String?, classType: Class<GenericClass>): GenericClass? {
        preference = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        // The entry is parsed only if the key exists, and a missing key returns null instead of
        // parsing the default.
        if (preference?.contains(preferenceKey)!!) {
            val gson = Gson()
            val json = preference?.getString(preferenceKey, "")
            // Gson maps the stored JSON string onto the requested class.
            return gson.fromJson(json, classType)
        }
        return null
    }
}
