/*
 * Shows a symptom screening form for one scanned person and submits the answers to a screening
 * service. onCreate asks for the last known device location and wires up the views, then fills the
 * header either from a JSON scan history passed in the intent or, offline, from a bare user id.
 * submitScan builds a GET URL from the switches, and submitScreening sends it with Volley. Both
 * the success and the error listener call saveScreening, which appends the record with its
 * uploaded flag to a list kept in shared preferences. The scanner user stored in preferences
 * supplies both the id in the URL and the X-USER-KEY header.
 */
package com.lannovan.healthid.Activities

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lannovan.healthid.DataModels.ScansDataSource
import com.lannovan.healthid.DataModels.ScansRecyclerAdapter
import com.lannovan.healthid.DataModels.ScreeningModel
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.R

import org.json.JSONObject

/**
 * Implements OnCheckedChangeListener only to show or hide the temperature field; the other
 * switches are read once, at submit time.
 */
class SymptomsActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    lateinit var recyclerViewScans: RecyclerView
    lateinit var scansAdapter: ScansRecyclerAdapter
    lateinit var scannedUser:JSONObject
    lateinit var nameTextView: TextView
    lateinit var scanHistoryString: String
    /**
     * Keeps 0 when the offline intent has no userId extra; otherwise it comes from the JSON "user"
     * object or from the extra.
     */
    var scannedUserID: Int = 0
    lateinit var selfieImageView: ImageView
    lateinit var editTextTemperature: EditText

    lateinit var switchTemperature: Switch
    lateinit var switchDryCough: Switch
    lateinit var switchFatigue: Switch
    lateinit var switchShortBreath: Switch
    lateinit var switchSoreThroat: Switch
    lateinit var switchEyesRed: Switch
    lateinit var buttonSubmit: Button

    lateinit var preference: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * A new Location has latitude and longitude 0.0, so a submit made before the location callback
     * runs sends 0.0 for both.
     */
    private var lastLocation : Location = Location("dummyprovider")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_symptom)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The result arrives asynchronously and may never replace the starting value if no
        // location is known.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location : Location? ->
                // Got last known location. In some rare situations this can be null.
                if(location != null){
                    lastLocation = location
                }

            }

        selfieImageView = findViewById(R.id.imageViewSelfie)
        nameTextView = findViewById(R.id.textViewUsersName)
        editTextTemperature = findViewById(R.id.editTextTemperature)
        // Starts hidden and only appears while switchTemperature is on.
        editTextTemperature.visibility = View.GONE

        switchTemperature = findViewById(R.id.switchTemperature)
        switchTemperature.setOnCheckedChangeListener(this)
        switchDryCough = findViewById(R.id.switchDryCough)
        switchFatigue = findViewById(R.id.switchFatigue)
        switchShortBreath = findViewById(R.id.switchShortBreath)
        switchSoreThroat = findViewById(R.id.switchSoreThroat)
        switchEyesRed = findViewById(R.id.switchEyesRed)
        buttonSubmit = findViewById(R.id.buttonSubmit)

        if(intent.hasExtra("scanHistory")){
            // Must run before getScansData, which calls submitList on the lateinit adapter and
            // would throw if the adapter were still unset.
            initRecyclerView()
            scanHistoryString = intent.getStringExtra("scanHistory")
            getScansData(scanHistoryString)
        }else{
            // In offline mode the list and selfie stay empty, and the header shows the numeric id
            // instead of a name.
            nameTextView.text = "OFFLINE - ${intent.getIntExtra("userId",0)}"
            scannedUserID = intent.getIntExtra("userId",0)
        }


    }

    fun submitScan(v: View){
        val myPreferencesName = resources.getString(R.string.user_details)
        val objectKey = "UserDetails"
        val mContext = applicationContext
        val scannerUser = getSavedObjectFromPreference(mContext,myPreferencesName,objectKey,TMUser::class.java)
        // Converts to whole seconds, for example 1700000000123 ms becomes 1700000000.
        val timestamp =  System.currentTimeMillis()/1000
        val lat = lastLocation.latitude.toString()
        val long = lastLocation.longitude.toString()

        // When the temperature switch is off, "0.0" is sent, so the URL always has a value in this
        // segment. When it is on, the field text is sent encoded as one segment.
        var testTemp = "0.0"
        if(switchTemperature.isChecked){
            testTemp = editTextTemperature.text.toString()
        }
        // Each Boolean becomes the literal segment "true" or "false".
        val testDryCough = switchDryCough.isChecked.toString()
        val testFatigue = switchFatigue.isChecked.toString()
        val testShortBreath = switchShortBreath.isChecked.toString()
        val testSoreThroat = switchSoreThroat.isChecked.toString()
        val testEyesRed = switchEyesRed.isChecked.toString()
        // Segment order is scanned id, seconds, scanner id, longitude, latitude, the constant 1,
        // then temperature and the five flags. A missing scanner user gives the text "null".
        // Uri.encode keeps "37.5" as is, but "37 5" would become "37%205".
        val url = "https://api.screening-service.example/session/$scannedUserID/$timestamp/${scannerUser?.id}/$long/$lat/1/${Uri.encode(testTemp)}/$testDryCough/$testFatigue/$testShortBreath/$testSoreThroat/$testEyesRed"
        submitScreening(
            nameTextView.text.toString(),
            timestamp,
            testTemp,
            testDryCough,
            testFatigue,
            testShortBreath,
            testSoreThroat,
            testEyesRed,
            url)
        // The activity finishes right after the request is queued, so the toasts and the save in
        // the listeners run after this screen closes.
        finish()
    }

    fun submitScreening(scannedName: String,
                        timestamp: Long,
                        temp: String,
                        dryCough: String,
                        fatigue: String,
                        shortBreath: String,
                        soreThroat: String,
                        eyesRed: String,
                        url: String){
        val myPreferencesName = resources.getString(R.string.user_details)
        val objectKey = "UserDetails"
        val mContext = applicationContext
        // Reads the scanner user again because this method only receives the finished URL, and it
        // still needs the token for the header.
        val scannerUser = getSavedObjectFromPreference(mContext,myPreferencesName,objectKey,TMUser::class.java)


        // Built with uploaded false; the listeners set the final value just before saving.
        var screening: ScreeningModel = ScreeningModel(
            scannedName = scannedName,
            timestamp = timestamp,
            temperature = temp,
            dry_cough = dryCough,
            fatigue = fatigue,
            short_breath = shortBreath,
            sore_throat = soreThroat,
            eyes_red = eyesRed,
            uploadURL = url,
            uploaded = false
        )

        // A new queue is made for each submission and stopped in whichever listener fires, so it
        // serves one request.
        val queue: RequestQueue = Volley.newRequestQueue(this)
        val stringRequest = object: StringRequest(
            Request.Method.GET,
            url,
            Response.Listener<String>{ response ->
                queue.stop()
                // The record is saved on either outcome, so failed uploads stay in the buffer
                // marked false, next to successful ones marked true.
                screening.uploaded = true
                saveScreening(screening)
                runOnUiThread {
                    Toast.makeText(this, "Scan Submit Successful", Toast.LENGTH_SHORT).show()

                }
            },
            Response.ErrorListener{
                queue.stop()
                screening.uploaded = false
                saveScreening(screening)
                runOnUiThread {
                    Toast.makeText(this, "OFFLINE - Screening saved in buffer.", Toast.LENGTH_LONG).show()

                }
            }
        ){
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String,String>()
                // Sends an empty key when no scanner user is stored.
                params["X-USER-KEY"] = scannerUser?.token ?: ""
                return params
            }
        }
        // With a 30000 ms timeout, one retry and multiplier 1, Volley gives the retry 30000 +
        // 30000 × 1 = 60000 ms.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                30000, //30 seconds
                1, //1 retry
                1f
            )
        )

        queue.add(stringRequest)
    }

    /**
     * Reads, extends and rewrites the whole stored list. On the first save the key is absent, so
     * the list starts empty and is stored as a single element.
     */
    fun saveScreening(screening: ScreeningModel){
        //Save Screening
        var allSavedScreenings: MutableList<ScreeningModel> = mutableListOf()
        val myPreferencesName = resources.getString(R.string.all_screenings)
        val objectKey = "AllScreenings"
        val mContext = this
        // The cast holds because getSavedObjectFromPreference decodes the "AllScreenings" key with
        // a List<ScreeningModel> type token, giving typed elements instead of the generic maps a
        // raw ArrayList would get.
        val screeningArray = getSavedObjectFromPreference(mContext,myPreferencesName,objectKey,ArrayList::class.java) as MutableList<ScreeningModel>?
        if(screeningArray != null){
            allSavedScreenings = screeningArray
        }
        allSavedScreenings.add(screening)

        saveObjectToSharedPreference(mContext,myPreferencesName,objectKey,allSavedScreenings)

        // Logs the full buffer at error level on every save.
        Log.e("AllScreen----",allSavedScreenings.toString())
    }

    private fun initRecyclerView(){
        recyclerViewScans = findViewById(R.id.recyclerViewScans)
        recyclerViewScans.layoutManager = LinearLayoutManager(this)
        scansAdapter = ScansRecyclerAdapter()
        recyclerViewScans.adapter = scansAdapter
    }

    private fun getScansData(scansFeed: String){
        // Expects a "sessions" array and a "user" object with id, selfie_url, name and surname.
        // Any missing key makes the JSONObject getters throw.
        val scansJsonObject = JSONObject(scansFeed)
        val scansJsonArray = scansJsonObject.getJSONArray("sessions")
        val dataSet = ScansDataSource.createDataSet(scansJsonArray)

        scansAdapter.submitList(dataSet)

        scannedUser = scansJsonObject.getJSONObject("user")
        scannedUserID = scannedUser.getInt("id")
        // The selfie_url value is decoded as base64 image data; it is not downloaded.
        val profileImageB64 = scannedUser.getString("selfie_url")
        selfieImageView.setImageBitmap(base64ToBitmap(profileImageB64))

        nameTextView.text = "${scannedUser.getString("name")} ${scannedUser.getString("surname")}"

    }

    /**
     * buttonView is not checked because only switchTemperature registers this listener.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(isChecked){
            editTextTemperature.visibility = View.VISIBLE
        }else {
            editTextTemperature.visibility = View.GONE
        }
    }

    /**
     * While any view has focus, every touch hides the soft keyboard; the event is then passed on
     * as usual.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (currentFocus != null) {
            val mgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * decodeByteArray returns null for bytes it cannot read as an image, such as a user without a
     * selfie; the image view then shows none.
     */
    fun base64ToBitmap(b64: String) : Bitmap? {
        // Android's Base64.decode throws IllegalArgumentException on text that is not valid
        // base64, before decodeByteArray is ever called.
        val imageBytes = Base64.decode(b64.toByteArray(), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * As a side effect, this reassigns the preference field. Returns null when the key is absent.
     * For the "AllScreenings" key, classType is ignored and a list of ScreeningModel is returned.
     */
    fun <GenericClass>  getSavedObjectFromPreference(context: Context, preferenceFileName: String, preferenceKey: String, classType: Class<GenericClass>): GenericClass? {
        preference = context.getSharedPreferences(preferenceFileName, MODE_PRIVATE)

        if (preference.contains(preferenceKey)) {
            val gson = Gson()

            return if(preferenceKey == "AllScreenings"){
                val itemType = object : TypeToken<List<ScreeningModel>>() {}.type
                val screenings: List<ScreeningModel>? = gson.fromJson(preference.getString(preferenceKey, ""), itemType)
                screenings as GenericClass
            }else{
                gson.fromJson(preference.getString(preferenceKey, ""), classType)
            }
        } else {
            return null
        }
    }

    /**
     * Any object is stored as its Gson JSON text. apply updates the in-memory preferences at once
     * and writes to disk later, so a read that follows sees the new value.
     */
    fun saveObjectToSharedPreference(context: Context, preferenceFileName: String, serializedObjectKey: String, `object`: Any?) {
        val sharedPreferences = context.getSharedPreferences(preferenceFileName, MODE_PRIVATE)
        editor = sharedPreferences.edit()
        val gson = Gson()
        val serializedObject = gson.toJson(`object`)
        editor.putString(serializedObjectKey, serializedObject)
        editor.apply()
    }
}
