/*
 * Opens the portal while different network states are set. The tests check which panel shows
 * (loading splash or offline panel) and which URL the WebView last loaded. Network changes go
 * through the single NetworkCallback that the activity registers, with `Host.setNetwork` changing
 * the capabilities first. A load only happens once the network is validated, and a repeated
 * validated change does not reload. Saved WebView history survives recreation, and Back goes back
 * in the WebView until there is nowhere left.
 */
package com.lanviro.twa

import android.net.ConnectivityManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening the portal. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {

    private val home = "https://media-portal.example/discover/"

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both count as hidden.
     */
    private fun visible(activity: MainActivity, id: Int) =
        activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The splash means the overlay shows with loading content and without the offline panel;
     * `offlineShows` is the reverse.
     */
    private fun splashShows(activity: MainActivity) =
        visible(activity, R.id.statusOverlay) && visible(activity, R.id.loadingContent) &&
            !visible(activity, R.id.offlineContent)

    private fun offlineShows(activity: MainActivity) =
        visible(activity, R.id.statusOverlay) && visible(activity, R.id.offlineContent) &&
            !visible(activity, R.id.loadingContent)

    /**
     * `single()` fails unless exactly one callback is registered.
     */
    private fun networkCallback(): ConnectivityManager.NetworkCallback =
        shadowOf(Host.connectivity).networkCallbacks.single()

    @Test
    fun opensThePortalWithTheSplashOnAValidatedNetwork() {
        val activity = Host.launch().get()

        assertTrue(splashShows(activity))
        assertEquals(home, Host.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun withoutAValidatedNetworkTheOfflinePanelShowsAndNothingLoads() {
        val activity = Host.launch(validated = false).get()

        assertTrue(offlineShows(activity))
        assertNull(Host.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun retryKeepsTheOfflinePanelWhileOfflineAndReloadsWhenOnline() {
        val activity = Host.launch(validated = false).get()
        val retry = activity.findViewById<View>(R.id.retryButton)

        // A retry while still unvalidated keeps the panel and loads nothing.
        retry.performClick()
        assertTrue(offlineShows(activity))
        assertNull(Host.shadowWebView(activity).lastLoadedUrl)

        // Validating the network alone does not load; the next retry does.
        Host.setNetwork(validated = true)
        retry.performClick()
        assertTrue(splashShows(activity))
        assertEquals(home, Host.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun losingTheNetworkShowsOfflineAndAValidatedNetworkReloadsOnce() {
        val activity = Host.launch().get()
        val webView = Host.webView(activity)
        // The network object is kept so the later callbacks refer to the same network.
        val network = Host.connectivity.activeNetwork!!

        Host.setNetwork(validated = false)
        // The capabilities are set before `onLost`, so the activity sees no validated network.
        networkCallback().onLost(network)
        assertTrue(offlineShows(activity))

        // Connected but not yet validated: still offline, no reload.
        webView.loadUrl("https://media-portal.example/track/1/")
        // Loading a track first shows whether the change triggered a reload, which would replace
        // that URL.
        networkCallback().onCapabilitiesChanged(network, Host.setNetwork(validated = false))
        assertTrue(offlineShows(activity))
        assertEquals("https://media-portal.example/track/1/", Host.shadowWebView(activity).lastLoadedUrl)

        val validated = Host.setNetwork(validated = true)
        // The change to validated reloads the home page and shows the splash.
        networkCallback().onCapabilitiesChanged(network, validated)
        assertTrue(splashShows(activity))
        assertEquals(home, Host.shadowWebView(activity).lastLoadedUrl)

        // A repeated capability change does not reload again.
        webView.loadUrl("https://media-portal.example/track/2/")
        networkCallback().onCapabilitiesChanged(network, validated)
        assertEquals("https://media-portal.example/track/2/", Host.shadowWebView(activity).lastLoadedUrl)
    }

    @Test
    fun recreationRestoresTheSavedWebViewHistory() {
        val controller = Host.launch()
        // Two history entries make the track page the current one.
        Host.shadowWebView(controller.get()).pushEntryToHistory("https://media-portal.example/discover/")
        Host.shadowWebView(controller.get()).pushEntryToHistory("https://media-portal.example/track/7/")

        // `recreate` saves the instance state and restores it into a new activity.
        controller.recreate()

        val webView = Host.webView(controller.get())
        assertEquals("https://media-portal.example/track/7/", webView.url)
        // Restoring history means home is not loaded afresh.
        assertNotEquals(home, Host.shadowWebView(controller.get()).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeavesTheApp() {
        val activity = Host.launch().get()
        val shadowWebView = Host.shadowWebView(activity)
        shadowWebView.setCanGoBack(true)

        // With history available, Back goes back and the activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowWebView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        // Without history, Back finishes the activity and the WebView's goBack count stays at 1.
        assertTrue(activity.isFinishing)

        // Android 12 and later keep the root activity and move its task back: on return, Back
        // goes back in the WebView again.
        shadowWebView.setCanGoBack(true)
        // The same activity instance still handles Back after finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowWebView.goBackInvocations)
    }
}
