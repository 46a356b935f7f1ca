/*
 * Connects the bridge that MainActivity exposes to the page with LanviroMediaService. `update`
 * plays the page's role, then hands the recorded service-start intent to a ServiceController that
 * is built once and reused, so the service keeps its state across deliveries. The notification,
 * metadata and playback state are read from the shadows and from MediaSessionCompat's private
 * fields. The page-control intents and session callbacks are checked by the last script evaluated
 * in the WebView.
 */
package com.lanviro.twa

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.PortalStub

/**
 * The page's updates reach LanviroMediaService, and its notification and session
 * controls reach the page. Robolectric records the intents that the app starts its service with;
 * the tests deliver them to the service as Android would. Robolectric's platform media session
 * keeps nothing, so the session is read and called through MediaSessionCompat's own state.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTest {

    private val activity = Host.launch().get()
    /**
     * The bridge is looked up by the name under which it was registered on the WebView.
     */
    private val bridge = Host.shadowWebView(activity)
        .getJavascriptInterface("LanviroMediaBridge") as MainActivity.AndroidMediaBridge
    /**
     * Stays null until the first delivered intent creates the service.
     */
    private var service: ServiceController<LanviroMediaService>? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page's update, then delivery of the intent that it started the service with; false if none. */
    private fun update(playing: Boolean = true, artwork: String = "", position: Double = 30000.0): Boolean {
        // Positions are doubles; in the first test, 30000.7 ms is stored in the playback state as
        // 30000.
        bridge.updateMedia("One", "Artist A", artwork, 200000.0, playing, position)
        // `nextStartedService` consumes the intent. Null means this update did not start the
        // service.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return false
        deliver(intent)
        return true
    }

    private fun deliver(intent: Intent) {
        val controller = service
        if (controller == null) {
            // The first delivery creates the service with start id 1. Later deliveries reuse the
            // same instance with start id 2.
            service = Robolectric.buildService(LanviroMediaService::class.java, intent).create().startCommand(0, 1)
        } else {
            controller.withIntent(intent).startCommand(0, 2)
        }
        // Idling lets the service finish what it posted to the main thread.
        idle()
    }

    /**
     * Notification id 1201 is read from the notification manager, falling back to the service's
     * last foreground notification.
     */
    private fun notification(): Notification =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1201)
            ?: shadowOf(service!!.get()).lastForegroundNotification

    /**
     * The session sits in the service's `mediaSession` field, and its state sits in the `mImpl`
     * field inside that.
     */
    private fun session(): Any =
        Host.privateField(Host.privateField(service!!.get(), "mediaSession")!!, "mImpl")!!

    private fun metadata() = Host.privateField(session(), "mMetadata") as MediaMetadataCompat

    private fun playbackState() = Host.privateField(session(), "mPlaybackState") as PlaybackStateCompat

    private fun sessionCallback() = Host.privateField(session(), "mCallback") as MediaSessionCompat.Callback

    private fun lastScript(): String = Host.shadowWebView(activity).lastEvaluatedJavascript

    @Test
    fun aPlayingUpdateStartsTheServiceWithAMediaNotification() {
        assertTrue(update(position = 30000.7))

        assertEquals(1201, shadowOf(service!!.get()).lastForegroundNotificationId)
        val notification = notification()
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Artist A", notification.extras.getString(Notification.EXTRA_TEXT))
        // The template must be the platform's MediaStyle.
        assertEquals("android.app.Notification\$MediaStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })
        assertEquals("One", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Artist A", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(200000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().state)
        assertEquals(30000, playbackState().position)
    }

    @Test
    fun aPausedFirstUpdateStartsNothingAndLaterUpdatesRepost() {
        // A paused update with no service running starts nothing.
        assertEquals(false, update(playing = false))

        assertTrue(update())
        assertTrue(update(playing = false, position = 45000.0))

        // The middle action follows the last update: Pause while playing, Play while paused.
        assertEquals(listOf("Previous", "Play", "Next"), notification().actions.map { it.title.toString() })
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().state)
        assertEquals(45000, playbackState().position)
    }

    @Test
    fun artworkIsFetchedOverHttpsFromTheImageHostOnly() {
        // The stub must be running for the cover to be fetched; the first update starts the
        // service.
        PortalStub.start(PortalStub.RELEASE)
        update()

        // Plain http and other hosts are refused. After the executor drains, neither the
        // notification nor the metadata has artwork.
        for (elsewhere in listOf("http://images.example/cover.png", "https://elsewhere.example/cover.png")) {
            update(artwork = elsewhere)
            Host.finishWork(service!!.get(), "executor")
            assertNull(notification().getLargeIcon())
            assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
        }

        update(artwork = "https://images.example/cover.png")
        Host.finishWork(service!!.get(), "executor")
        // The fetched cover loads as a 32-pixel-wide icon.
        assertEquals(32, notification().getLargeIcon().loadDrawable(activity)!!.intrinsicWidth)
        assertNotNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
    }

    @Test
    fun notificationButtonsReachThePage() {
        update()
        // Each action's PendingIntent keeps its intent; delivering that intent back to the service
        // plays the part of a tap.
        val (previous, pause, next) = notification().actions.map { shadowOf(it.actionIntent).savedIntent }

        deliver(previous)
        assertTrue(lastScript().contains("window.playlist.prev();"))
        deliver(pause)
        assertTrue(lastScript().contains("window.playlist.pause();"))
        deliver(next)
        assertTrue(lastScript().contains("window.playlist.next();"))

        update(playing = false)
        // When paused, the middle action sends play instead of pause.
        deliver(shadowOf(notification().actions[1].actionIntent).savedIntent)
        assertTrue(lastScript().contains("window.playlist.player.play();"))
    }

    @Test
    fun sessionCallbacksReachThePageWithSeeksInSeconds() {
        update()
        val callback = sessionCallback()

        // A seek to 95000 ms reaches the page as 95.0 s.
        val calls = listOf<Pair<() -> Unit, String>>(
            callback::onPlay to "window.playlist.player.play();",
            callback::onPause to "window.playlist.pause();",
            callback::onSkipToNext to "window.playlist.next();",
            callback::onSkipToPrevious to "window.playlist.prev();",
            { callback.onSeekTo(95000) } to "window.playlist.player.currentTime = 95.0;"
        )
        for ((call, script) in calls) {
            call()
            // The callbacks post their work, so the main looper is idled before reading the
            // script.
            idle()
            assertTrue(script, lastScript().contains(script))
        }
    }

    @Test
    fun swipingTheTaskAwayPausesRemovesTheNotificationAndStopsTheService() {
        update()

        // Removing the task with a null intent pauses the page, leaves the foreground, removes the
        // notification and stops the service.
        service!!.get().onTaskRemoved(null)
        idle()

        assertTrue(lastScript().contains("window.playlist.pause();"))
        val shadowService = shadowOf(service!!.get())
        assertTrue(shadowService.isForegroundStopped)
        assertTrue(shadowService.notificationShouldRemoved)
        assertTrue(shadowService.isStoppedBySelf)
    }
}
