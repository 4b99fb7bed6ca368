/*
 * Lets the user supply a picture from the camera or the gallery, then forwards it to
 * PhoneActivity. onCreate binds the views before attaching listeners, because the listeners
 * dereference them with !!. Tapping imageView opens a dialog whose two options check the matching
 * permission and either launch the picker at once or ask first. onRequestPermissionsResult then
 * resumes the pick or dismisses the dialog, depending on the request code. The result arrives in
 * onActivityResult under code 0 (camera) or 1 (gallery), and the next button sends whichever view
 * holds a bitmap.
 */
package com.lannovan.healthid.Activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lannovan.healthid.R

class IDActivity : AppCompatActivity() {
    /**
     * Kept as a field so that cameraPermission and the refusal branches can dismiss the dialog
     * opened by showImageSelectDialog; those paths assume the dialog was already shown.
     */
    var selectImageFromDialog: Dialog? = null
    var imageView: ImageView? = null
    /**
     * Camera target: it stays hidden until a capture returns, which is why the next button checks
     * it before imageView.
     */
    var imageView1: ImageView? = null
    var nextButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.id_activity)
        // init must run before clickListner, which dereferences the views that init looks up.
        init()
        clickListner()
    }

    fun init() {
        imageView  = findViewById(R.id.captureimageID)
        imageView1 = findViewById(R.id.captureimageID1)
        nextButton = findViewById(R.id.nextToPhone)

    }

    fun clickListner(){
        nextButton!!.setOnClickListener() {
            val i = Intent(this, PhoneActivity::class.java)
            // The picture shown (the camera's, else the gallery's) goes on as the selfie, at most
            // 320 px a side so that an Intent carries it.
            listOf(imageView1!!, imageView!!).firstNotNullOfOrNull { (it.drawable as? BitmapDrawable)?.bitmap }?.let {
                // The scale factor is capped at 1 so small pictures are not enlarged: 640x480
                // gives 0.5 and becomes 320x240, while 200x100 stays as it is. The maxOf(1, ...)
                // below stops a thin image such as 4000x5 from rounding a side to 0, which
                // createScaledBitmap rejects.
                val scale = minOf(1f, 320f / maxOf(it.width, it.height))
                i.putExtra("selfie", Bitmap.createScaledBitmap(it, maxOf(1, (it.width * scale).toInt()), maxOf(1, (it.height * scale).toInt()), true))
            }
            startActivity(i)
        }

        imageView!!.setOnClickListener(){
            showImageSelectDialog()
        }
    }
    fun showImageSelectDialog() {
        selectImageFromDialog = Dialog(this)
        selectImageFromDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        selectImageFromDialog!!.setContentView(R.layout.dialog_select_image_from)
        val btnChooseFromGallery = selectImageFromDialog!!.findViewById<TextView>(R.id.btnChooseFromGallery)
        val btnTakePhoto = selectImageFromDialog!!.findViewById<TextView>(R.id.btnTakePhoto)
        btnChooseFromGallery.setOnClickListener {
            var writeExternalStorageAccess = ContextCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (writeExternalStorageAccess == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(
                    this@IDActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    GALLERY_REQUEST_CODE
                )
            } else {
                galleryPermission()
            }
        }

        btnTakePhoto.setOnClickListener {
            var cameraPackageAccess = ContextCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.CAMERA
            )
            if (cameraPackageAccess == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(
                    this@IDActivity, arrayOf(Manifest.permission.CAMERA),
                    MY_CAMERA_REQUEST_CODE
                )
            } else {
                cameraPermission()
            }
        }

        // Copying the window's current attributes and overriding only the width and height makes
        // the dialog span the screen width while keeping its other settings; the change is applied
        // before show().
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(selectImageFromDialog!!.window!!.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        selectImageFromDialog!!.window!!.attributes = wmlp
        selectImageFromDialog!!.show()
    }

    fun cameraPermission() {
        selectImageFromDialog!!.dismiss()

        // With no output URI given, the camera app returns only a small thumbnail in the result's
        // "data" extra, which onActivityResult reads under request code 0.
        val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
        startActivityForResult(cameraIntent, 0)
    }

    fun galleryPermission() {  // Pick from gallery
        val galleryIntent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(galleryIntent, 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission codes 1100 and 1111 are separate from the activity-result codes 0 and 1, so
        // each callback routes only its own requests; any other code goes to super.
        when (requestCode) {
            MY_CAMERA_REQUEST_CODE -> {
                // The first entry of grantResults is read because each request asks for exactly
                // one permission; an interrupted request has none and counts as a refusal.
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    cameraPermission()
                } else {
                    // A refusal only closes the dialog, and the user can reopen it by tapping
                    // imageView again.
                    selectImageFromDialog!!.dismiss()
                }
                return
            }

            GALLERY_REQUEST_CODE -> {
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    galleryPermission()
                } else {
                    selectImageFromDialog!!.dismiss()
                }
                return
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        imageReturnedIntent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        when (requestCode) {
            // Only a successful capture is handled; a cancelled one leaves both views unchanged.
            0 -> if (resultCode == Activity.RESULT_OK) {
                val selectedImage = imageReturnedIntent!!.data
                val extras = imageReturnedIntent.extras
                val bitmap = extras!!["data"] as Bitmap?
                imageView!!.setBackgroundResource(android.R.color.transparent)
                // Swapping visibility shows the capture in imageView1 and hides the tappable
                // imageView, so after a capture the dialog can no longer be opened from it.
                imageView!!.visibility = View.GONE
                imageView1!!.visibility = View.VISIBLE
                imageView1!!.setBackgroundResource(android.R.color.transparent)
                imageView1!!.setImageBitmap(bitmap)
            }

            // Request code 1 is the gallery pick; the picked image comes back as a content URI in
            // data, and is shown from that URI.
            1 -> if (resultCode == Activity.RESULT_OK) {
                val selectedImage = imageReturnedIntent!!.data
                imageView!!.setImageURI(selectedImage)
            }
        }
    }

    companion object {
        /**
         * The two permission codes must differ from each other for onRequestPermissionsResult to
         * tell the requests apart.
         */
        private const val MY_CAMERA_REQUEST_CODE = 1100
        private const val GALLERY_REQUEST_CODE = 1111
    }
}
