/*
 * Robolectric tests of the 4ORT scan path. They cover a screener's camera button, the zxing result
 * handed to QRCodeScannerActivity, SymptomsActivity and its submit, and the offline buffer that
 * MainActivity resends. They also cover refusal of bad or expired codes and the history rows.
 * Codes are read back from the pixels of MainActivity's barcodeView.
 */
package com.lannovan.healthid.Activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.lannovan.healthid.AppTest
import com.lannovan.healthid.DataModels.HistoryDataSource
import com.lannovan.healthid.DataModels.HistoryRecyclerAdapter
import com.lannovan.healthid.DataModels.TMUser
import com.lannovan.healthid.MainActivity
import com.lannovan.healthid.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * Native graphics make bitmaps hold real pixels, which shownCode needs to decode the QR image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : AppTest() {

    /** A person signed up on their phone, and the 4ORT code their MainActivity shows. */
    private fun personShowingCode(mobile: String, name: String): Pair<TMUser, String> {
        val person = signedUpUser(mobile)
        // The name is changed on the stub only, so the name SymptomsActivity shows must come from
        // the fetched record.
        StubServer.users.single { it.id == person.id }.name = name
        // signedUpUser also saves this person locally, replacing whoever was saved before.
        return person to shownFourOrtCode(launch(MainActivity::class.java).barcodeView)
    }

    /** The screener, a user with a gate token, on the main screen. */
    private fun screener(mobile: String): MainActivity {
        val screener = signedUpUser(mobile)
        // A gate token on the stub makes MainActivity show the camera button; without one,
        // SignUpTest expects the button to be invisible.
        StubServer.users.single { it.id == screener.id }.gateToken = "gate-$mobile"
        return launch(MainActivity::class.java)
    }

    /** Hands [text] back as the camera screen would; the screen the scanner opens, or null. */
    private fun scan(scanner: Activity, text: String?): Activity? {
        val capture = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
        // Cleared so that only a screen the scanner starts after the result is seen.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        // The scanner finishes whether or not the code was accepted.
        assertTrue(scanner.isFinishing)
        return if (shadowOf(app).peekNextStartedActivity() == null) null else follow()
    }

    @Test
    fun scanningAShownCodeRecordsAScreening() {
        val main = screener("0850000002")
        val screener = savedUser()!!
        val (person, code) = personShowingCode("0850000001", "Ayanda")
        // personShowingCode saved the scanned person locally, so the screener is put back before
        // scanning.
        saveUser(screener)
        assertEquals(View.VISIBLE, main.cameraButton.visibility)
        click(main, R.id.imageButtonCamera)
        val symptoms = scan(follow(), code) as SymptomsActivity
        assertEquals("Ayanda Mokoena", symptoms.nameTextView.text)
        click(symptoms, R.id.switchTemperature)
        type(symptoms, R.id.editTextTemperature to "37.9")
        click(symptoms, R.id.switchFatigue)
        // Counts Volley dispatcher threads. After the submit the count must fall back to where it
        // was, so the request queue the submit started has been stopped.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        click(symptoms, R.id.buttonSubmit)
        idleUntil { toast() == "Scan Submit Successful" }
        idleUntil { dispatchers() <= before }
        val recorded = StubServer.screenings.last()
        assertEquals(listOf(person.id, screener.id), listOf(recorded.scannedId, recorded.scanner.id))
        assertEquals(37.9, recorded.temperature, 0.0)
        assertEquals(listOf(false, true, false, false, false), recorded.symptoms)
        // The screening is also kept locally and marked as uploaded.
        assertTrue(savedScreenings().single().uploaded)
    }

    @Test
    fun offlineScanIsBufferedAndResentByMain() {
        val (person, _) = personShowingCode("0850000003", "Bongani")
        screener("0850000004")
        StubServer.stop()
        // With the stub stopped the history fetch fails, so only the id reaches SymptomsActivity.
        val symptoms = scan(launch(QRCodeScannerActivity::class.java), "${person.id}::client-3::jzzqjg") as SymptomsActivity
        assertEquals("OFFLINE - ${person.id}", symptoms.nameTextView.text)
        click(symptoms, R.id.buttonSubmit)
        idleUntil { toast() == "OFFLINE - Screening saved in buffer." }
        // The screening is kept in the buffer, not uploaded.
        assertEquals(false, savedScreenings().single().uploaded)

        StubServer.start()
        launch(MainActivity::class.java)
        // Starting MainActivity with the stub back sends the buffered screening and marks it
        // uploaded.
        idleUntil { savedScreenings().single().uploaded }
        assertEquals(person.id, StubServer.screenings.last().scannedId)
    }

    @Test
    fun invalidAndExpiredCodesAreRefused() {
        val (_, code) = personShowingCode("0850000005", "Zola")
        // null stands for a cancelled scan. The two "abc" texts are codes whose id part is not a
        // number. "expired" means the real code, scanned late.
        for (text in listOf(null, "not a 4ORT code", "abc::client-5::jzzqjg", "abc::short::Vk7n-1", "expired")) {
            // The test sleeps 6 s before the last case; by then the code shown earlier no longer
            // counts as valid.
            if (text == "expired") Thread.sleep(6000)
            ShadowToast.reset()
            assertNull(scan(launch(QRCodeScannerActivity::class.java), if (text == "expired") code else text))
            assertEquals("Invalid or expired 4ORT code. Please try again.", toast())
        }
    }

    @Test
    fun historyRowsShowStatusDateAndTimeSincePrevious() {
        // Builds one session as the scan-history feed carries it; en is the time in seconds.
        fun session(id: Int, en: Int, temperature: Double, coughs: Boolean, eyesRed: Boolean) = JSONObject(mapOf("id" to id, "en" to en,
            "timestamp" to "", "temperature" to temperature, "dry_cough" to coughs, "fatigue" to false, "short_breath" to false,
            "sore_throat" to false, "eyes_red" to eyesRed, "scanner_name" to "", "scanner_surname" to "", "scanner_id" to 1, "scanner_id_number" to ""))
        // Sessions are listed newest first.
        val feed = JSONObject().put("user", JSONObject(mapOf("id" to 4, "name" to "Zola", "surname" to "Dube", "selfie_url" to "")))
            .put("sessions", JSONArray(listOf(session(2, 1700090061, 38.0, false, true), session(1, 1700000000, 38.5, true, false))))
        val symptoms = launch(SymptomsActivity::class.java, Intent(app, SymptomsActivity::class.java).putExtra("scanHistory", feed.toString()))
        assertEquals("Zola Dube", symptoms.nameTextView.text)
        val rows = (0..1).map { position ->
            symptoms.scansAdapter.onCreateViewHolder(FrameLayout(app), 0).also { symptoms.scansAdapter.onBindViewHolder(it, position) }.itemView
        }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        // Row 0 (38.0, red eyes) shows only the cross; row 1 lists its 38.5 and the cough.
        assertEquals(listOf("❌", "❌ 38.5, cough"), rows.map { text(it, R.id.textViewStatus) })
        // Row 0 measures from the next session: 1700090061 − 1700000000 = 90061 s, which is 1 day,
        // 1 h and 1 min with 1 s left over.
        assertEquals("1 days 1 hrs 1 mins since previous scan", text(rows[0], R.id.textViewTimeSince))
        // The oldest row has no previous session and counts from 0. 1700000000 s is 19675 days
        // (1699920000 s) plus 80000 s, which is 22 h and 13 min.
        assertEquals("19675 days 22 hrs 13 mins since previous scan", text(rows[1], R.id.textViewTimeSince))
        assertTrue(text(rows[1], R.id.textViewDate).contains("Nov 2023"))

        val history = HistoryRecyclerAdapter()
        // A stored history entry whose map value is true shows a tick.
        history.submitList(HistoryDataSource.createDataSet(mapOf("https://h/session/3/1700000000/1/0.0/0.0/1/38.0/false/false/false/false/false" to true)))
        val row = history.onCreateViewHolder(FrameLayout(app), 0).also { history.onBindViewHolder(it, 0) }.itemView
        assertEquals("✅", text(row, R.id.textViewStatus))
    }
}
