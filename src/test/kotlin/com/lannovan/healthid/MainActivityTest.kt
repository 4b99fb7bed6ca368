/*
 * Robolectric tests of MainActivity, run against the in-process StubServer. Each test starts from
 * signedUpUser, launches the activity and checks what it shows or starts. They cover the name,
 * selfie and VALID/INVALID line, and the 4ORT code that the view keeps redrawing. They also cover
 * how ID4ORTCode rejects altered or stale codes, details taken from the server's user record,
 * resending screenings kept in shared preferences, and each drawer item. Server state is changed
 * through StubServer's public lists between launches, so each new launch shows what MainActivity
 * takes from the server at start.
 */
package com.lannovan.healthid

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.google.gson.Gson
import com.lannovan.healthid.DataModels.ScreeningModel
import com.lannovan.id4ort.ID4ortCodeImageActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

class MainActivityTest : AppTest() {

    @Test
    fun showsNameSelfieAndValidity() {
        // The first launch expects the saved name, INVALID while the saved user is not marked
        // verified, and the selfie drawn as a bitmap.
        signedUpUser("0830000001", selfie())
        val main = launch(MainActivity::class.java)
        assertEquals("Thandi Mokoena", main.textViewName.text)
        assertEquals("INVALID", main.textViewValidity.text)
        assertTrue(main.imageViewProfile.drawable is BitmapDrawable)

        // The same mobile is signed up again with a different selfie value, and the saved user is
        // marked verified. The relaunch is then expected to show VALID with no bitmap in the
        // profile image.
        signedUpUser("0830000001", "c2hvcnQ=").apply { isVerified = true }.also { saveUser(it) }
        val again = launch(MainActivity::class.java)
        assertEquals("VALID", again.textViewValidity.text)
        assertFalse(again.imageViewProfile.drawable is BitmapDrawable)
    }

    @Test
    fun fourOrtCodeCarriesTheUserAndExpires() {
        val user = signedUpUser("0830000002")
        // The activity is built with a controller instead of launch, so the test can drive it
        // through pause, stop and destroy once its code has changed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val shown = shownFourOrtCode(main.barcodeView)
        val decoded = ID4ORTCode.decrypt4ORTCode(shown)!!
        assertEquals(user.id, (decoded["clientContent"] as JSONObject).getInt("UserId"))
        assertEquals(true, decoded["isCodeValid"])
        // No log line may contain the UserId field with this user's id, so the code's payload must
        // not be written to the log.
        assertTrue(ShadowLog.getLogs().none { it.msg.orEmpty().contains("UserId\":${user.id}") })
        // Waits until the view shows a different code from the first one read, which proves the
        // code is redrawn without any action from the test.
        idleUntil { shownCode(main.barcodeView) != shown }
        controller.pause().stop().destroy()

        val (cipher, agents) = shown.split("::")
        // Flips the character at index 2 of the second part between '1' and '2' (any other
        // character becomes '1'). For example, "xy1z" becomes "xy2z". Both this altered code and
        // the code cut down to two parts are expected to decrypt to null.
        val otherTime = agents.replaceRange(2, 3, if (agents[2] == '1') "2" else "1")
        assertNull(ID4ORTCode.decrypt4ORTCode("$cipher::$otherTime::Vk7n-1"))
        assertNull(ID4ORTCode.decrypt4ORTCode("$cipher::$agents"))
        // Six seconds of real time pass before the first code is decoded again; it must still
        // decode, but with isCodeValid false.
        Thread.sleep(6000)
        assertEquals(false, ID4ORTCode.decrypt4ORTCode(shown)!!["isCodeValid"])
        // With the activity already destroyed, the code left in the view is expected to be expired
        // as well.
        idle()
        assertEquals(false, ID4ORTCode.decrypt4ORTCode(shownCode(main.barcodeView)!!)!!["isCodeValid"])

        val view = ImageView(app)
        val located = ID4ortCodeImageActivity("device-x", 77, mapOf(), view, app).apply { initCodeView() }
        // Latitude is set as a string, and a later code is expected to carry it with six decimals
        // (-26.2 as -26.200000) just before the final part.
        located.latitude = "-26.2"
        idleUntil { shownCode(view)?.contains("-26.200000::Vk7n-1") == true }
        // Cancels this object's timer so it does not keep redrawing into later tests.
        located.timer.cancel()
    }

