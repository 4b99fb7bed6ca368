/*
 * Handles the server's reply to a client-key check made from the OTP screen. A failed request is
 * only logged. A successful reply is parsed as JSON and branches on its client_valid flag. A valid
 * key stores the user's token and id and both verified flags through the activity's editor, then
 * opens the code screen. An invalid key records the refusal and shows a toast on the UI thread.
 */
package app.verification

import android.content.Intent
import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.lannovan.id4ort.ID4CodeActivity
import com.lannovan.id4ort.ID4OTPActivity
import org.json.JSONObject

class ClientVerifyCallback(val activity: ID4OTPActivity) :
    (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<String, FuelError>
    ) {
        if(result is Result.Failure) {
            Log.e("ID4ORT", "ID4-ER0001 - ${result.getException()}")

        } else {
            val (data, error) = result
            // A successful result is expected to carry a JSON body that contains client_valid,
            // otherwise getBoolean throws.
            val responseJsonObject = JSONObject(data!!)
            val appContext = activity.applicationContext

            if(responseJsonObject.getBoolean("client_valid")) {
                val user = responseJsonObject.getJSONObject("user")

                activity.getEditor()?.putString("UserVerified", "yes")
                activity.getEditor()?.putString("UserToken", user.getString("token"))
                activity.getEditor()?.putString("UserId", user.getString("id"))
                activity.getEditor()?.putString("ClientVerified", "yes")

                val intent = Intent(appContext, ID4CodeActivity::class.java)
                intent.putExtra("clientContent", activity.clientContent)
                // This flag is needed because the screen is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                appContext.startActivity(intent)
            } else {
                activity.getEditor()?.putString("ClientVerified", "no")
                activity.runOnUiThread(InvalidKeyToast(this))
            }
            activity.getEditor()?.apply()
        }
    }
}
