/*
 * Robolectric tests of sign-up from the launch screen through IDActivity's picture dialog and
 * PhoneActivity to MainActivity. They check what is saved locally and on StubServer. They also
 * cover the refusals for an empty field and a denied camera, and the gallery route.
 */
package com.lannovan.healthid.Activities

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.lannovan.healthid.AppTest
import com.lannovan.healthid.ID4ORTCode
import com.lannovan.healthid.LaunchActivity
import com.lannovan.healthid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.io.File

/**
 * Native graphics let bitmaps keep their real size and pixels through compress and decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignUpTest : AppTest() {
    private val details = arrayOf(R.id.editTextName to "Sipho", R.id.editTextSurname to "Dlamini",
        R.id.editTextEmail to "sipho@mail.example", R.id.editTextMobile to "0821110000")

    /**
     * Opens the picture dialog from the image and presses one of its buttons.
     */
    private fun chooseInDialog(id: IDActivity, button: Int) {
        click(id, R.id.captureimageID)
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    @Test
    fun newUserSignsUpOnTheApiAndIsRemembered() {
        launch(LaunchActivity::class.java)
        // With no saved user, LaunchActivity opens the splash screen.
        val splash = follow()
        click(splash, R.id.buttonGetStarted)
        val id = follow() as IDActivity
        chooseInDialog(id, R.id.btnTakePhoto)
        assertEquals(CAMERA, shadowOf(id).lastRequestedPermission.requestedPermissions[0])
        // 1100 is the camera request code; granting it opens the camera intent.
        id.onRequestPermissionsResult(1100, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val camera = shadowOf(id).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The camera returns its picture as the "data" extra, and IDActivity shows it in
        // captureimageID1.
        shadowOf(id).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        val shown = id.findViewById<ImageView>(R.id.captureimageID1)
        assertEquals(View.VISIBLE, shown.visibility)
        assertEquals(picture, (shown.drawable as BitmapDrawable).bitmap)

        click(id, R.id.nextToPhone)
        val phone = follow()
        type(phone, *details)
        click(phone, R.id.buttonRegister)
        val main = follow()
        assertEquals("MainActivity", main.javaClass.simpleName)
        // There is no gate token yet, so there is no camera button.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.imageButtonCamera).visibility)
        val saved = savedUser()!!
        assertNull(saved.gateToken)
        val onServer = StubServer.users.single { it.mobile == "0821110000" }
        // The id and token come from the API sign-up that MainActivity performs. The device token
        // and selfie are the ones PhoneActivity saved.
        assertEquals(onServer.id, saved.id)
        assertEquals(onServer.id, ID4ORTCode.userID)
        assertEquals(onServer.token, saved.token)
        assertEquals(saved.deviceToken, onServer.deviceToken)
        assertEquals("Sipho", onServer.name)
        assertEquals(saved.selfieUrl!!, onServer.selfieUrl)
        // The 8-pixel width shows that the JPEG-in-Base64 selfie was decoded back for the profile
        // picture.
        assertEquals(8, (main.findViewById<ImageView>(R.id.imageViewProfile).drawable as BitmapDrawable).bitmap.width)

        launch(LaunchActivity::class.java)
        // With a saved user, launching goes straight to MainActivity.
        assertEquals(".MainActivity", nextScreen())
    }

    @Test
    fun anEmptyFieldIsRefused() {
        val phone = launch(PhoneActivity::class.java)
        // The e-mail " " is trimmed to empty, so the form is refused.
        type(phone, *details, R.id.editTextEmail to " ")
        click(phone, R.id.buttonRegister)
        assertEquals("Please fill in your name, surname, e-mail and mobile number.", toast())
        // Nothing is saved and no screen starts.
        assertNull(savedUser())
        assertNull(nextScreen())
    }

    @Test
    fun pictureChoicesFollowPermissionsAndResults() {
        val refused = launch(IDActivity::class.java)
        chooseInDialog(refused, R.id.btnTakePhoto)
        // Denying the camera closes the dialog and starts no capture.
        refused.onRequestPermissionsResult(1100, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started()?.action)

        val id = launch(IDActivity::class.java)
        chooseInDialog(id, R.id.btnChooseFromGallery)
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(id).lastRequestedPermission.requestedPermissions[0])
        // 1111 is the gallery's storage request code.
        id.onRequestPermissionsResult(1111, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        val gallery = shadowOf(id).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        val file = File.createTempFile("picked", ".png")
        file.outputStream().use { Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.fromFile(file)
        shadowOf(id).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A gallery pick shows in captureimageID, not in captureimageID1, which the camera uses.
        assertTrue(id.findViewById<ImageView>(R.id.captureimageID).drawable is BitmapDrawable)
        click(id, R.id.nextToPhone)
        val selfie = started()!!.getParcelableExtra<Bitmap>("selfie")!!
        // The 1000×500 pick is handed on scaled to 320×160, keeping its 2:1 shape.
        assertEquals(listOf(320, 160), listOf(selfie.width, selfie.height))
    }
}
