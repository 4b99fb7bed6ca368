/*
 * Shows a long toast saying the client key is invalid, using the callback's activity as its
 * context.
 */
package app.verification

import android.widget.Toast

class InvalidKeyToast(private val verifyCallback: ClientVerifyCallback) : Runnable {
    override fun run() {
        val toast = Toast.makeText(
            verifyCallback.activity,
            "Invalid Client Key.\n" +
                    "Please try again or contact support.",
            Toast.LENGTH_LONG
        )
        toast.show()
    }
}
