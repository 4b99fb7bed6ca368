/*
 * Robolectric tests of where LaunchActivity leads. One follows the screen it starts, expects
 * Splash_Screen and saves that window as a PNG. The other expects an already signed-up user to be
 * sent on to MainActivity.
 */
package com.lannovan.healthid

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing the decor view into the Canvas produce real pixels, so the
 * saved PNG holds the rendered screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest : AppTest() {

    /** The README's start command: the screen LaunchActivity opens, printed and saved as target/screen.png. */
    @Test
    fun start() {
        launch(LaunchActivity::class.java)
        val screen = follow()
        println("Screen shown: ${screen.javaClass.simpleName}")
        assertEquals("Splash_Screen", screen.javaClass.simpleName)
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun registeredUserGoesToMain() {
        signedUpUser("0820000001")
        launch(LaunchActivity::class.java)
        assertEquals(".MainActivity", nextScreen())
    }
}
