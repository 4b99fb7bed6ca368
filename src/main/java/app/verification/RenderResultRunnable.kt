/*
 * When run, shows a RenderResult's bitmap in the codeImage's codeView; run it on the UI thread, as
 * Android views require.
 */
package app.verification

import com.github.sumimakito.awesomeqr.RenderResult
import com.lannovan.id4ort.ID4ortCodeImageActivity

class RenderResultRunnable(private val codeImage: ID4ortCodeImageActivity, private val result: RenderResult) : Runnable {
    override fun run() {
        codeImage.codeView.setImageBitmap(result.bitmap)
    }
}
