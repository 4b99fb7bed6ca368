package com.lannovan.healthid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest : AppTest() {

    /** The README's start command: the screen LaunchActivity opens, printed and saved as target/screen.png. */
    @Test
    fun start() {
        val intent = shadowOf(launch(LaunchActivity::class.java)).nextStartedActivity
        println("Screen shown: ${intent.component!!.shortClassName}")
        assertEquals(".Activities.Splash_Screen", intent.component!!.shortClassName)
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun registeredUserGoesToMain() {
        signedUpUser("0820000001")
        assertEquals(".MainActivity", nextScreen(launch(LaunchActivity::class.java)))
    }
}
