// Stand-in for the AwesomeQRCode library's render options (see AwesomeQrRenderer.kt in this folder).
package com.github.sumimakito.awesomeqr.option

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class RenderOption {
    var content: String = ""
    var size: Int = 800
    var borderWidth: Int = 20
    var ecl: ErrorCorrectionLevel = ErrorCorrectionLevel.M
    var patternScale: Float = 1f
    var roundedPatterns: Boolean = false
    var color: Color = Color()
}

class Color {
    var light: Int = 0xFFFFFFFF.toInt()
    var dark: Int = 0xFF000000.toInt()
    var background: Int = 0xFFFFFFFF.toInt()
    /**
     * Ignored by this stub; in the library, true picks the colours from the background image.
     */
    var auto: Boolean = false
}
