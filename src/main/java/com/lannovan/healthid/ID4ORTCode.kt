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

    private lateinit var id4cv: ID4ortCodeImageActivity

  @Throws(Throwable::class)
  fun get4ORTCode() {
      if(::id4cv.isInitialized)
        id4cv.timer.cancel()
      id4cv =
            ID4ortCodeImageActivity(
                uuid,
          userID,
          barcodeUserContent,
          imageViewBarcode,
          context
        )

      id4cv.initCodeView()
  }

  fun decrypt4ORTCode(barcodeText: String): Map<String, Any>? {
      if(!::id4cv.isInitialized)
        id4cv =
            ID4ortCodeImageActivity(
                uuid,
          userID,
          barcodeUserContent,
          imageViewBarcode,
          context
        )

      return id4cv.decrypt4ORTCode(barcodeText)
  }
}
