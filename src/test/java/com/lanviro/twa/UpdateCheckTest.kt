/*
 * Checks the activity's registration call and update dialog against the portal stub, which serves
 * a per-test copy of the release JSON. `editRelease` rewrites that copy between launches, and each
 * launch reads the current state, so one test can step through several fallbacks. `launchAndCheck`
 * waits for the activity's API executor and the main looper, so the registration has been recorded
 * and any dialog is already showing. `installedBy` sets the install source, which decides the URL
 * the dialog opens.
 */
package com.lanviro.twa

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PortalStub

/** Registration and the update dialog, against the portal stub over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private lateinit var release: Path
    private lateinit var stub: PortalStub

    @Before
    fun startStub() {
        // Each test gets its own copy, so edits never change the shared release file.
        release = Files.createTempFile("release", ".json")
        Files.copy(PortalStub.RELEASE, release, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        stub = PortalStub.start(release)
    }

    private fun editRelease(change: JSONObject.() -> Unit) {
        // The file is read, changed as a JSONObject, and written back whole.
        val json = JSONObject(String(Files.readAllBytes(release)))
        json.change()
        Files.write(release, json.toString().toByteArray())
    }

    private fun installedBy(installer: String?) {
        val app = RuntimeEnvironment.getApplication()
        // The same package is recorded as both the initiating and the installing package.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
    }

    private fun launchAndCheck(): MainActivity {
        val activity = Host.launch().get()
        // Registration and the update check run on `appApiExecutor`, and the dialog is posted to
        // the main thread, so both must drain first.
        Host.finishWork(activity, "appApiExecutor")
        return activity
    }

    /**
     * This is the most recent dialog of the test, or null when none was ever shown.
     */
    private fun updateDialog(): AlertDialog? =
        ShadowDialog.getLatestDialog() as AlertDialog?

    /** The URL that the dialog's button opens. */
    private fun urlOpenedBy(activity: MainActivity): String {
        // The positive button opens the update URL through an ACTION_VIEW intent.
        updateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun registersTheInstallationAndOffersTheNewRelease() {
        val activity = launchAndCheck()

        val registration = stub.registrations().last()
        // With no installer recorded, the source is reported as "unknown".
        assertEquals("unknown", registration.getString("source"))
        // The version code and name are the installed app's own, 32 and 3.2.
        assertEquals(32, registration.getInt("version_code"))
        assertEquals("3.2", registration.getString("version_name"))
        assertEquals("android", registration.getString("platform"))

        val dialog = updateDialog()!!
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("3.3"))
        assertTrue(message.contains("پخش پایدارتر در پس‌زمینه"))
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(dialog).isCancelable)
        // With no known installer, the button opens the app page.
        assertEquals("https://media-portal.example/app/", urlOpenedBy(activity))
    }

    @Test
    fun theUpdateUrlFitsTheInstallSourceAndFallsBack() {
        installedBy("com.android.vending")
        // Installed from the Play Store package, the button opens the market link.
        assertEquals("market://details?id=com.lanviro.twa", urlOpenedBy(launchAndCheck()))

        installedBy("org.example.store")
        // Any other installer gets the APK link.
        assertEquals("https://media-portal.example/downloads/lanviro-3.3.apk", urlOpenedBy(launchAndCheck()))

        installedBy("com.android.vending")
        editRelease { put("play_store_url", "") }
        // With the store URL emptied, the button falls back to the app page.
        assertEquals("https://media-portal.example/app/", urlOpenedBy(launchAndCheck()))
        editRelease { put("download_url", "") }
        // With the download URL also emptied, the button falls back to the APK link.
        assertEquals("https://media-portal.example/downloads/lanviro-3.3.apk", urlOpenedBy(launchAndCheck()))
    }

    @Test
    fun aForcedUpdateHasNoLaterButtonAndCannotBeCancelled() {
        // The minimum supported version 33 is above the installed 32, so the update is forced.
        editRelease { put("min_supported_version_code", 33) }
        launchAndCheck()

        val dialog = updateDialog()!!
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun noDialogWithoutANewerReleaseOrWithoutAnUpdateUrl() {
        // A latest version equal to the installed 32 shows no dialog.
        editRelease { put("latest_version_code", 32) }
        launchAndCheck()
        assertNull(updateDialog())

        // With every URL empty there is nothing to open, so no dialog is shown even though 33 is
        // newer.
        editRelease {
            put("latest_version_code", 33)
            put("play_store_url", "")
            put("apk_url", "")
            put("download_url", "")
        }
        launchAndCheck()
        assertNull(updateDialog())
    }

    @Test
    fun everyLaunchRegistersTheSameInstallId() {
        launchAndCheck()
        launchAndCheck()

        // The install id is non-blank and the same on both launches, so it persists across
        // activity launches.
        val (first, second) = stub.registrations().takeLast(2)
        assertFalse(first.getString("install_id").isBlank())
        assertEquals(first.getString("install_id"), second.getString("install_id"))
        assertNotEquals(first, second)
    }
}
