/*
 * Hosts a web portal in a full-screen WebView and adds native pieces around it: a connectivity
 * overlay, file downloads, an install registration with an update check, and a bridge to a media
 * service. On each finished portal page, an injected script draws a bottom player and polls the
 * page's playlist every half second. It reports track and playback state through the
 * LanviroMediaBridge interface, which starts or updates LanviroMediaService. Commands that come
 * back as ACTION_MEDIA_CONTROL broadcasts become small scripts run against the same playlist
 * object. Navigation is filtered: portal and payment pages stay in the WebView, file links go to
 * DownloadManager, and other links open outside. The flags paymentFlowActive, pageLoadFailed and
 * showingOffline are shared by the WebView callbacks, the network callback and the overlay
 * helpers.
 */
package com.lanviro.twa

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The lifecycle owns every registration. onCreate sets up the views, receiver, network callback
 * and WebView, and onDestroy releases them, using the registered flags so that only what was
 * actually registered is undone.
 */
class MainActivity : ComponentActivity() {

    companion object {

        /**
         * onPageFinished injects this script on each portal page. It exits unless the user agent
         * carries the LanviroAndroidApp tag that onCreate appends, and a window flag stops a
         * second injection into the same document from adding another player. The seek slider uses
         * a 0 to 1000 scale: at 30 s of a 120 s track it shows round(30 / 120 * 1000) = 250, and
         * releasing it at 500 sets currentTime to 120 * 500 / 1000 = 60 s. Times show minutes and
         * zero-padded seconds, so 125 s reads 2:05. updateMedia receives duration and position
         * multiplied by 1000, that is in milliseconds.
         */
        private const val BOTTOM_PLAYER_SCRIPT = """

        (function() {

            'use strict';

            // Only run inside Lanviro Android App
            if (!navigator.userAgent.includes('LanviroAndroidApp')) {
                return;
            }

            // Prevent duplicate player
            if (window.__lanviroBottomPlayerInitialized) {
                return;
            }

            window.__lanviroBottomPlayerInitialized = true;

            const style = document.createElement('style');

            style.textContent = `

                #lanviro-bottom-player {
                    position: fixed;
                    left: 0;
                    right: 0;
                    bottom: 0;
                    z-index: 2147483647;
                    background: #283240;
                    color: #ffffff;
                    padding: 9px 13px;
                    padding-bottom: calc(9px + env(safe-area-inset-bottom));
                    box-sizing: border-box;
                    font-family: inherit;
                    box-shadow: 0 -3px 18px rgba(0,0,0,.25);
                    direction: rtl;
                    display: none;
                }

                #lanviro-bottom-player .avp-main {
                    display: flex;
                    align-items: center;
                    gap: 11px;
                }

                #lanviro-bottom-player .avp-cover {
                    width: 48px;
                    height: 48px;
                    min-width: 48px;
                    object-fit: cover;
                    border-radius: 7px;
                    background: #333;
                }

                #lanviro-bottom-player .avp-info {
                    flex: 1;
                    min-width: 0;
                    overflow: hidden;
                }

                #lanviro-bottom-player .avp-title {
                    font-size: 13px;
                    font-weight: 700;
                    white-space: nowrap;
                    overflow: hidden;
                    text-overflow: ellipsis;
                    margin-bottom: 5px;
                }

                #lanviro-bottom-player .avp-artist {
                    font-size: 11px;
                    color: #aaa;
                    white-space: nowrap;
                    overflow: hidden;
                    text-overflow: ellipsis;
                }

                #lanviro-bottom-player .avp-controls {
                    display: flex;
                    align-items: center;
                    gap: 13px;
                }

                #lanviro-bottom-player button {
                    border: 0;
                    outline: 0;
                    background: transparent;
                    color: #fff;
                    padding: 5px;
                    font-size: 20px;
                    cursor: pointer;
                    line-height: 1;
                }

                #lanviro-bottom-player .avp-play {
                    background: #12bb18;
                    color: #fff;
                    width: 39px;
                    height: 39px;
                    border-radius: 50%;
                    font-size: 17px;
                }

                #lanviro-bottom-player .avp-progress {
                    display: flex;
                    align-items: center;
                    gap: 8px;
                    margin-top: 9px;
                    direction: ltr;
                }

                #lanviro-bottom-player .avp-time {
                    font-size: 10px;
                    color: #aaa;
                    min-width: 34px;
                    text-align: center;
                }

                #lanviro-bottom-player .avp-seek {
                    flex: 1;
                    height: 4px;
                    accent-color: #12bb18;
                    cursor: pointer;
                    margin: 0;
                }

            `;

            document.head.appendChild(style);

            const player = document.createElement('div');

            player.id = 'lanviro-bottom-player';

            player.innerHTML = `

                <div class="avp-main">

                    <img class="avp-cover" src="" alt="">

                    <div class="avp-info">
                        <div class="avp-title">Lanviro</div>
                        <div class="avp-artist">در حال آماده‌سازی پلیر</div>
                    </div>

                    <div class="avp-controls">

                        <button class="avp-prev" aria-label="Previous">
                            ⏮
                        </button>

                        <button class="avp-play" aria-label="Play">
                            ▶
                        </button>

                        <button class="avp-next" aria-label="Next">
                            ⏭
                        </button>

                    </div>

                </div>

                <div class="avp-progress">

                    <span class="avp-time avp-current-time">0:00</span>

                    <input
                        class="avp-seek"
                        type="range"
                        min="0"
                        max="1000"
                        value="0"
                    >

                    <span class="avp-time avp-duration">0:00</span>

                </div>

            `;

            document.body.appendChild(player);

            const cover = player.querySelector('.avp-cover');
            const title = player.querySelector('.avp-title');
            const artist = player.querySelector('.avp-artist');

            const playButton = player.querySelector('.avp-play');
            const prevButton = player.querySelector('.avp-prev');
            const nextButton = player.querySelector('.avp-next');

            const seek = player.querySelector('.avp-seek');

            const currentTime = player.querySelector('.avp-current-time');
            const durationText = player.querySelector('.avp-duration');

            let seeking = false;

            function getPlaylist() {

                return window.playlist &&
                       window.playlist !== false
                    ? window.playlist
                    : null;
            }

            function formatTime(seconds) {

                if (!Number.isFinite(seconds)) {
                    return '0:00';
                }

                const min = Math.floor(seconds / 60);
                const sec = Math.floor(seconds % 60);

                return min + ':' + String(sec).padStart(2, '0');
            }

            function updatePlayer() {

                const pl = getPlaylist();

                if (!pl || !pl.player) {
                    return;
                }

                const item = pl.getCurrent();

                if (!item) {
                    player.style.display = 'none';
                    return;
                }

                player.style.display = 'block';

                title.textContent = item.title || 'بدون عنوان';
                artist.textContent = item.artist || item.user || '';

                if (item.artwork_url && cover.src !== item.artwork_url) {
                    cover.src = item.artwork_url;
                }

                const audio = pl.player;

                const duration = Number(audio.duration) || 0;
                const time = Number(audio.currentTime) || 0;

                const paused = audio.paused;

                playButton.textContent = paused ? '▶' : 'Ⅱ';

                currentTime.textContent = formatTime(time);
                durationText.textContent = formatTime(duration);

                if (!seeking) {

                    seek.value = duration > 0
                        ? Math.round((time / duration) * 1000)
                        : 0;
                }

                // Send track information and playback state to Android
                try {

                    if (window.LanviroMediaBridge) {

                        window.LanviroMediaBridge.updateMedia(
                            String(item.title || 'Lanviro'),
                            String(item.artist || item.user || ''),
                            String(item.artwork_url || ''),
                            duration * 1000,
                            !paused,
                            time * 1000
                        );
                    }

                } catch (error) {

                    console.log('Android MediaSession error:', error);
                }
            }

            // Play / Pause
            playButton.addEventListener('click', function() {

                const pl = getPlaylist();

                if (!pl || !pl.player) return;

                if (pl.player.paused) {

                    pl.player.play().catch(function(error) {
                        console.log('Playback error:', error);
                    });

                } else {

                    pl.player.pause();
                }

                updatePlayer();
            });

            // Previous track
            prevButton.addEventListener('click', function() {

                const pl = getPlaylist();

                if (pl) {
                    pl.prev();
                }

                setTimeout(updatePlayer, 300);
            });

            // Next track
            nextButton.addEventListener('click', function() {

                const pl = getPlaylist();

                if (pl) {
                    pl.next();
                }

                setTimeout(updatePlayer, 300);
            });

            // Seek
            seek.addEventListener('input', function() {

                seeking = true;

                const pl = getPlaylist();

                if (!pl || !pl.player) return;

                const duration = Number(pl.player.duration) || 0;

                currentTime.textContent = formatTime(
                    duration * Number(seek.value) / 1000
                );
            });

            seek.addEventListener('change', function() {

                const pl = getPlaylist();

                if (pl && pl.player) {

                    const duration = Number(pl.player.duration) || 0;

                    pl.player.currentTime =
                        duration * Number(seek.value) / 1000;
                }

                seeking = false;

                updatePlayer();
            });

            // Synchronize with original player
            setInterval(updatePlayer, 500);

            document.addEventListener('pjax:end', updatePlayer);
            document.addEventListener('pjax:complete', updatePlayer);
            document.addEventListener('playlist.ready', updatePlayer);

            updatePlayer();

        })();

        """
    }

