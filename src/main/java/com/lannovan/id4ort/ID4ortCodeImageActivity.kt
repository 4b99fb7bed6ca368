/*
 * Builds a QR code whose content is re-encrypted every second, and turns such scanned codes back
 * into client data. initCodeView sets up a network-synced clock, the render settings and a timer.
 * Each tick assigns timestamp, whose observer copies its first ten digits into changeAgent1 and
 * calls regenerateCode; assigning longitude or latitude does the same. regenerateCode picks 24
 * characters from the three agents by the fixed pattern, hashes them into an AES key, encrypts the
 * payload and renders it asynchronously. decrypt4ORTCode reverses these steps for a scanned
 * string.
 */
package com.lannovan.id4ort

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.verification.RenderResultRunnable
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.lyft.kronos.AndroidClockFactory
import com.lyft.kronos.KronosClock
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import org.json.JSONObject

/**
 * Draws into the passed codeView and uses the passed context for the clock.
 */
class ID4ortCodeImageActivity (val uuid: String, val userID: Int, val clientContent: Map<String, Any>, val codeView: ImageView, val context: Context): AppCompatActivity() {
    lateinit var renderOption: RenderOption
    lateinit var kronosClock: KronosClock
    val timer: Timer = Timer()
    /**
     * Filled by buildPattern; each map has one key naming an agent and a character index into it.
     */
    private val pattern = mutableListOf<Map<String, Int>>()
    private var otp = "c8a223fb3ab180daccbb3cf4df223383"
    /**
     * Guards against scheduling the timer twice.
     */
    var isTimerRunning = false


    /**
     * Keeps the first ten digits of the synced milliseconds, which are whole seconds for
     * present-day times, and allows an age of at most 5 seconds. For example, now 1700000003500
     * gives 1700000003; a stamp of 1700000000 leaves 3, so the result is true. Needs kronosClock,
     * which only initCodeView sets.
     */
    fun isTimestampValid(timestamp: Long): Boolean {
        return (kronosClock.getCurrentTimeMs().toString().take(10).toLong() - timestamp) <= 5
    }


    // Each entry picks one character position from change agent "a", "b" or "c" to build the OTP
    private fun buildPattern() {

        // Both initCodeView and decrypt4ORTCode call this, and clearing first keeps the list at
        // exactly 24 entries however often it runs.
        pattern.clear()

        // Indexes go up to 9, so each agent must hold at least ten characters or the lookup
        // throws.
        pattern.add(mapOf("b" to 4))
        pattern.add(mapOf("a" to 2))
        pattern.add(mapOf("c" to 3))
        pattern.add(mapOf("b" to 5))
        pattern.add(mapOf("a" to 8))
        pattern.add(mapOf("c" to 9))
        pattern.add(mapOf("b" to 2))
        pattern.add(mapOf("a" to 9))
        pattern.add(mapOf("c" to 6))
        pattern.add(mapOf("b" to 6))
        pattern.add(mapOf("a" to 4))
        pattern.add(mapOf("a" to 5))
        pattern.add(mapOf("c" to 7))
        pattern.add(mapOf("b" to 6))
        pattern.add(mapOf("a" to 7))
        pattern.add(mapOf("c" to 3))
        pattern.add(mapOf("b" to 7))
        pattern.add(mapOf("a" to 8))
        pattern.add(mapOf("b" to 8))
        pattern.add(mapOf("a" to 3))
        pattern.add(mapOf("c" to 4))
        pattern.add(mapOf("c" to 9))
        pattern.add(mapOf("b" to 5))
        pattern.add(mapOf("a" to 9))
    }

    fun decrypt4ORTCode(barcodeText: String): Map<String, Any>? {
        // Accepts strings whose last "::" part is the marker regenerateCode writes and whose
        // second part holds at least 30 characters, the three 10-character agents.
        if (barcodeText.split("::").count() > 1 && barcodeText.split("::").last() == "Vk7n-1" && barcodeText.split("::")[1].length >= 30) {
            val code = barcodeText.split("::")[1]
            val changeAgent1 = code.substring(0, 10)
            val changeAgent2 = code.substring(10, 20)
            val changeAgent3 = code.substring(20, 30)
            this.buildPattern()
            val otpBuilder = StringBuilder()
            // Same selection as regenerateCode, so the same agents give the same key. For example,
            // agents "1700000000", "-33.931078" and "18.4214590" start the OTP with b[4]='9',
            // a[2]='0', c[3]='4'.
            pattern.forEach { item ->

                item.forEach { (k, v) ->
                    when (k) {
                        "a" -> otpBuilder.append(changeAgent1[v])
                        "b" -> otpBuilder.append(changeAgent2[v])
                        "c" -> otpBuilder.append(changeAgent3[v])
                    }
                }

            }

            val otpString = otpBuilder.toString()

            val md5 = otpString.toMD5()
            val symmetricKey = md5 + md5
            try {
                val decipstr = AESEncryption.decryptData(barcodeText.split("::")[0], symmetricKey)
                val jsonStr = decipstr.decodeBase64()
                // The decoded text is JSON::userID::uuid::signature; only the JSON part is kept.
                val jsonpayload = jsonStr.split("::")[0]
                val json = JSONObject(jsonpayload)
                // The first agent holds the sender's seconds. A non-numeric agent or an unset
                // clock throws here, and the catch then returns null.
                return mapOf(
                    "clientContent" to json,
                    "isCodeValid" to isTimestampValid(changeAgent1.toLong())
                )
            } catch (e: Exception) {
                Log.e("4ORT decrypt ERR 0012", "Error decrypting 4ORT code")
                return null
            }
        } else if (barcodeText.split("::").count() > 1 && barcodeText.split("::").last() == "jzzqjg") {
            try {
                val clientToken = barcodeText.split("::")[1]
                return mapOf(
                    "clientContent" to JSONObject(mapOf("UserId" to barcodeText.split("::")[0], "client_token" to clientToken)),
                    "isCodeValid" to true
                )
            } catch (e: Exception) {
                Log.e("4ORT decrypt ERR 0012", "Error decrypting 4ORT code")
                return null
            }
        }
        return null
    }

