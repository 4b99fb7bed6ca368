/*
 * Robolectric tests of the ID4 phone and client check, run against StubServer. A number entered on
 * ID4RegistrationActivity gets an SMS code, and ID4OTPActivity compares the typed code with it.
 * The client_token from the clientContent extra is then checked with the server before the next
 * screen shows a code for that client. The outcome is left in the id4ort_details shared
 * preferences, which the tests read and, for the refusal case, seed directly.
 */
package com.lannovan.id4ort

import android.content.Intent
import android.widget.ImageView
import com.lannovan.healthid.AppTest
import com.lannovan.healthid.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class ID4VerificationTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("id4ort_details", 0)

    /**
     * Builds the clientContent extra as JSON text with UserId 0 and the given client_token. The
     * tests pass either a token added to StubServer or one it does not know.
     */
    private fun clientContent(clientToken: String) = JSONObject(mapOf("UserId" to 0, "client_token" to clientToken)).toString()

    @Test
    fun phoneIsVerifiedBySmsAndTheClientsCodeShown() {
        StubServer.addOrganisation("Pool", "GATE-8", "client-8")
        StubServer.addOrganisation("Gym", "GATE-9", "client-9")
        val registration = launch(ID4RegistrationActivity::class.java,
            Intent(app, ID4RegistrationActivity::class.java).putExtra("clientContent", clientContent("client-9")))
        click(registration, R.id.buttonSendCode)
        assertEquals("Please enter your phone number.", toast())
        type(registration, R.id.editTextPhoneNumber to "0860000001")
        // The send runs inside withServerBusy, so the test waits for a started activity instead of
        // expecting one at once.
        withServerBusy { click(registration, R.id.buttonSendCode) }
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val sms = StubServer.inbox["0860000001"]!!.single()
        // The first run of four digits in the only SMS sent to that number is taken as the code.
        val code = Regex("\\d{4}").find(sms)!!.value

        val otp = follow() as ID4OTPActivity
        // The wrong guess always differs from the real code: 1001 when the code is 1000, otherwise
        // 1000.
        type(otp, R.id.editTextCode to if (code == "1000") "1001" else "1000")
        click(otp, R.id.buttonVerify)
        assertEquals("Incorrect code. Please try again.", toast())
        assertNull(nextScreen())
        type(otp, R.id.editTextCode to code)
        withServerBusy { click(otp, R.id.buttonVerify) }
        idleUntil { prefs.getString("ClientVerified", null) != null }
        val user = StubServer.users.single { it.mobile == "0860000001" }
        assertEquals(listOf("yes", "yes", user.token, user.id.toString()),
            listOf("UserVerified", "ClientVerified", "UserToken", "UserId").map { prefs.getString(it, null) })

        val codeView = follow().findViewById<ImageView>(R.id.imageViewCode)
        // A separate code-image object is made only to decrypt the shown code, and its timer is
        // cancelled at once.
        val reader = ID4ortCodeImageActivity("", 0, mapOf(), ImageView(app), app).apply { initCodeView(); timer.cancel() }
        val shown = reader.decrypt4ORTCode(shownFourOrtCode(codeView))!!
        assertEquals("client-9", (shown["clientContent"] as JSONObject).getString("client_token"))
    }

    @Test
    fun unknownClientIsRefused() {
        // Seeding the stored OTP and phone lets the OTP screen be tested alone. The code matches,
        // but the client token is unknown to the server, so ClientVerified is expected to be "no".
        prefs.edit().putInt("OTP", 4321).putString("PhoneNumber", "0860000002").commit()
        val otp = launch(ID4OTPActivity::class.java, Intent(app, ID4OTPActivity::class.java).putExtra("clientContent", clientContent("nobody")))
        type(otp, R.id.editTextCode to "4321")
        click(otp, R.id.buttonVerify)
        idleUntil { toast() != null }
        assertEquals("Invalid Client Key.\nPlease try again or contact support.", toast())
        assertEquals("no", prefs.getString("ClientVerified", null))
        assertNull(nextScreen())
    }
}
