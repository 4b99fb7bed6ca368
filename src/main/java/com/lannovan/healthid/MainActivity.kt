/*
 * Runs the app's main screen: it reads the signed-in user from shared preferences, shows their
 * name, selfie and validity, sets up the toolbar drawer and the screening history list, and then,
 * before onCreate returns, either signs the user up with the remote service or refreshes their
 * details. The user and the screening list are stored as Gson JSON under the keys "UserDetails"
 * and "AllScreenings". The network methods write their results back there, and onStart and
 * onResume read the user again from there rather than trusting the field. onStart also resends
 * every stored screening whose upload has not succeeded. Drawer items start other activities, send
 * a support email or sign the user out.
 */
package com.lannovan.healthid

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lannovan.healthid.Activities.ManualSymptomsActivity
import com.lannovan.healthid.Activities.OrganisationActivity
import com.lannovan.healthid.Activities.Profile_Activity
import com.lannovan.healthid.Activities.QRCodeScannerActivity
import com.lannovan.healthid.Activities.Splash_Screen
import com.lannovan.healthid.Adapter.cardListAdapter
import com.lannovan.healthid.DataModels.HistoryDataSource
import com.lannovan.healthid.DataModels.HistoryRecyclerAdapter
import com.lannovan.healthid.DataModels.ScreeningModel
import com.lannovan.healthid.DataModels.TMUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Implements the drawer's item listener, so navView can pass itself to
 * setNavigationItemSelectedListener and route taps to onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Reassigned on every call to saveObjectToSharedPreference.
     */
    lateinit var editor: SharedPreferences.Editor
    /**
     * Reassigned on every call to getSavedObjectFromPreference.
     */
    lateinit var preference: SharedPreferences
    /**
     * Working copy of the stored user. Network callbacks and the sign-out dialog change it and
     * then save it back under "UserDetails".
     */
    lateinit var userD: TMUser

    private val ZXING_CAMERA_PERMISSION = 1

    var cardListView: ListView? = null
    var cardListAdapter: cardListAdapter? = null
    var textView: TextView? = null
    var moreButton: ImageButton? = null

    //BOTTOM PANEL
    lateinit var textViewDescription: TextView
    lateinit var barcodeView: ImageView

    //DRAWER
    lateinit var navView: NavigationView
    lateinit var drawerLayout: DrawerLayout
    lateinit var menuItemScanner: MenuItem
    lateinit var textViewName: TextView
    lateinit var textViewValidity: TextView
    lateinit var textViewDrawerName: TextView
    lateinit var cameraButton: ImageButton
    lateinit var imageViewProfile: ImageView


    lateinit var toolbar: Toolbar

    lateinit var imageViewDrawerSelfie: ImageView

    /**
     * Assigned only in onStart, and only when the user has a token. submitScreening's success
     * listener looks up and saves this list.
     */
    lateinit var allScreenings:List<ScreeningModel>

    lateinit var historyAdapter: HistoryRecyclerAdapter
    lateinit var recyclerViewHistory: RecyclerView


    /**
     * The forced unwrap throws if nothing was ever saved under "UserDetails", so this screen needs
     * an earlier screen to have stored a user first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Loading user object from shared preferences
        userD = getSavedObjectFromPreference(this, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)!!

        // The selfie is decoded whenever it is non-null. It is shown only when the text is longer
        // than 50 characters, so a 20-character value is decoded but not displayed.
        val bitmap: Bitmap? = if (userD.selfieUrl != null) base64ToBitmap(userD.selfieUrl!!) else null

        //Setting Profile image
        imageViewProfile = findViewById<ImageView>(R.id.imageViewProfile)
        if((userD.selfieUrl?.length ?: 0) > 50)
            imageViewProfile.setImageBitmap(bitmap)

        //Setting name
        textViewName = findViewById<TextView>(R.id.textViewDrawerName)
        textViewName.text = "${userD.name} ${userD.surname}"

        //Setting validity status
        textViewValidity = findViewById<TextView>(R.id.textViewValidity)
        // Throws if isVerified was stored as null.
        textViewValidity.text = if(userD.isVerified!!) "VALID" else "INVALID"

        //Barcode imageview allocation
        barcodeView = findViewById(R.id.imageView4ORTCode)

        //Toolbar object allocation
        toolbar = findViewById(R.id.toolbar)
        // Set Toolbar as the ActionBar.
        setSupportActionBar(toolbar)

        //DRAWER ALLOCATION
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        // The two zero arguments are the accessibility description resources for opening and
        // closing the drawer.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0)

        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)

        cameraButton = findViewById(R.id.imageButtonCamera)
        initRecyclerView()

        // The camera button is shown only to users holding a gate token. onStart, onResume and
        // checkForUserDetailsChange apply the same rule again.
        cameraButton.visibility = if (userD.gateToken != null) View.VISIBLE else View.INVISIBLE
        // runBlocking does not return until the launched child finishes. Each branch also joins
        // its HTTP request, so onCreate waits for the network round trip. As a result, a user id
        // set by registerUserOnAPI is already in userD when ID4ORTCode.userID is assigned below.
        runBlocking {
            launch(Dispatchers.Default) {

                // A token that is empty or null means the user has not registered yet, as after
                // sign-out, so they are signed up. Otherwise their server-side details are
                // fetched.
                if (userD.token != "" && userD.token != null) {
                    checkForUserDetailsChange()
                } else {
                    registerUserOnAPI()
                }
            }

        }


        //Starting ID4ORT process
        ID4ORTCode.context = applicationContext
        ID4ORTCode.userID = userD.id
        ID4ORTCode.uuid = userD.deviceToken ?: ""
        ID4ORTCode.imageViewBarcode = barcodeView
        ID4ORTCode.barcodeUserContent = mapOf("UserId" to userD.id)
        ID4ORTCode.get4ORTCode()
    }

    override fun onStart() {
        super.onStart()

        // The user is read again here because it may have been saved again since onCreate.
        userD = getSavedObjectFromPreference(this, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)!!
        cameraButton.visibility = if (userD.gateToken != null) View.VISIBLE else View.INVISIBLE

        if(userD.token != "" && userD.token != null) {
            // The declared class is just a raw list. getSavedObjectFromPreference uses a typed
            // token for this key so that the elements come back as ScreeningModel.
            var allCurrentScreenings:List<ScreeningModel>? = getSavedObjectFromPreference(this, resources.getString(R.string.all_screenings), "AllScreenings", mutableListOf<ScreeningModel>().javaClass)
            allScreenings = allCurrentScreenings ?: ArrayList<ScreeningModel>()
            // associate keeps the last entry for a repeated upload URL, so two screenings with the
            // same URL appear as one history row.
            historyAdapter.submitList(HistoryDataSource.createDataSet(allScreenings.associate { it.uploadURL to it.uploaded }))
            historyAdapter.notifyDataSetChanged()
            Log.e("MASCR----", allScreenings.size.toString())
            // Every screening not marked uploaded, and with a URL, is sent again on each start. A
            // success marks it uploaded, so it is not sent on later starts.
            allScreenings.filter { !it.uploaded }.forEach {
                if(it.uploadURL != null) {
                    this.submitScreening(it.uploadURL)
                }
            }
        }
    }

    private fun initRecyclerView() {
        //Loading RecyclerView
        recyclerViewHistory = findViewById(R.id.recyclerViewHistory)
        //Setting LayoutManager
        recyclerViewHistory.layoutManager = LinearLayoutManager(this)
        //Initializing RecyclerView adapter
        historyAdapter = HistoryRecyclerAdapter()

        //Setting adapter to the RecyclerView
        recyclerViewHistory.adapter = historyAdapter
    }

    /**
     * Sends a GET to the screening's upload URL, authenticated with the stored user's token. On
     * success it marks the matching entry in allScreenings as uploaded and saves the whole list. A
     * failure leaves the entry unchanged, so onStart tries it again next time.
     */
    fun submitScreening(url: String) {
        val appContext = applicationContext

        val savedUser = getSavedObjectFromPreference(appContext, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)
        // A new queue is made for each screening. Both listeners stop it once their single request
        // has finished.
        var requestQueue = Volley.newRequestQueue(this)
        var submitScreeningRequest = object : StringRequest(Request.Method.GET, url, Response.Listener<String>
        { res ->
            requestQueue.stop()
            // Only the first screening with this URL is marked. Any duplicate stays not uploaded
            // and is sent again on a later start.
            var index = allScreenings.indexOfFirst { it.uploadURL.equals(url) }
            if(index >= 0) {
                Log.e("SUBSUCCESS", index.toString())
                allScreenings[index].uploaded = true
                saveObjectToSharedPreference(this, resources.getString(R.string.all_screenings), "AllScreenings", allScreenings)
            }

            runOnUiThread {
                Toast.makeText(this, "Scan Submit Successful", Toast.LENGTH_SHORT).show()
            }

        }, Response.ErrorListener { error ->
            requestQueue.stop()
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The header value is empty when no user or token is stored.
                params["X-USER-KEY"] = savedUser?.token ?: ""

                return params
            }
        }

        // Volley's policy here waits 30000 ms on the first try and retries once. With a multiplier
        // of 1.0 the retry waits 30000 + 30000 × 1.0 = 60000 ms.
        submitScreeningRequest.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
        requestQueue.add(submitScreeningRequest)

    }

    override fun onResume() {
        super.onResume()

        //Loading user object got from shared preferences
        userD = getSavedObjectFromPreference(this, resources.getString(R.string.user_details), "UserDetails", TMUser::class.java)!!

        cameraButton.visibility = if (userD.gateToken != null) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Posts a form-encoded sign-up request built from userD. A null field goes through toString()
     * and is sent as the text "null". A missing selfie is sent as an empty value. On success the
     * returned token, id, client token and gate token are copied into userD and saved. join()
     * blocks the calling coroutine until the callback has run.
     */
    fun registerUserOnAPI() {


        val dataToPost = "name=${encodeValue(userD.name.toString())}&surname=${encodeValue(userD.surname.toString())}&title=WL" +
                "&email=${encodeValue(userD.email.toString())}&password=xxx-xxx&mobile=${encodeValue(userD.mobile.toString())}&device=Android" +
                "&device_token=${encodeValue(userD.deviceToken.toString())}&selfie_url=${encodeValue(userD.selfieUrl ?: "")}"

        val httpAsync = "https://api.service-host.example/user/signup"
                .httpPost()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .body(dataToPost.toByteArray())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.e("ID4ORT", "ID4-ER0001 - " + result.getException())
                        }
                        is Result.Success -> {
                            val jsonData = result.get()

                            // A success response must contain a "user" object with token and id, or the
                            // JSON getters throw; a JSON null client_token or gate_token stays null.
                            val userJSONObject = JSONObject(jsonData).getJSONObject("user")
                            //Filling the object with user api details
                            userD.token = userJSONObject.getString("token")
                            // A later onCreate needs this id when it calls
                            // checkForUserDetailsChange, which builds its URL from userD.id.
                            userD.id = userJSONObject.getInt("id")
                            userD.clientToken = userJSONObject.opt("client_token") as? String
                            userD.gateToken = userJSONObject.opt("gate_token") as? String

                            //Saving API user details in preferences
                            saveObjectToSharedPreference(this, resources.getString(R.string.user_details), "UserDetails", userD)
                        }
                    }
                }

        httpAsync.join()
    }

    /**
     * Fetches the user record by id and syncs the gate token, email flag and verification state
     * into userD, then saves it. The response must hold a "user" array whose first element is an
     * object, or the casts throw. A failed request changes nothing.
     */
    fun checkForUserDetailsChange() {
        val userToken = userD.token ?: ""


        val httpAsync = "https://api.service-host.example/user/${userD.id}"
                .httpGet()
                .header("X-USER-KEY", userToken)
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {}
                        is Result.Success -> {
                            val jsonData = result.get()

                            val responseJsonArray = JSONObject(jsonData).get("user") as JSONArray
                            val responseJSONObject = responseJsonArray.get(0) as JSONObject
                            // A missing or JSON-null gate token clears the local one, which also
                            // takes away the camera button and the scanner and manual-symptom menu
                            // entries.
                            if(responseJSONObject.has("gate_token") && (!responseJSONObject.isNull("gate_token"))) {
                                userD.gateToken = responseJSONObject.getString("gate_token")
                                cameraButton.visibility = View.VISIBLE
                            }
                            else {
                                userD.gateToken = null
                                cameraButton.visibility = View.INVISIBLE
                            }
                            if(responseJSONObject.has("email_verified") && (!responseJSONObject.isNull("email_verified"))) {
                                userD.isEmailVerified = responseJSONObject.getBoolean("email_verified")
                            }
                            if(responseJSONObject.has("device_token") && (!responseJSONObject.isNull("device_token"))) {
                                // The user counts as verified only when the server's device token
                                // equals the one stored on this device.
                                userD.isVerified = responseJSONObject.getString("device_token") == userD.deviceToken
                            }
                            // When "is_valid" is present, isVerified is set again. optString gives
                            // a default when device_token is absent, and that default is what gets
                            // compared with the local token.
                            if(responseJSONObject.has("is_valid")) {
                                userD.isVerified = responseJSONObject.optString("device_token") == userD.deviceToken
                            }

                            //Saving API user details in preferences
                            saveObjectToSharedPreference(this, resources.getString(R.string.user_details), "UserDetails", userD)
                        }
                    }
                }

        httpAsync.join()
    }

    fun buttonCameraClick() {
        startActivity(Intent(applicationContext, QRCodeScannerActivity::class.java))
    }

    /**
     * Routes taps by view id. Only the camera button is handled, and other ids are ignored.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.imageButtonCamera -> buttonCameraClick()
        }
    }

    /**
     * Back presses are handled in steps: first an open drawer closes, then a visible navigation
     * view is hidden, and only after that does the default back behaviour run.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else {
            if (navView.visibility == View.VISIBLE)
                navView.visibility = View.GONE
            else
                super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // On confirmation the token, mobile and device token are cleared and saved, every
            // activity in the task is finished and the splash screen starts. With no token stored,
            // the next onCreate of this screen takes the sign-up path.
            R.id.nav_logout -> {

                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle("Are you sure?")
                builder.setMessage("This will disable the use of your WellWise." +
                        " If you sign out, you can sign back in using this registered mobile number.")
                builder.setPositiveButton(android.R.string.yes) { dialog, which ->

                    userD.token = null
                    userD.mobile = null
                    userD.deviceToken = null
                    saveObjectToSharedPreference(this, resources.getString(R.string.user_details), "UserDetails", userD)
                    finishAffinity()
                    startActivity(Intent(this@MainActivity, Splash_Screen::class.java))
                    Toast.makeText(applicationContext,
                            "Signed Out", Toast.LENGTH_SHORT).show()
                }
                builder.setNegativeButton(android.R.string.no) { dialog, which ->
                    Toast.makeText(applicationContext,
                            android.R.string.no, Toast.LENGTH_SHORT).show()
                }
                builder.show()
            }
            R.id.nav_history -> {
                Toast.makeText(this, "Messages clicked", Toast.LENGTH_SHORT).show()
            }
            R.id.nav_profile -> {
                startActivity(Intent(this, Profile_Activity::class.java))
            }
            R.id.nav_support -> {

                sendEmail("support@service-host.example", "[app support]", "")
            }
            R.id.nav_manual_symptoms -> {
                // Like the camera button, this entry is available only to users with a gate token.
                // nav_scanner below follows the same rule.
                if (userD.gateToken != null)
                    startActivity(Intent(this, ManualSymptomsActivity::class.java))
                else
                    Toast.makeText(this, "You do not have access to this feature.", Toast.LENGTH_LONG).show()
            }
            R.id.nav_scanner -> {
                if (userD.gateToken != null)
                    startActivity(Intent(this, QRCodeScannerActivity::class.java))
                else
                    Toast.makeText(this, "You do not have access to this feature.", Toast.LENGTH_LONG).show()
            }
            R.id.nav_organisation -> {
                startActivity(Intent(this, OrganisationActivity::class.java))
            }
        }

        // The drawer closes after any item, and true marks the item as selected, including ids not
        // handled above.
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun sendEmail(recipient: String, subject: String, message: String) {
        /*ACTION_SEND action to launch an email client installed on your Android device.*/
        val mIntent = Intent(Intent.ACTION_SEND)
        /*To send an email you need to specify mailto: as URI using setData() method
        and data type will be to text/plain using setType() method*/
        mIntent.data = Uri.parse("mailto:")
        mIntent.type = "text/plain"
        // put recipient email in intent
        /* recipient is put as array because you may wanna send email to multiple emails
           so enter comma(,) separated emails, it will be stored in array*/
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        //put the Subject in the intent
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        //put the message in the intent
        mIntent.putExtra(Intent.EXTRA_TEXT, message)


        // The chooser lists the apps that can handle ACTION_SEND.
        try {
            //start email intent
            startActivity(Intent.createChooser(mIntent, "Choose Email Client..."))
        }
        catch (e:Exception){
            //if any thing goes wrong for example no email client application or any exception
            //get and show exception message
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }

    }

    /*** SHARED PREFERENCES ***/
    fun saveObjectToSharedPreference(context: Context, preferenceFileName: String?, serializedObjectKey: String?, `object`: Any?) {
        val sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        val gson = Gson()
        // Gson writes the whole object, or list, as one JSON string. Saving again under the same
        // key replaces the earlier value.
        val serializedObject = gson.toJson(`object`)
        editor.putString(serializedObjectKey, serializedObject)
        // apply() writes to disk in the background, but the in-memory preferences are updated at
        // once, so a read straight after a save sees the new value.
        editor.apply()
    }

    /**
     * Returns null when the key is absent, so callers that unwrap with !! rely on a value having
     * been saved before.
     */
    fun <GenericClass> getSavedObjectFromPreference(context: Context, preferenceFileName: String?, preferenceKey: String?, classType: Class<GenericClass>?): GenericClass? {
        preference = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        if (preference.contains(preferenceKey)) {
            val gson = Gson()
            // A list's Class carries no element type, so Gson would otherwise build generic maps.
            // The TypeToken gives it List<ScreeningModel> instead, and classType is ignored for
            // this key.
            if(preferenceKey.equals("AllScreenings")) {
                var type = object : TypeToken<List<ScreeningModel>>(){}.type
                return gson.fromJson<GenericClass>(preference.getString(preferenceKey, ""), type)
            }else
                return gson.fromJson<GenericClass>(preference.getString(preferenceKey, ""), classType)
        }
        return null
    }

    //CONVERTING BASE 64 TO BITMAP
    fun base64ToBitmap (b64: String): Bitmap? {
        // Base64.DEFAULT accepts the standard alphabet and ignores line breaks. decodeByteArray
        // returns null when the bytes are not an image format it can read.
        val imageAsBytes = Base64.decode(b64.toByteArray(), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
    }

    /**
     * Encodes a value for a form body in UTF-8, which is how the sign-up request escapes each
     * field. For example, "Ann Lee" becomes "Ann+Lee" and "a&b" becomes "a%26b".
     */
    private fun encodeValue(value: String): String {
        var encoded: String
        try {
            encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        } catch (e: UnsupportedEncodingException) {
            // If the charset is rejected, the literal text "null" is sent in place of the value.
            encoded = "null"
            Log.e("URLEncode Error","ER00773: Error encoding url.")
        }
        return encoded
    }
}
