/*
 * A screen where someone types in a person's symptoms and contact details by hand and sends them
 * to a server in one GET request. onCreate binds the views, hides the temperature field and starts
 * an asynchronous lookup that may later replace lastLocation. onRadioButtonClicked and
 * onCheckedChanged only show or hide optional fields as the user changes choices. submitScan loads
 * the saved user record through getSavedObjectFromPreference, reads every input and puts all
 * values into the URL path with the user's token as a header. The response callback posts a toast
 * and, only on success, finish, to the UI thread.
 */
package com.lannovan.healthid.Activities

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.R

class ManualSymptomsActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {

    lateinit var switchTemperature: Switch
    lateinit var switchDryCough: Switch
    lateinit var switchFatigue: Switch
    lateinit var switchShortBreath: Switch
    lateinit var switchSoreThroat: Switch
    lateinit var switchEyesRed: Switch

    lateinit var editTextTemperature: EditText
    lateinit var editTextName: EditText
    lateinit var editTextSurname: EditText
    lateinit var editTextEmployeeId: EditText

    lateinit var submitButton: Button

    lateinit var employeeRadioButton: RadioButton
    lateinit var radioGroup: RadioGroup

    lateinit var preference: SharedPreferences

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Starts as a placeholder Location whose latitude and longitude are 0.0, so a submit made
     * before the lookup succeeds, or after it returns null, sends those zeros.
     */
    private var lastLocation: Location = Location("dummyprovider")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_symptoms)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The lookup is asynchronous, so a quick submit can run before this listener assigns the
        // real location.
        fusedLocationClient.getLastLocation()
            .addOnSuccessListener { location : Location? ->
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    lastLocation = location
                }
            }

        switchTemperature = findViewById(R.id.switchManualTemperature)
        switchDryCough = findViewById(R.id.switchManualDryCough)
        switchFatigue = findViewById(R.id.switchManualFatigue)
        switchShortBreath = findViewById(R.id.switchManualShortBreath)
        switchSoreThroat = findViewById(R.id.switchManualSoreThroat)
        switchEyesRed = findViewById(R.id.switchManualEyesRed)

        editTextTemperature = findViewById(R.id.editTextManualTemperature)
        editTextName = findViewById(R.id.editTextManualName)
        editTextSurname = findViewById(R.id.editTextManualSurname)
        editTextEmployeeId = findViewById(R.id.editTextManualEmployeeId)

        submitButton = findViewById(R.id.buttonSubmitManual)

        employeeRadioButton = findViewById(R.id.radioButtonEmployeeManual)
        radioGroup = findViewById(R.id.radioGroupManual)

        // GONE takes the field out of the layout, so no blank gap shows until the temperature
        // switch is turned on.
        editTextTemperature.setVisibility(View.GONE)

        // Only the temperature switch has this listener; the other switches are read just once,
        // inside submitScan.
        switchTemperature.setOnCheckedChangeListener(this)

    }

    /**
     * A public method taking one View has the signature a layout onClick handler needs. Any other
     * checked radio button hides the ID field with INVISIBLE, which keeps its space. The typed
     * text is not cleared, so an ID entered earlier is still sent.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            // Is the button now checked?
            val checked = view.isChecked

            // Check which radio button was clicked
            when (view.getId()) {
                R.id.radioButtonEmployeeManual -> {
                    if (checked) {
                        editTextEmployeeId.visibility = View.VISIBLE
                    }
                }
                else -> {
                    if (checked) {
                        editTextEmployeeId.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The match is an equality check against switchTemperature; any other button falls through
        // with no effect.
        when (buttonView) {
            switchTemperature -> {
                if(isChecked) {
                    editTextTemperature.setVisibility(View.VISIBLE)
                } else {
                    editTextTemperature.setVisibility(View.GONE)
                }
            }
        }
    }

    fun submitScan(v:View){

        // Obtain details from shared preferences.
        val userData = getSavedObjectFromPreference(this, getResources().getString(R.string.user_details), "UserDetails", TMUser::class.java);
        // Format UTC timestamp
        val stampTime = System.currentTimeMillis() / 1000

        // Retrieve location data
        val latStamp = lastLocation.latitude.toString()
        // The Double values become strings such as "-33.92" and go into the path without
        // Uri.encode.
        val longStamp = lastLocation.longitude.toString()

        // Retrieve symptoms
        val tempStamp = if (switchTemperature.isChecked()) {
            // Sent as typed, with no parsing or range check; like every typed value it is
            // encoded as one path segment of the URL.
            editTextTemperature.text.toString()
        } else {
            "0.0"
        }
        // Each switch state is sent as the text "true" or "false".
        val dryCoughStamp = switchDryCough.isChecked().toString()
        val fatigueStamp = switchFatigue.isChecked().toString()
        val shortBreathStamp = switchShortBreath.isChecked().toString()
        val soreThroatStamp = switchSoreThroat.isChecked().toString()
        val eyesRedStamp = switchEyesRed.isChecked().toString()

        // Retrieve Manual Entry Patient details
        val nameStamp = findViewById<EditText>(R.id.editTextManualName).text.toString()
        val surnameStamp = findViewById<EditText>(R.id.editTextManualSurname).text.toString()
        val mobileStamp = findViewById<EditText>(R.id.editTextManualMobile).text.toString()

        // Retrieve Manual Entry Employee Id
        val employeeStamp = if(findViewById<EditText>(R.id.editTextManualEmployeeId).text.toString() != "") {
            findViewById<EditText>(R.id.editTextManualEmployeeId).text.toString()
        } else {
            "0"
        }

        // Retrieve sector details
        val sectorStamp = "9999999"   // Manual Entry Sectors have ID 9999999

        // Submit Form only if entries provided for Name and Surname and Mobile
        if(nameStamp != "" && surnameStamp != "" && mobileStamp != ""){
            // Send request to API
            "https://api.screening-service.example/session/$sectorStamp/$stampTime/${userData?.id}/$longStamp/$latStamp/1/${Uri.encode(tempStamp)}/$dryCoughStamp/$fatigueStamp/$shortBreathStamp/$soreThroatStamp/$eyesRedStamp/${Uri.encode(nameStamp)}/${Uri.encode(surnameStamp)}/${Uri.encode(mobileStamp)}/${Uri.encode(employeeStamp)}".httpGet()
                .header("X-USER-KEY",userData?.token?:"")
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // Wrapping the UI work in runOnUiThread keeps the Toast on the main
                            // thread whichever thread runs this callback.
                            runOnUiThread {
                                Toast.makeText(this, "ID4-ERR0057: Error submitting manual entry. Please try again", Toast.LENGTH_LONG).show()
                            }


                        }
                        is Result.Success -> {
                            // Only a sent entry closes the screen; after an error the typed
                            // details stay for another try.
                            runOnUiThread {
                                Toast.makeText(this, "Manual Entry Submit Successful", Toast.LENGTH_SHORT).show()
                                // The toast is queued before finish, so it stays visible after the
                                // screen closes.
                                finish()
                            }
                        }
                    }
                }

        } else {
            Toast.makeText(this, "Please enter a Name, Surname and Phone number and try again.", Toast.LENGTH_LONG).show()
        }
    }

    fun <GenericClass> getSavedObjectFromPreference(context: Context, preferenceFileName: String?, preferenceKey: String?, classType: Class<GenericClass>): GenericClass? {
        // Assigns the preference field as a side effect, reopening the named file on each call. A
        // missing key returns null without any parsing.
        preference = context.getSharedPreferences(preferenceFileName, MODE_PRIVATE)
        if (preference.contains(preferenceKey)) {
            val gson = Gson()
            // The stored JSON is parsed into classType. An empty stored string makes Gson return
            // null, so the caller still gets null.
            return gson.fromJson(preference.getString(preferenceKey, ""), classType)
        }
        return null
    }
}
