/*
 * Keeps one shared code-image helper built from the fields on this object. These fields are
 * lateinit, so callers must assign them before calling either method.
 */
package com.lannovan.healthid

import android.content.Context
import android.widget.ImageView
import com.lannovan.id4ort.ID4ortCodeImageActivity

object ID4ORTCode {
  var userID: Int = 1
    lateinit var uuid: String
    lateinit var barcodeUserContent: Map<String, Any>
    lateinit var context: Context
    lateinit var imageViewBarcode: ImageView

    private lateinit var codeImage: ID4ortCodeImageActivity

  @Throws(Throwable::class)
  fun get4ORTCode() {
      // Stops the old helper's timer before a new helper replaces it.
      if(::codeImage.isInitialized)
        codeImage.timer.cancel()
      codeImage =
            ID4ortCodeImageActivity(
                uuid,
          userID,
          barcodeUserContent,
          imageViewBarcode,
          context
        )

      codeImage.initCodeView()
  }

  fun decrypt4ORTCode(barcodeText: String): Map<String, Any>? {
      // Decoding reuses an existing helper and builds one only when none exists yet.
      if(!::codeImage.isInitialized)
        codeImage =
            ID4ortCodeImageActivity(
                uuid,
          userID,
          barcodeUserContent,
          imageViewBarcode,
          context
        )

      return codeImage.decrypt4ORTCode(barcodeText)
  }
}
