/*
 * Runs after a token request returns. It reads the token from the JSON reply, creates a random
 * one-time code, saves that code in preferences and sends it by SMS to the given phone number. The
 * phone number is saved and the OTP screen opened only when the SMS request returns a body. If
 * either request fails, the error is logged and the flow stops.
 */
package app.verification

import android.content.Intent
import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.lannovan.id4ort.ID4OTPActivity
import com.lannovan.id4ort.ID4RegistrationActivity
import java.security.SecureRandom
import org.json.JSONObject

class SendOtpCallback(val activity: ID4RegistrationActivity, val phoneNumber: String) :
    (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        val (data, error) = result
        // A null body means the token request failed, so no code is created or stored.
        if(data==null) {
            Log.e("ID4ORT", "ID4-ERR0002 $error")
            return
        }
        val responseJsonObj = JSONObject(data)
        // This token becomes the Basic authorization header of the SMS request below.
        val token = responseJsonObj.getString("token");
        // four-digit code in 1000..9999
        val otp = SecureRandom().nextInt(9000) + 1000

        activity.getEditor()?.putInt("OTP", otp)
        activity.getEditor()?.apply()

        // The request body is a messages array that holds one message, with the code as its
        // content and the phone number as its destination.
        val bodyMap = mapOf("messages" to listOf<Map<String, Any>>(
            mapOf(  "content" to "Your Health-ID verification code is $otp." ,
                "destination" to phoneNumber)
        ));

        "https://rest.smsportal.com/v1/bulkmessages".httpPost()
            .header("authorization", "Basic $token").header("Content-Type", "application/json")
            .body(JSONObject(bodyMap).toString())
            .responseString({ request, response, result ->
                val (data, error) = result
                if(data==null) {
                    Log.e("ID4ORT", "ID4-ERR003 $error")
                    return@responseString
                }

                activity.getEditor()?.putString("PhoneNumber", phoneNumber)
                activity.getEditor()?.apply()

                val intent = Intent(activity, ID4OTPActivity::class.java)
                intent.putExtra("clientContent", activity.getClientContent())
                activity.startActivity(intent)
            }).join()
    }
}
