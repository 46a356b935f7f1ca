/*
 * Launches the app for viewing, not for assertions. It starts the portal stub, launches
 * MainActivity, and runs the main looper for four seconds of real time. It then prints which panel
 * shows and the loaded URL, draws the window (and any dialog) into a bitmap, and writes it as a
 * PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.lanviro.twa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.PortalStub

/**
 * Starts the app as Android would, in Robolectric, its host here (not a test: surefire picks it up
 * only by name, `mvn test -Dtest=Start`). The portal stub runs first; then MainActivity is launched
 * on a validated network, its main looper runs for a few seconds, and what shows is printed and
 * pictured in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // The stub serves the bundled release file, so the update check has something to answer.
        PortalStub.start(PortalStub.RELEASE)
        val activity = Host.launch().get()

        // The loop runs on real time, idling every 100 ms so that work posted from background
        // threads gets run.
        val until = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }

        // The order of the checks matters: a hidden overlay is "none" whatever the offline panel
        // shows, and the splash is the remaining case.
        val panel = when {
            activity.findViewById<View>(R.id.statusOverlay).visibility != View.VISIBLE -> "none"
            activity.findViewById<View>(R.id.offlineContent).visibility == View.VISIBLE -> "offline"
            else -> "splash"
        }
        println("panel: $panel")
        println("loaded: ${Host.shadowWebView(activity).lastLoadedUrl}")

        val window = activity.window.decorView
        // The bitmap matches the decor view's size, and the window is drawn into it first.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        window.draw(canvas)

        val dialog = ShadowDialog.getLatestDialog()
        // Only a dialog that is still showing is printed and drawn on top of the window.
        if (dialog != null && dialog.isShowing) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            println("dialog: $title\n$message")
            val dialogWindow = dialog.window!!.decorView
            // The canvas is shifted so that the dialog lands centred over the window.
            canvas.translate(
                (window.width - dialogWindow.width) / 2f,
                (window.height - dialogWindow.height) / 2f
            )
            dialogWindow.draw(canvas)
        } else {
            println("dialog: none")
        }

        // The path is relative to the working directory, and `target` must already exist.
        val file = File("target", "start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.path}")
    }
}