    fun initCodeView() {
        // Each tick and isTimestampValid read this clock, so it must exist before the timer
        // starts.
        this.kronosClock = AndroidClockFactory.createKronosClock(this.context)
        this.kronosClock.syncInBackground()

        this.renderOption = RenderOption()

        val colorScheme = renderOption.color

        val highlightColor = Color.WHITE
        val darkColor = 0xFF111111.toInt()
        val background = Color.WHITE

        colorScheme.light = highlightColor
        colorScheme.dark = darkColor
        colorScheme.background = background
        colorScheme.auto = false

        // 1024 px image, low error correction, square modules at 0.75 scale, fixed dark-on-white
        // colors.
        renderOption.size = 1024
        renderOption.borderWidth = 20
        renderOption.ecl = ErrorCorrectionLevel.L
        renderOption.patternScale = 0.75f
        renderOption.roundedPatterns = false
        renderOption.color = colorScheme

        // Shows a placeholder until the first tick renders an encrypted code; renderOption must be
        // configured before this call.
        this.renderCode("4ORT-ID", this.codeView)

        // regenerateCode needs the pattern; an empty list would yield an empty OTP.
        this.buildPattern()

        // The flag is set only inside the task, so it stops rescheduling only once a tick has run.
        if (!this.isTimerRunning) {
            // Runs at once and then every second on the timer thread, so encryption happens off
            // the UI thread.
            this.timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Once the view's Activity is destroyed, the timer is cancelled and this tick
                    // ends.
                    if ((codeView.context as? Activity)?.isDestroyed == true) return timer.cancel()
                    try {
                        this@ID4ortCodeImageActivity.isTimerRunning = true
                        this@ID4ortCodeImageActivity.timestamp = this@ID4ortCodeImageActivity.kronosClock.getCurrentTimeMs().toString()
                    } catch (exception: Exception) {
                        Log.e("ID4ORT", "failed to renew the 4ORT code. Trying again...: $exception")
                    }
                }
            }, 0, 1000)
        }
    }

    /**
     * Fires after each assignment, not for the initial value; it keeps the seconds part of the
     * milliseconds string and rebuilds the code.
     */
    private val timestampDelegate: ReadWriteProperty<Any?, String> =
            Delegates.observable("1565093836105") { _, _, newValue ->
                changeAgent1 = newValue.take(10)
                regenerateCode()
            }
    internal var timestamp: String by timestampDelegate

    fun renderCode(content: String, qrImg: ImageView) {
        // renderOption is shared, so each call replaces the previous content.
        this.renderOption.content = content

        AwesomeQrRenderer.renderAsync(this.renderOption, { result ->
            if (result.bitmap != null) {
                // Only bitmaps that rendered are posted to the UI thread; errors are only printed.
                runOnUiThread(RenderResultRunnable(this, result))
            }
        }, { exception -> exception.printStackTrace() })
    }

    /**
     * Cut or zero-padded to exactly ten characters, keeping the agent string 30 long; for example
     * "-33.9" becomes "-33.900000".
     */
    private val longitudeDelegate: ReadWriteProperty<Any?, String> =
            Delegates.observable("-33.931078") { _, _, newValue ->
                changeAgent2 = newValue.take(10).padEnd(10, '0')
                regenerateCode()
            }
    internal var longitude: String by longitudeDelegate

    private val latitudeDelegate: ReadWriteProperty<Any?, String> =
            Delegates.observable("18.4214590") { _, _, newValue ->
                changeAgent3 = newValue.take(10).padEnd(10, '0')
                regenerateCode()
            }
    internal var latitude: String by latitudeDelegate

    /**
     * These defaults hold until the observers overwrite them.
     */
    private var changeAgent1: String = "1565093836105"
    private var changeAgent2: String = "-33.931078"
    private var changeAgent3: String = "18.4214590"

    /**
     * The agents go out in clear next to the ciphertext, so decrypt4ORTCode can rebuild the same
     * key from the scanned text.
     */
    private fun regenerateCode() {
        // The builder is a shared field; without clearing it, the new OTP would be appended to the
        // last one.
        this.otpBuilder.clear()
        pattern.forEach { item ->

            item.forEach { (k, v) ->
                when (k) {
                    "a" -> this.otpBuilder.append(changeAgent1[v])
                    "b" -> this.otpBuilder.append(changeAgent2[v])
                    "c" -> this.otpBuilder.append(changeAgent3[v])
                }
            }

        }
        otp = this.otpBuilder.toString()

        val md5 = otp.toMD5()
        val symmetricKey = md5 + md5
        val json = JSONObject(this.clientContent)
        val jsonStr = json.toString()
        val totalAgent = changeAgent1 + changeAgent2 + changeAgent3
        val signature = totalAgent.toMD5()
        // Fields are joined with "::", and decrypt4ORTCode keeps only the text before the first
        // one.
        val finalContent = jsonStr + "::" + this.userID.toString() + "::" + this.uuid + "::" + signature

        val finalBase64String = finalContent.encodeBase64()
        val encryptedText = AESEncryption.encryptData(finalBase64String, symmetricKey)
        val key4ort = encryptedText + "::" + totalAgent + "::" + "Vk7n-1"
        this.renderCode(key4ort, this.codeView)
    }

    private var otpBuilder: StringBuilder = StringBuilder()
}
