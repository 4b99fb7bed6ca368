/*
 * Robolectric tests of the profile, organisation and manual-entry screens against StubServer. Each
 * test starts from a user signed up on the stub and saved locally. The tests check both what the
 * screen shows and what ends up in the saved user or on the stub.
 */
package com.lannovan.healthid.Activities

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import com.lannovan.healthid.AppTest
import com.lannovan.healthid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

class AccountScreensTest : AppTest() {

    @Test
    fun profileShowsEditsAndSignsOut() {
        val user = signedUpUser("0840000001", selfie())
        val profile = launch(Profile_Activity::class.java)
        // textViewEmailVerified reads "not verified" because signedUpUser leaves isEmailVerified
        // at its default of false.
        val shown = listOf(R.id.textViewName, R.id.textViewSurname, R.id.textViewPhoneNumber, R.id.textViewEmail, R.id.textViewEmailVerified)
        assertEquals(listOf("Thandi", "Mokoena", "0840000001", "t@mail.example", "not verified"),
            shown.map { profile.findViewById<TextView>(it).text.toString() })
        assertTrue(profile.selfieImageView.drawable is BitmapDrawable)

        // The same Edit button toggles. The first click opens the edit fields filled with the
        // current values; the second saves them to the text views and the stored user.
        click(profile, R.id.buttonEdit)
        assertEquals(View.VISIBLE, profile.nameEditText.visibility)
        assertEquals("Mokoena", profile.surnameEditText.text.toString())
        type(profile, R.id.editTextName to "Thandeka", R.id.editTextSurname to "Nkosi")
        click(profile, R.id.buttonEdit)
        assertEquals(View.GONE, profile.nameEditText.visibility)
        assertEquals("Thandeka Nkosi", "${profile.nameTextView.text} ${profile.surnameTextView.text}")
        assertEquals("Thandeka Nkosi", savedUser()!!.let { "${it.name} ${it.surname}" })

        click(profile, R.id.buttonSignOut)
        // Answering no keeps the session. Answering yes clears token, mobile and deviceToken but
        // keeps the record, and opens Splash_Screen.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(user.token, savedUser()!!.token)
        click(profile, R.id.buttonSignOut)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(null, null, null), savedUser()!!.let { listOf(it.token, it.mobile, it.deviceToken) })
        assertEquals(".Activities.Splash_Screen", nextScreen())
    }

    @Test
    fun organisationIsJoinedWithItsGateCode() {
        signedUpUser("0840000002")
        StubServer.addOrganisation("Clinic", "GATE-7", "client-7")
        val organisation = launch(OrganisationActivity::class.java)
        click(organisation, R.id.submitGateCodeButton)
        // An empty gate code is refused before any request is sent.
        assertEquals("Please enter a valid gate code", toast())

        for (code in listOf("NOPE", "GATE-7")) {
            // An unknown code and a failed request (the stub is stopped) give the same toast.
            // Either way the button comes back enabled and no gate token is stored.
            if (code == "GATE-7") StubServer.stop()
            type(organisation, R.id.gateCodeEditText to code)
            click(organisation, R.id.submitGateCodeButton)
            idleUntil { organisation.submitGateCodeButton.isEnabled }
            assertEquals("ERR0779: Code not found. Please try again.", toast())
            assertTrue(organisation.submitGateCodeButton.isEnabled)
            assertNull(savedUser()!!.gateToken)
        }

        StubServer.start()
        // The edit text still holds "GATE-7" from the loop, so this click resubmits it;
        // withServerBusy fails the test if the click waits for the reply.
        withServerBusy { click(organisation, R.id.submitGateCodeButton) }
        idleUntil { toast() == "Add successful" }
        val onServer = StubServer.users.single { it.mobile == "0840000002" }
        // The client token comes from the organisation's entry, and the gate token from what the
        // stub stored for this user.
        assertEquals(listOf("client-7", onServer.gateToken), savedUser()!!.let { listOf(it.clientToken, it.gateToken) })
        assertTrue(organisation.isFinishing)
    }

    @Test
    fun manualSymptomsAreSentWithTheTypedDetails() {
        val user = signedUpUser("0840000003")
        val manual = launch(ManualSymptomsActivity::class.java)
        type(manual, R.id.editTextManualName to "Sam", R.id.editTextManualSurname to "Lee")
        click(manual, R.id.buttonSubmitManual)
        // The mobile number is still empty at this point.
        assertEquals("Please enter a Name, Surname and Phone number and try again.", toast())
        assertFalse(manual.isFinishing)

        click(manual, R.id.radioButtonEmployeeManual)
        assertEquals(View.VISIBLE, manual.editTextEmployeeId.visibility)
        click(manual, R.id.radioButtonVisitorManual)
        // Choosing visitor hides the employee id with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, manual.editTextEmployeeId.visibility)
        click(manual, R.id.switchManualTemperature)
        assertEquals(View.VISIBLE, manual.editTextTemperature.visibility)
        click(manual, R.id.switchManualDryCough)
        type(manual, R.id.editTextManualMobile to "0845550000", R.id.editTextManualTemperature to "38.2", R.id.editTextManualEmployeeId to "HR/0042")
        withServerBusy { click(manual, R.id.buttonSubmitManual) }
        idleUntil { toast() == "Manual Entry Submit Successful" }
        assertTrue(manual.isFinishing)
        val sent = StubServer.screenings.last()
        // Manual entries are sent with scannedId 9999999 and the saved user as scanner.
        assertEquals(listOf(9999999, user.id), listOf(sent.scannedId, sent.scanner.id))
        assertEquals(38.2, sent.temperature, 0.0)
        // Only dry cough is on, and it is the first flag, just as fatigue in ScanTest is the
        // second.
        assertEquals(listOf(true, false, false, false, false), sent.symptoms)
        // The employee id still goes out, although visitor was picked last and its field is
        // hidden.
        assertEquals(listOf("Sam", "Lee", "0845550000", "HR/0042"), sent.details)

        StubServer.stop()
        val offline = launch(ManualSymptomsActivity::class.java)
        type(offline, R.id.editTextManualName to "Sam", R.id.editTextManualSurname to "Lee", R.id.editTextManualMobile to "0845550000")
        click(offline, R.id.buttonSubmitManual)
        // With the stub stopped the entry fails, and the screen stays open for another try.
        idleUntil { toast() == "ID4-ERR0057: Error submitting manual entry. Please try again" }
        assertFalse(offline.isFinishing)
    }
}
