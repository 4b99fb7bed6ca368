// Stand-in for the AwesomeQRCode library (com.github.sumimakito.awesomeqr), which no registry here serves.
// It encodes the option's content as a plain QR code with zxing core, honouring size, borderWidth,
// ecl and the dark/light/background colours; patternScale and roundedPatterns are accepted but not drawn.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.encoder.Encoder

class RenderResult(val bitmap: Bitmap?)

object AwesomeQrRenderer {
    fun renderAsync(renderOption: RenderOption, resultCallback: (RenderResult) -> Unit, errorCallback: (Exception) -> Unit) {
        val content = renderOption.content
        val size = renderOption.size
        val border = renderOption.borderWidth
        val ecl = renderOption.ecl
        val color = renderOption.color
        val dark = color.dark
        val light = color.light
        val background = color.background
        Thread {
            try {
                val modules = Encoder.encode(content, ecl, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
                val inner = size - 2 * border
                val pixels = IntArray(size * size) { background }
                for (y in 0 until inner) for (x in 0 until inner) {
                    val isDark = modules.get(x * modules.width / inner, y * modules.height / inner).toInt() == 1
                    pixels[(y + border) * size + x + border] = if (isDark) dark else light
                }
                resultCallback(RenderResult(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)))
            } catch (e: Exception) {
                errorCallback(e)
            }
        }.start()
    }
}