    /**
     * This page is loaded on first start, on retry, and when connectivity returns while the
     * offline panel is showing.
     */
    private val HOME_URL = "https://media-portal.example/discover/"
    /**
     * Base for the register and check-update endpoints that requestAppApi calls.
     */
    private val APP_API_BASE = "https://media-portal.example/wp-json/portal-app/v1"
    /**
     * Keeps the blocking HTTP calls off the main thread. Both calls run in one task, so register
     * finishes before check-update starts. onDestroy shuts this executor down.
     */
    private val appApiExecutor = Executors.newSingleThreadExecutor()

    private lateinit var webView: WebView

    /**
     * Set when a payment gateway host starts loading, and cleared when a portal page is loaded
     * again. While it is set, redirects to any host stay in the WebView.
     */
    private var paymentFlowActive = false

    private lateinit var statusOverlay: FrameLayout
    private lateinit var loadingContent: LinearLayout
    private lateinit var offlineContent: LinearLayout
    private lateinit var retryButton: Button

    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set by a main-frame load error. Cleared when a portal page starts or a reload is requested.
     * While it is set, onPageFinished does not hide the overlay.
     */
    private var pageLoadFailed = false
    /**
     * Mirrors whether the offline panel is on screen. The network callback reloads the home page
     * only while this is true.
     */
    private var showingOffline = false
    /**
     * Becomes true after the first startForegroundService call, so later media updates go through
     * startService.
     */
    private var mediaServiceStarted = false
    /**
     * Together with networkCallbackRegistered, this guards onDestroy so it unregisters only what
     * was registered.
     */
    private var receiverRegistered = false
    private var networkCallbackRegistered = false

