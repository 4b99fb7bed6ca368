package com.lannovan.healthid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.gson.Gson
import com.lannovan.healthid.DataModels.ScreeningModel
import com.lannovan.healthid.DataModels.TMUser
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Runs the app under Robolectric against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() = StubServer.start()

    /**
     * commit() writes at once, so a screen launched next reads this user.
     */
    fun saveUser(user: TMUser) = app.getSharedPreferences("user_details", 0).edit().putString("UserDetails", Gson().toJson(user)).commit()

    fun savedUser(): TMUser? = Gson().fromJson(app.getSharedPreferences("user_details", 0).getString("UserDetails", null), TMUser::class.java)

    /** A user signed up on the stub and saved as the app saves it. */
    fun signedUpUser(mobile: String, selfie: String? = null): TMUser {
        // The device token is always "device-" followed by the mobile.
        val u = StubServer.signUp("Thandi", "Mokoena", "t@mail.example", mobile, "device-$mobile", selfie)
        return TMUser().apply {
            id = u.id; name = u.name; surname = u.surname; email = u.email; this.mobile = mobile; deviceToken = u.deviceToken
            selfieUrl = selfie; token = u.token; isVerified = false
        }.also { saveUser(it) }
    }

    fun savedScreenings(): List<ScreeningModel> = Gson().fromJson(
        app.getSharedPreferences("all_screenings", 0).getString("AllScreenings", "[]"), Array<ScreeningModel>::class.java).toList()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The intent of the screen started last, or null. */
    fun started(): Intent? = shadowOf(app).nextStartedActivity.also { shadowOf(app).clearNextStartedActivities() }

    fun nextScreen(): String? = started()?.component?.shortClassName

    /** Opens the screen started last, as Android would. */
    fun follow(): Activity {
        val intent = started()!!
        // Built with the same intent, so the new screen gets the extras it was sent.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    }

    fun type(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Presses a button of the alert dialog shown last. */
    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs the work the button's handler posted to the main looper.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A picture as the app keeps a selfie: Base64 of its PNG. */
    fun selfie(): String = Base64.encodeToString(ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)

    /** The text of the QR code an ImageView shows, read as a scanner reads it; null while none is shown. */
    fun shownCode(view: ImageView): String? {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The bitmap is the code alone, unturned: zxing's finder-pattern search misreads about 2 in 100 such images
        val hints = mapOf(DecodeHintType.PURE_BARCODE to true)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), hints).text
    }

    /** The first 4ORT code [view] shows once the renderer has drawn one (its first picture reads "4ORT-ID"). */
    fun shownFourOrtCode(view: ImageView): String {
        var code: String? = null
        // Keeps polling past the first picture until a real 4ORT code is read.
        idleUntil { code = shownCode(view); code?.endsWith("::Vk7n-1") == true }
        return code!!
    }

    /** Runs [action] while the stand-in server holds back its answers (3 s at most); fails if [action] waited for one. */
    fun withServerBusy(action: () -> Unit) {
        val holding = CountDownLatch(1)
        val release = CountDownLatch(1)
        val waited = AtomicBoolean()
        // Holds StubServer's lock until release or 3 s. A timeout means action() ran that long, as
        // when it blocked waiting for a reply.
        thread { synchronized(StubServer) { holding.countDown(); waited.set(!release.await(3, TimeUnit.SECONDS)) } }
        // Ensures the lock is held before action() starts.
        holding.await()
        action()
        release.countDown()
        // On a timeout, waited was set while action() was still running, so reading it right after
        // release is enough.
        assertFalse("the screen waited for the server", waited.get())
    }

    /** Lets the main looper run (Volley answers and UI posts land there) until [done], for up to 10 s. */
    fun idleUntil(done: () -> Boolean) {
        // 500 rounds of 20 ms make the 10 s, plus the time spent idling.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
