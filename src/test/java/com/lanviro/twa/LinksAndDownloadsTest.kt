/*
 * Drives the WebViewClient and download listener that MainActivity installs, using hand-made
 * requests. It records whether each URL stays in the WebView, is handed to the system as
 * ACTION_VIEW, or becomes a DownloadManager request. Routing can depend on earlier calls: a
 * payment page keeps later redirects inside the WebView until an own-site page ends the flow. Each
 * test gets a fresh activity because JUnit creates a new instance per test.
 */
package com.lanviro.twa

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** Where links go, and downloads, through the client and listener that MainActivity installs. */
@RunWith(RobolectricTestRunner::class)
class LinksAndDownloadsTest {

    /**
     * The launch uses a validated network, so the WebView starts on the home page.
     */
    private val activity = Host.launch().get()
    private val webView = Host.webView(activity)
    private val client: WebViewClient = Host.shadowWebView(activity).webViewClient
    private val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /**
     * `hasGesture` is true exactly when the request is not a redirect, so a request looks like
     * either a user tap or a server redirect.
     */
    private fun request(url: String, redirect: Boolean = false, mainFrame: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = redirect
            override fun hasGesture() = !redirect
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /** True when the WebView keeps the navigation itself. */
    private fun staysInWebView(url: String, redirect: Boolean = false) =
        !client.shouldOverrideUrlLoading(webView, request(url, redirect))

    /** The link's URL when the system was asked to view it, else null. */
    private fun handedToSystem(url: String, redirect: Boolean = false): String? {
        // `nextStartedActivity` consumes the recorded intent. Null means the link was taken
        // without starting any activity, as happens for downloads.
        assertFalse(staysInWebView(url, redirect))
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    /**
     * Requests are numbered from 0 in enqueue order, so `requestCount - 1` is the latest.
     */
    private fun lastDownload(): ShadowDownloadManager.ShadowRequest =
        shadowOf(downloads.getRequest(downloads.requestCount - 1L))

    /**
     * Returns the first header with that name, or null when it was not sent.
     */
    private fun header(name: String) =
        lastDownload().requestHeaders.firstOrNull { it.first == name }?.second

    @Test
    fun ownSiteLinksStayAndOtherLinksGoToTheSystem() {
        assertTrue(staysInWebView("https://media-portal.example/track/1/"))
        assertTrue(staysInWebView("https://m.media-portal.example/"))
        assertEquals("https://elsewhere.example/page", handedToSystem("https://elsewhere.example/page"))
        // A host that only begins with the site's name is treated as a foreign site.
        assertEquals("https://media-portal.example.evil/", handedToSystem("https://media-portal.example.evil/"))
    }

    @Test
    fun paymentGatewaysStayAndTheirRedirectsStayUntilAnOwnSitePage() {
        // A host that merely ends with a gateway's name is not treated as that gateway.
        assertEquals("https://xbitpay.ir/", handedToSystem("https://xbitpay.ir/"))
        assertTrue(staysInWebView("https://bitpay.ir/pay/1"))
        // Once a gateway page is open, a redirect to another host stays in the WebView. A tapped
        // link to that same host still goes to the system.
        assertTrue(staysInWebView("https://bank.example/return", redirect = true))
        assertEquals("https://bank.example/help", handedToSystem("https://bank.example/help"))

        assertTrue(staysInWebView("https://media-portal.example/paid/"))
        // After an own-site page, the same redirect leaves the WebView again.
        assertEquals("https://bank.example/return", handedToSystem("https://bank.example/return", redirect = true))

        // A gateway page that starts loading starts the flow too, and an own-site page start ends it.
        client.onPageStarted(webView, "https://www.zibal.ir/start/9", null)
        assertTrue(staysInWebView("https://bank.example/return", redirect = true))
        client.onPageStarted(webView, "https://media-portal.example/paid/", null)
        assertEquals("https://bank.example/return", handedToSystem("https://bank.example/return", redirect = true))
    }

    @Test
    fun downloadHostsAndFileLinksBecomeDownloadsAndThePageStays() {
        // Download hosts and their subdomains count, and so do file links. The extension matches
        // regardless of case and after a query string.
        for (url in listOf(
            "https://downloads-host.example/get?id=4",
            "https://files.downloads-host.example/x",
            "https://cdn.example/album/Song.MP3?token=1",
            "https://cdn.example/book.pdf"
        )) {
            assertNull(handedToSystem(url))
            assertEquals(url, lastDownload().uri.toString())
        }
        assertEquals(4, downloads.requestCount)
        // Enqueuing downloads leaves the current page unchanged.
        assertEquals("https://media-portal.example/discover/", webView.url)
        // A name ending in `.html` is not a file link even when it contains `.mp3`.
        assertEquals("https://cdn.example/song.mp3.html", handedToSystem("https://cdn.example/song.mp3.html"))
    }

    @Test
    fun mainFrameErrorsShowTheOfflinePanelAndFinishedOwnPagesGetThePlayer() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val offline = activity.findViewById<View>(R.id.offlineContent)
        val overlay = activity.findViewById<View>(R.id.statusOverlay)

        // Errors for subresources leave the panels unchanged.
        client.onReceivedError(webView, request("https://cdn.example/a.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)

        // A finished page that is not the app's own site keeps the overlay and injects no script.
        client.onPageFinished(webView, "https://bitpay.ir/pay/1")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNull(Host.shadowWebView(activity).lastEvaluatedJavascript)

        // A finished own-site page hides the overlay and injects the bottom-player script.
        client.onPageFinished(webView, "https://media-portal.example/discover/")
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(Host.shadowWebView(activity).lastEvaluatedJavascript.contains("lanviro-bottom-player"))

        client.onReceivedError(webView, request("https://media-portal.example/x/"), error)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, offline.visibility)
        // The failed page's finish keeps the offline panel.
        client.onPageFinished(webView, "https://media-portal.example/x/")
        assertEquals(View.VISIBLE, offline.visibility)
    }

    @Test
    fun theDownloadListenerEnqueuesARequestWithTheSessionHeaders() {
        val url = "https://downloads-host.example/get/77"
        // The cookie is set for the download URL, so the listener can copy it into the request.
        CookieManager.getInstance().setCookie(url, "session=abc")

        Host.shadowWebView(activity).downloadListener
            .onDownloadStart(url, "Agent/1.0", "attachment; filename=\"song.mp3\"", "audio/mpeg", 1000)

        val download = lastDownload()
        assertEquals("song.mp3", download.title)
        // The title comes from the `filename` in the Content-Disposition header, and the file is
        // saved under the Download directory.
        assertTrue(download.destination.toString().endsWith("/Download/song.mp3"))
        assertEquals("Agent/1.0", header("User-Agent"))
        assertEquals("session=abc", header("Cookie"))
        assertEquals("https://media-portal.example/discover/", header("Referer"))
        assertEquals("دانلود شروع شد؛ وضعیت آن را از اعلان‌ها دنبال کنید.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileLinkSendsTheWebViewsUserAgentAndNoCookieItDoesNotHave() {
        // A file link routed through the client takes the same download path. Its User-Agent is
        // the WebView's own, ending in the marker, and no cookie exists for that host.
        handedToSystem("https://cdn.example/track.m4a")

        assertEquals("track.m4a", lastDownload().title)
        assertTrue(header("User-Agent")!!.endsWith(" LanviroAndroidApp"))
        assertNull(header("Cookie"))
    }

    @Test
    fun aLinkThatIsNotHttpOnlyShowsTheInvalidLinkToast() {
        // A non-http scheme is refused before anything is enqueued.
        Host.shadowWebView(activity).downloadListener
            .onDownloadStart("ftp://files.example/a.zip", "Agent/1.0", null, "application/zip", 10)

        assertEquals(0, downloads.requestCount)
        assertEquals("لینک دانلود معتبر نیست.", ShadowToast.getTextOfLatestToast())
    }
}