    /**
     * Receives ACTION_MEDIA_CONTROL broadcasts and maps each command to a script that acts on
     * window.playlist. A missing or unknown command returns without touching the WebView.
     */
    private val mediaControlReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            val command = intent?.getStringExtra(LanviroMediaService.EXTRA_COMMAND) ?: return
            // The position arrives in milliseconds and only the seek command uses it. For example,
            // 90500 becomes currentTime = 90.5 seconds in the script.
            val position = intent.getLongExtra(LanviroMediaService.EXTRA_POSITION, 0L)

            val script = when (command) {

                "play" -> """
                    (function() {
                        if (window.playlist && window.playlist.player) {
                            window.playlist.player.play();
                        }
                    })();
                    """

                "pause" -> """
                    (function() {
                        if (window.playlist) {
                            window.playlist.pause();
                        }
                    })();
                    """

                "next" -> """
                    (function() {
                        if (window.playlist) {
                            window.playlist.next();
                        }
                    })();
                    """

                "previous" -> """
                    (function() {
                        if (window.playlist) {
                            window.playlist.prev();
                        }
                    })();
                    """

                "seek" -> """
                    (function() {
                        if (window.playlist && window.playlist.player) {
                            window.playlist.player.currentTime = ${position / 1000.0};
                        }
                    })();
                    """

                else -> return
            }

            // Skips the command if webView has not been assigned, because reading an unassigned
            // lateinit property throws.
            if (!this@MainActivity::webView.isInitialized) return