    @Test
    fun startFollowsTheServersDetails() {
        // The local copy claims a verified email. After that, only StubServer's record is changed,
        // and its user lookup answers with gate_token, email_verified, device_token and is_valid.
        signedUpUser("0830000003").apply { isEmailVerified = true }.also { saveUser(it) }
        val onServer = StubServer.users.single { it.mobile == "0830000003" }
        onServer.gateToken = "gate-3"
        val main = launch(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.cameraButton.visibility)
        assertEquals("gate-3", savedUser()!!.gateToken)
        assertTrue(savedUser()!!.isEmailVerified)
        assertEquals("VALID", launch(MainActivity::class.java).textViewValidity.text)

        // With no gate token, a different device token and an unverified email on the server, the
        // camera button is expected to hide and the user to show INVALID.
        onServer.gateToken = null
        onServer.deviceToken = "signed-in-elsewhere"
        onServer.emailVerified = false
        assertEquals(View.INVISIBLE, launch(MainActivity::class.java).cameraButton.visibility)
        assertFalse(savedUser()!!.isEmailVerified)
        assertEquals("INVALID", launch(MainActivity::class.java).textViewValidity.text)
    }

    @Test
    fun pendingScreeningsAreResentAndListed() {
        val user = signedUpUser("0830000004")
        val url = "https://api.screening-service.example/session/9/1700000000/${user.id}/0.0/0.0/1/38.5/true/false/false/false/false"
        // The second URL differs in scanned id (8) and readings (36.6, no cough). StubServer
        // records the segment after session as the scanned id, so any resend of it would appear as
        // 8.
        val sent = url.replace("/9/", "/8/").replace("38.5/true", "36.6/false")
        val screenings = listOf(ScreeningModel("Sam", 1700000000, "38.5", "true", "false", "false", "false", "false", url, false),
            ScreeningModel("Lee", 1700000000, "36.6", "false", "false", "false", "false", "false", sent, true))
        app.getSharedPreferences("all_screenings", 0).edit().putString("AllScreenings", Gson().toJson(screenings)).commit()

        val main = launch(MainActivity::class.java)
        idleUntil { savedScreenings().all { it.uploaded } }
        // Only the entry marked not uploaded may reach the server: the scanned ids sent with this
        // user's key are expected to be just 9.
        assertEquals(listOf(9), StubServer.screenings.filter { it.scanner.id == user.id }.map { it.scannedId })

        // Both stored screenings are listed, the one already uploaded included. The first row is
        // the 38.5 reading with cough set, shown behind a cross.
        assertEquals(2, main.historyAdapter.itemCount)
        val row = main.recyclerViewHistory.getChildAt(0)
        assertEquals("❌ 38.5, cough", row.findViewById<TextView>(R.id.textViewStatus).text)
        assertTrue(row.findViewById<TextView>(R.id.textViewDate).text.contains("Nov 2023"))
    }

    @Test
    fun drawerOpensItsItems() {
        val user = signedUpUser("0830000005")
        var main = launch(MainActivity::class.java)
        // A second instance checks that back finishes the activity, while main stays open for the
        // drawer picks.
        launch(MainActivity::class.java).apply { onBackPressed() }.also { assertTrue(it.isFinishing) }
        // Opens the drawer without animation and fires the menu item directly, so each pick takes
        // effect at once.
        fun pick(item: Int) {
            main.drawerLayout.openDrawer(GravityCompat.START, false)
            main.navView.menu.performIdentifierAction(item, 0)
        }
        pick(R.id.nav_profile)
        assertEquals(".Activities.Profile_Activity", nextScreen())
        pick(R.id.nav_organisation)
        assertEquals(".Activities.OrganisationActivity", nextScreen())
        pick(R.id.nav_history)
        assertEquals("Messages clicked", toast())
        pick(R.id.nav_support)
        // Support starts a chooser whose wrapped intent carries the support address as the first
        // EXTRA_EMAIL entry.
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("support@service-host.example",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // Without a gate token, both gated items only show the no-access toast and start nothing.
        for (gated in listOf(R.id.nav_scanner, R.id.nav_manual_symptoms)) {
            pick(gated)
            assertEquals("You do not have access to this feature.", toast())
            assertNull(nextScreen())
        }

        // Once the server's record has a gate token, a fresh MainActivity is expected to open both
        // gated items. Main is reassigned so the later picks and the finishing check use this
        // instance.
        StubServer.users.single { it.id == user.id }.gateToken = "gate-5"
        main = launch(MainActivity::class.java)
        pick(R.id.nav_scanner)
        assertEquals(".Activities.QRCodeScannerActivity", nextScreen())
        pick(R.id.nav_manual_symptoms)
        assertEquals(".Activities.ManualSymptomsActivity", nextScreen())

        pick(R.id.nav_logout)
        // Cancelling the logout dialog keeps the saved token and starts nothing. Confirming clears
        // token, mobile and device token, opens Splash_Screen and finishes the activity.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(user.token, savedUser()!!.token)
        assertNull(nextScreen())
        pick(R.id.nav_logout)
        answer(DialogInterface.BUTTON_POSITIVE)
        val out = savedUser()!!
        assertEquals(listOf(null, null, null), listOf(out.token, out.mobile, out.deviceToken))
        assertEquals(".Activities.Splash_Screen", nextScreen())
        assertTrue(main.isFinishing)
    }
}
