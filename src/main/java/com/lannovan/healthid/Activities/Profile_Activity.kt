/*
 * Shows the signed-in user's profile, lets the user edit the name and surname, and signs the user
 * out. onCreate reads a TMUser stored as Gson JSON under the key "UserDetails" in the preference
 * file named by R.string.user_details, then fills the views from it. editButtonClicked and the
 * sign-out dialog change that same userD object and write it back through
 * saveObjectToSharedPreference. Reads and writes use the same file and key, so a change made here
 * is what the next onCreate loads.
 */
package com.lannovan.healthid.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.R

class Profile_Activity : AppCompatActivity() {

    lateinit var selfieImageView: ImageView
    lateinit var nameTextView:TextView
    lateinit var surnameTextView:TextView
    lateinit var nameEditText:EditText
    lateinit var surnameEditText:EditText
    lateinit var userD: TMUser
    lateinit var phoneTextView: TextView
    lateinit var emailTextView:TextView
    lateinit var editButton: Button
    lateinit var signOutButton:Button
    lateinit var emailVerifiedTextView:TextView
    lateinit var preference: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        val context: Context = this.applicationContext

        // The !! throws if the key has no entry, because getSavedObjectFromPreference returns null
        // then. A saved user must exist before this screen opens.
        userD = getSavedObjectFromPreference(context,resources.getString(R.string.user_details),"UserDetails", TMUser::class.java)!!

        selfieImageView = findViewById(R.id.imageViewSelfie)
        nameEditText = findViewById(R.id.editTextName)
        surnameEditText = findViewById(R.id.editTextSurname)

        nameTextView = findViewById(R.id.textViewName)
        surnameTextView = findViewById(R.id.textViewSurname)
        phoneTextView = findViewById(R.id.textViewPhoneNumber)
        emailTextView = findViewById(R.id.textViewEmail)
        emailVerifiedTextView = findViewById(R.id.textViewEmailVerified)
        editButton = findViewById(R.id.buttonEdit)
        signOutButton = findViewById(R.id.buttonSignOut)


        // Only strings longer than 50 characters are decoded into a bitmap. A null or shorter
        // value leaves whatever image the layout gives the view.
        if((userD.selfieUrl?.length ?: 0) > 50){
            selfieImageView.setImageBitmap(base64ToBitmap(userD.selfieUrl ?: ""))
        }

        nameTextView.setText(userD.name)
        surnameTextView.setText(userD.surname)
        phoneTextView.setText(userD.mobile)
        emailTextView.setText(userD.email)
        emailVerifiedTextView.setText(if(userD.isEmailVerified) "verified" else "not verified")
    }

    fun editButtonClicked(v:View){
        // The first press shows the saved name and surname in the edit fields; the next saves them.
        val editing = nameEditText.visibility == View.VISIBLE
        if (editing) {
            userD.name = nameEditText.text.toString()
            userD.surname = surnameEditText.text.toString()
            // The object is saved before the labels are refreshed. The labels then show exactly
            // the values that were stored.
            saveObjectToSharedPreference(this, resources.getString(R.string.user_details), "UserDetails", userD)
            nameTextView.setText(userD.name)
            surnameTextView.setText(userD.surname)
        } else {
            nameEditText.setText(userD.name)
            surnameEditText.setText(userD.surname)
        }
        // The same flag drives every visibility, so the two fields and the two labels always
        // switch as a pair. If the fields were visible, they hide and the labels return. Otherwise
        // the reverse happens, and the button reads "Save".
        nameEditText.visibility = if (editing) View.GONE else View.VISIBLE
        surnameEditText.visibility = nameEditText.visibility
        nameTextView.visibility = if (editing) View.VISIBLE else View.GONE
        surnameTextView.visibility = nameTextView.visibility
        editButton.text = if (editing) "Edit" else "Save"
    }

    fun singOutButtonClicked(v:View){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure?")
        builder.setMessage("This will disable the use of your WellWise. If you sign out, you can sign back in using this registered mobile number.")
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->

            // Clear the session credentials before returning to the splash screen
            userD.token = null
            userD.mobile = null
            userD.deviceToken = null

            // Name, surname, email and selfie stay in the stored object, so the "UserDetails" key
            // still exists after sign-out.
            saveObjectToSharedPreference(this,resources.getString(R.string.user_details),"UserDetails",userD)

            // finishAffinity closes this activity and those below it in its task, so Back cannot
            // return to the profile. The splash screen is then started as a fresh entry.
            finishAffinity()
            val i = Intent(this, Splash_Screen::class.java)
            startActivity(i)
            Toast.makeText(applicationContext, "Signed Out", Toast.LENGTH_SHORT).show()

        }

        // Declining only shows a toast. Nothing is changed or saved.
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
            Toast.makeText(applicationContext, android.R.string.no, Toast.LENGTH_SHORT).show()
        }

        builder.show()
    }

    fun saveObjectToSharedPreference(context: Context, preferenceFileName: String, serializedObjectKey: String, `object`: Any?) {

        // Each call replaces the shared editor field. apply() writes asynchronously, so the call
        // returns before the data reaches disk.
        editor = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE).edit()
        val gson = Gson()
        // Gson serializes the object's fields to JSON. A null object is stored as the string
        // "null".
        val serializedObject = gson.toJson(`object`)
        editor.putString(serializedObjectKey, serializedObject)
        editor.apply()
    }

    fun <GenericClass> getSavedObjectFromPreference(
        context: Context,
        preferenceFileName: String, preferenceKey: String, classType: Class<GenericClass>
    ): GenericClass? {
        preference = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        // The contains check tells a missing entry apart from a stored one. Because of it, the ""
        // default in getString is not used for a present key.
        if (preference.contains(preferenceKey)) {
            val gson = Gson()
            return gson.fromJson(preference.getString(preferenceKey, ""), classType)
        }
        return null
    }

    fun base64ToBitmap(b64:String): Bitmap {
        // android.util.Base64 throws IllegalArgumentException on malformed input. With DEFAULT,
        // line breaks in the string are accepted.
        val imageAsBytes: ByteArray = Base64.decode(b64.toByteArray(), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
    }
}