            // Queues the script on the WebView's message queue instead of running it inside
            // onReceive.
            webView.post {
                webView.evaluateJavascript(script, null)
            }
        }
    }

    /**
     * Matches each gateway domain exactly or any of its subdomains. Both callers pass a host that
     * is already lowercased.
     */
    private fun isPaymentGateway(host: String): Boolean {
        return host == "bitpay.ir" ||
                host.endsWith(".bitpay.ir") ||
                host == "zibal.ir" ||
                host.endsWith(".zibal.ir")
    }

    /**
     * Matches the download domain or any subdomain. The caller passes a lowercased host.
     */
    private fun isDownloadHost(host: String): Boolean {
        return host == "downloads-host.example" ||
                host.endsWith(".downloads-host.example")
    }

    /**
     * Decides only by the file extension at the end of the URI path. The path is lowercased, so a
     * path ending in .MP3 matches. The query string is not part of the path, so /song.mp3 followed
     * by ?token=1 still matches. A null path counts as empty and never matches.
     */
    private fun isDownloadUrl(uri: Uri): Boolean {
        val path = uri.path?.lowercase() ?: ""

        return listOf(
            ".mp3",
            ".m4a",
            ".aac",
            ".flac",
            ".wav",
            ".ogg",
            ".opus",
            ".mp4",
            ".m4v",
            ".zip",
            ".rar",
            ".7z",
            ".pdf",
            ".apk"
        ).any { path.endsWith(it) }
    }

    /**
     * Hands a URL to the system DownloadManager, which fetches it itself, outside the WebView. The
     * request copies the WebView's user agent, its cookies and the current page as Referer, so the
     * server sees the same session. The WebView's download listener calls this with server
     * headers; shouldOverrideUrlLoading calls it with the last three arguments null. Every failure
     * ends in a toast instead of a thrown exception.
     */
    private fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            val uri = Uri.parse(url)

            // Schemes other than http and https are refused here, before a DownloadManager.Request
            // is built.
            if (uri.scheme != "http" && uri.scheme != "https") {
                Toast.makeText(
                    this,
                    "لینک دانلود معتبر نیست.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // guessFileName uses the Content-Disposition header and MIME type when they are given,
            // and otherwise the URL. The fallback name covers a blank result.
            val fileName = URLUtil.guessFileName(
                url,
                contentDisposition,
                mimeType
            ).ifBlank {
                "lanviro-download"
            }

            val request = DownloadManager.Request(uri).apply {
                setTitle(fileName)
                setDescription("در حال دانلود از Lanviro...")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // Stores the file under the public Downloads directory, using the guessed name.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)

                if (!mimeType.isNullOrBlank()) {
                    setMimeType(mimeType)
                }

                // When shouldOverrideUrlLoading calls this, no user agent is passed. The WebView's
                // own string, which carries the LanviroAndroidApp tag, is used instead.
                val effectiveUserAgent = userAgent ?: webView.settings.userAgentString

                if (effectiveUserAgent.isNotBlank()) {
                    addRequestHeader("User-Agent", effectiveUserAgent)
                }

                // DownloadManager makes its own request without the WebView's cookie store, so the
                // cookie for this URL is copied into a header.
                val cookie = CookieManager.getInstance().getCookie(url)

                if (!cookie.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookie)
                }

                // webView.url is the page currently shown. It is null before any page has loaded,
                // in which case no Referer is sent.
                val referer = webView.url

                if (!referer.isNullOrBlank()) {
                    addRequestHeader("Referer", referer)
                }
            }

            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // enqueue returns at once. Progress and completion appear only in the system
            // notification.
            downloadManager.enqueue(request)

            Toast.makeText(
                this,
                "دانلود شروع شد؛ وضعیت آن را از اعلان‌ها دنبال کنید.",
                Toast.LENGTH_LONG
            ).show()

        } catch (e: Exception) {
            Log.e("LanviroDownload", "Could not start download: $url", e)

            Toast.makeText(
                this,
                "شروع دانلود امکان‌پذیر نبود.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Gets or creates a random install_id, then registers this installation and asks the API
     * whether a newer version exists, all on appApiExecutor. The register response is ignored;
     * only the check-update reply decides whether showUpdateDialog runs. The dialog then runs on
     * the main thread, and only while the activity is still alive.
     */
    private fun registerInstallationAndCheckUpdate() {

        val installSource = detectInstallSource()

        val appPrefs = getSharedPreferences(
            "lanviro_app_preferences",
            MODE_PRIVATE
        )

        // The id is created on the first run and saved with apply, so later starts send the same
        // value until app data is cleared.
        val installId = appPrefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also {
                appPrefs.edit().putString("install_id", it).apply()
            }

        appApiExecutor.execute {
            try {
                val currentVersionCode = BuildConfig.VERSION_CODE

                requestAppApi(
                    url = "$APP_API_BASE/register",
                    method = "POST",
                    body = JSONObject()
                        .put("install_id", installId)
                        .put("source", installSource)
                        .put("version_code", currentVersionCode)
                        .put("version_name", BuildConfig.VERSION_NAME)
                        .put("platform", "android")
                )

                // installSource is always one of the three fixed words returned by
                // detectInstallSource, so it goes into the query string without encoding.
                val updateResponse = requestAppApi(
                    url = "$APP_API_BASE/check-update?version_code=$currentVersionCode&source=$installSource",
                    method = "GET"
                ) ?: return@execute

                // A null reply, a reply without success true, or one without update_available true
                // each end the task silently.
                if (!updateResponse.optBoolean("success", false)) return@execute
                if (!updateResponse.optBoolean("update_available", false)) return@execute

                val forceUpdate =
                    updateResponse.optBoolean("force_update", false)

                val latestVersionName =
                    updateResponse.optString("latest_version_name", "نسخه جدید")

                val releaseNotes =
                    updateResponse.optString("release_notes", "")

                val playStoreUrl =
                    updateResponse.optString("play_store_url", "")

                val apkUrl =
                    updateResponse.optString("apk_url", "")

                val legacyUrl =
                    updateResponse.optString("download_url", "")

                // Prefer the link that fits how the app was installed
                val updateUrl = when (installSource) {
                    "play" -> playStoreUrl.ifBlank { legacyUrl.ifBlank { apkUrl } }
                    "direct" -> apkUrl.ifBlank { legacyUrl.ifBlank { playStoreUrl } }
                    else -> legacyUrl.ifBlank { apkUrl.ifBlank { playStoreUrl } }
                }

                // Example: for a play install whose reply has a blank play_store_url and
                // download_url but a set apk_url, the chain above falls through to apk_url. Only
                // when all three links are blank does this branch log and stop.
                if (updateUrl.isBlank()) {
                    Log.w(
                        "LanviroUpdate",
                        "Update is available but no update URL is configured."
                    )
                    return@execute
                }

                // The request may finish after the activity has finished, so the dialog is shown
                // only if its window still exists.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        showUpdateDialog(
                            latestVersionName = latestVersionName,
                            releaseNotes = releaseNotes,
                            updateUrl = updateUrl,
                            forceUpdate = forceUpdate
                        )
                    }
                }

            } catch (e: Exception) {
                Log.e("LanviroAppApi", "Installation registration/update check failed", e)
            }
        }
    }

    /**
     * Maps the installer package to play, direct or unknown. API 30 and later use
     * getInstallSourceInfo; older releases use the deprecated getInstallerPackageName. Any
     * installer other than the Play Store package counts as direct. A null or blank installer, or
     * any exception such as a missing package, yields unknown.
     */
    private fun detectInstallSource(): String {
        return try {
            val installerPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }

            when {
                installerPackage == "com.android.vending" -> "play"
                !installerPackage.isNullOrBlank() -> "direct"
                else -> "unknown"
            }
        } catch (error: Exception) {
            Log.w("LanviroAppApi", "Could not determine installation source", error)
            "unknown"
        }
    }

    /**
     * Performs one blocking JSON request and returns the parsed object, or null when the body is
     * empty or anything throws. The body of a non-2xx response is read from errorStream and parsed
     * too, so callers check fields such as success rather than relying on null. Must run off the
     * main thread, as it does from appApiExecutor.
     */
    private fun requestAppApi(
        url: String,
        method: String,
        body: JSONObject? = null
    ): JSONObject? {

        var connection: HttpURLConnection? = null

        return try {

            connection = URL(url).openConnection() as HttpURLConnection

            connection.apply {
                requestMethod = method
                // The connect and read limits apply separately, 15 seconds each, so one call can
                // block the executor for longer than 15 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }

            // doOutput is set before outputStream is requested. Writing the body there sends the
            // request before responseCode is read.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8"
                )

                BufferedWriter(
                    OutputStreamWriter(
                        connection.outputStream,
                        Charsets.UTF_8
                    )
                ).use { writer ->
                    writer.write(body.toString())
                }
            }

            val responseCode = connection.responseCode

            val responseStream =
                if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null when the server sent no body. The safe call below
                    // turns that into an empty string, and the method then returns null.
                    connection.errorStream
                }

            val responseText =
                responseStream?.bufferedReader(Charsets.UTF_8)?.use {
                    it.readText()
                }.orEmpty()

            // A body that is not valid JSON throws here, is caught below, and yields null.
            if (responseText.isBlank()) null else JSONObject(responseText)

        } catch (error: Exception) {
            Log.e("LanviroAppApi", "HTTP request failed: $url", error)
            null
        } finally {
            // Runs on every path, including the early returns through the catch, so the connection
            // is always released.
            connection?.disconnect()
        }
    }

    /**
     * Builds the message from the version name, the optional release notes and, for forced
     * updates, an extra notice. A forced dialog has no Later button and cannot be cancelled with
     * back or an outside touch. The positive button opens updateUrl in whichever app handles it.
     */
    private fun showUpdateDialog(
        latestVersionName: String,
        releaseNotes: String,
        updateUrl: String,
        forceUpdate: Boolean
    ) {

        val message = buildString {
            append("نسخه جدید Lanviro آماده است.")
            append("\n\n")
            append("نسخه جدید: ")
            append(latestVersionName)

            if (releaseNotes.isNotBlank()) {
                append("\n\n")
                append("تغییرات نسخه:")
                append("\n")
                append(releaseNotes)
            }

            if (forceUpdate) {
                append("\n\n")
                append("برای ادامه استفاده، باید برنامه را به‌روزرسانی کنید.")
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("به‌روزرسانی Lanviro")
            .setMessage(message)
            .setPositiveButton("به‌روزرسانی") { _, _ ->
                openUpdateUrl(updateUrl)
            }
            .apply {
                if (!forceUpdate) {
                    setNegativeButton("بعداً", null)
                }
            }
            .setCancelable(!forceUpdate)
            .create()

        dialog.show()
    }

    /**
     * If no installed app can handle the URL, ACTION_VIEW throws ActivityNotFoundException. That
     * is caught here and shown as a toast.
     */
    private fun openUpdateUrl(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (error: Exception) {
            Toast.makeText(
                this,
                "باز کردن لینک به‌روزرسانی امکان‌پذیر نیست.",
                Toast.LENGTH_LONG
            ).show()
            Log.e("LanviroUpdate", "Could not open update URL", error)
        }
    }

    /**
     * True only when the active network reports both INTERNET and VALIDATED. A network that is
     * connected but has not passed the system's connectivity check counts as offline. Any null
     * from ConnectivityManager also yields false.
     */
    private fun hasInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
                ?: return false

        return capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) &&
                capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
    }

    /**
     * In the shown code, only the three overlay helpers change statusOverlay's visibility. Each
     * one keeps showingOffline in step with the panel on screen.
     */
    private fun showSplash() {
        statusOverlay.visibility = View.VISIBLE
        loadingContent.visibility = View.VISIBLE
        offlineContent.visibility = View.GONE
        showingOffline = false
    }

    private fun showOffline() {
        statusOverlay.visibility = View.VISIBLE
        loadingContent.visibility = View.GONE
        offlineContent.visibility = View.VISIBLE
        showingOffline = true
    }

    private fun hideOverlay() {
        statusOverlay.visibility = View.GONE
        showingOffline = false
    }

    /**
     * Listens for changes of the default network. Callbacks arrive off the main thread, so UI
     * changes are posted with runOnUiThread. If registration throws, networkCallbackRegistered
     * stays false and onDestroy skips unregistering.
     */
    private fun registerNetworkCallback() {

        networkCallback =
            object : ConnectivityManager.NetworkCallback() {

                // Losing one network does not mean the device is offline, since the default may
                // move to another. The overlay switches only if hasInternet now fails.
                override fun onLost(network: Network) {
                    runOnUiThread {
                        if (!hasInternet()) {
                            showOffline()
                        }
                    }
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities
                ) {
                    // Applies the same test as hasInternet, but to the capabilities passed in for
                    // the default network.
                    val hasUsableInternet =
                        capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        ) &&
                                capabilities.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                                )

                    if (hasUsableInternet) {
                        runOnUiThread {
                            // Reloads only while the offline panel is showing, so ordinary
                            // capability updates during browsing leave the current page alone.
                            if (showingOffline) {
                                pageLoadFailed = false
                                showSplash()
                                webView.loadUrl(HOME_URL)
                            }
                        }
                    }
                }
            }

        try {
            connectivityManager.registerDefaultNetworkCallback(
                networkCallback!!
            )
            networkCallbackRegistered = true
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    /**
     * onCreate exposes this to page scripts as window.LanviroMediaBridge. The bottom player script
     * calls updateMedia on each update, about every 500 ms.
     */
    inner class AndroidMediaBridge {

        @JavascriptInterface
        fun updateMedia(
            title: String,
            artist: String,
            artworkUrl: String,
            duration: Double,
            playing: Boolean,
            position: Double
        ) {

            // JavascriptInterface methods run on a WebView background thread. The work, including
            // reading and setting mediaServiceStarted, is therefore moved to the main thread.
            runOnUiThread {

                // No service is started while nothing plays. The first call with playing true
                // starts it, and after that paused states are forwarded too.
                if (!mediaServiceStarted && !playing) {
                    return@runOnUiThread
                }

                val intent = Intent(
                    this@MainActivity,
                    LanviroMediaService::class.java
                ).apply {

                    action = LanviroMediaService.ACTION_UPDATE

                    putExtra(
                        LanviroMediaService.EXTRA_TITLE,
                        title
                    )

                    putExtra(
                        LanviroMediaService.EXTRA_ARTIST,
                        artist
                    )

                    putExtra(
                        LanviroMediaService.EXTRA_ARTWORK,
                        artworkUrl
                    )

                    // The script sends duration and position as millisecond doubles, which are
                    // truncated to Long here. For example, 185432.7 becomes 185432.
                    putExtra(
                        LanviroMediaService.EXTRA_DURATION,
                        duration.toLong()
                    )

                    putExtra(
                        LanviroMediaService.EXTRA_POSITION,
                        position.toLong()
                    )

                    putExtra(
                        LanviroMediaService.EXTRA_PLAYING,
                        playing
                    )
                }

                // The first start uses startForegroundService, which on API 26 and later expects
                // the service to call startForeground shortly after. Later calls deliver updates
                // to the running service through startService.
                if (!mediaServiceStarted) {

                    ContextCompat.startForegroundService(
                        this@MainActivity,
                        intent
                    )

                    mediaServiceStarted = true

                } else {

                    startService(intent)
                }
            }
        }
    }

    /**
     * The order matters here. Views are looked up before anything uses them, and the JavaScript
     * bridge and user agent are set before the first loadUrl. The media receiver is registered
     * only after webView is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.rgb(23, 23, 23)

        window.decorView.systemUiVisibility = 0

        setContentView(R.layout.activity_main)

        // Clears the light-status-bar flag so the icons are drawn light on the dark bar set above.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        val root = findViewById<View>(R.id.rootLayout)

        // Pads the root by the system bar insets, so the WebView sits between the status and
        // navigation bars. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars())

            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )

            insets
        }

        ViewCompat.requestApplyInsets(root)

        webView = findViewById(R.id.webView)
        statusOverlay = findViewById(R.id.statusOverlay)
        loadingContent = findViewById(R.id.loadingContent)
        offlineContent = findViewById(R.id.offlineContent)
        retryButton = findViewById(R.id.retryButton)

        connectivityManager =
            getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager

        // Retries only when hasInternet passes. Otherwise it shows the offline panel again, so the
        // button never starts a load that would immediately fail.
        retryButton.setOnClickListener {
            if (hasInternet()) {
                pageLoadFailed = false
                showSplash()
                webView.loadUrl(HOME_URL)
            } else {
                showOffline()
            }
        }

        registerNetworkCallback()
        registerInstallationAndCheckUpdate()

        webView.addJavascriptInterface(
            AndroidMediaBridge(),
            "LanviroMediaBridge"
        )

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        ContextCompat.registerReceiver(
            this,
            mediaControlReceiver,
            IntentFilter(LanviroMediaService.ACTION_MEDIA_CONTROL),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true

        with(webView.settings) {
            javaScriptEnabled = true

            domStorageEnabled = true

            mediaPlaybackRequiresUserGesture = true

            loadsImagesAutomatically = true

            // The injected script checks for this tag. The contains test stops the tag from being
            // appended twice.
            if (!userAgentString.contains(
                    "LanviroAndroidApp"
                )
            ) {
                userAgentString =
                    "$userAgentString LanviroAndroidApp"
            }
        }


        // Responses the WebView cannot display arrive here and go to downloadFile together with
        // the server's headers.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            downloadFile(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load the URL itself; returning true means the app
            // handled or dropped it. Portal and payment hosts are checked before the download
            // rules, so a payment page with a file-like path still opens in the WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {

                val uri = request.url

                val host = uri.host?.lowercase().orEmpty()

                // Returning to the portal ends any payment flow.
                if (host == "media-portal.example" || host.endsWith(".media-portal.example")) {
                    paymentFlowActive = false
                    return false
                }

                // Payment gateways and their redirects stay inside the WebView
                if (isPaymentGateway(host)) {
                    paymentFlowActive = true
                    return false
                }

                // After a gateway page, redirects to other hosts, such as a bank page or the
                // return address, stay inside the WebView. A user tap on an outside link does not
                // count as a redirect.
                if (paymentFlowActive && request.isRedirect) {
                    return false
                }

                // Known download hosts and file links go through DownloadManager;
                // any other external link is handed to the system.
                if (isDownloadHost(host) || isDownloadUrl(uri)) {
                    // Consumes the navigation, so the WebView stays on the current page while
                    // DownloadManager fetches the file.
                    downloadFile(uri.toString(), null, null, null)
                    return true
                }

                // Any other host opens in an outside app. If none can handle it, the link is
                // logged and still consumed, so the WebView never loads it.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (error: Exception) {
                    Log.e("LanviroExternalLink", "Could not open external URL: $uri", error)
                    true
                }
            }

            // This also sees loads that skip shouldOverrideUrlLoading, such as loadUrl and
            // restored pages. That keeps the payment flag and the failure flag in line with the
            // page actually loading.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                val host = Uri.parse(url).host?.lowercase().orEmpty()

                if (isPaymentGateway(host)) {
                    paymentFlowActive = true
                    return
                }

                if (host == "media-portal.example" || host.endsWith(".media-portal.example")) {
                    paymentFlowActive = false
                    pageLoadFailed = false
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {

                super.onReceivedError(view, request, error)

                // Only failures of the main document switch to the offline panel. A failing image
                // or script leaves the page visible.
                if (request.isForMainFrame) {
                    pageLoadFailed = true
                    runOnUiThread { showOffline() }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {

                super.onPageFinished(view, url)

                // Runs for every finished portal page, including failed ones. The script's window
                // flag stops a duplicate player if the same document finishes twice.
                if (url.startsWith("https://media-portal.example")) {

                    view.evaluateJavascript(BOTTOM_PLAYER_SCRIPT, null)

                    // The overlay hides only after a load without errors on a validated network. A
                    // failed load while internet is present leaves the offline panel that
                    // onReceivedError showed.
                    if (!pageLoadFailed && hasInternet()) {
                        hideOverlay()
                    } else if (!hasInternet()) {
                        showOffline()
                    }
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        // A fresh start loads the home page or shows the offline panel. After the activity is
        // recreated, the saved WebView history is restored instead.
        if (savedInstanceState == null) {
            if (hasInternet()) {
                showSplash()
                webView.loadUrl(HOME_URL)
            } else {
                showOffline()
            }
        } else {
            showSplash()
            val restoredState = webView.restoreState(savedInstanceState)

            // restoreState returns null when nothing could be restored. The home page is then
            // loaded, as on a fresh start.
            if (restoredState == null) {
                if (hasInternet()) {
                    webView.loadUrl(HOME_URL)
                } else {
                    showOffline()
                }
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {

                    // Walks back through the WebView's history before leaving the screen.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disabling this callback lets the dispatcher fall through to the default
                        // back handling, which leaves the activity, instead of calling this
                        // callback again. It is enabled again afterwards, since Android 12 and later
                        // keep a root activity and only move its task back.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )
    }

    /**
     * saveState writes the WebView's back/forward list into the bundle that onCreate later passes
     * to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Releases resources in reverse order: stops the update task, unregisters the receiver and the
     * network callback if they were registered, and destroys the WebView before calling super.
     */
    override fun onDestroy() {

        // shutdownNow interrupts a running update task and discards queued ones. The isFinishing
        // check in that task covers a task that has already received its reply.
        appApiExecutor.shutdownNow()

        if (receiverRegistered) {
            unregisterReceiver(mediaControlReceiver)
            receiverRegistered = false
        }

        networkCallback?.let {

            if (networkCallbackRegistered) {

                try {
                    // Unregistering can throw, for example if the callback is not registered. The
                    // exception is printed and teardown continues.
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (error: Exception) {
                    error.printStackTrace()
                }

                networkCallbackRegistered = false
            }
        }

        webView.destroy()

        super.onDestroy()
    }
}
