/*
 * Mirrors playback state reported by the rest of the app into an Android media session and a
 * media-style notification, and relays user transport commands back to the app as broadcasts
 * within the package. State arrives in ACTION_UPDATE start intents and is stored in the mutable
 * fields. updateSession then pushes it into session metadata and playback state, and
 * buildNotification turns it into the notification. Presses from session controllers or
 * notification buttons become ACTION_MEDIA_CONTROL broadcasts through sendControl, so nothing here
 * plays audio. onCreate must run first because it sets up the notification manager, the channel
 * and the session that every other method uses.
 */
package com.lanviro.twa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class LanviroMediaService : Service() {
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var notificationManager: NotificationManager
    /**
     * Runs artwork downloads one at a time, in request order. Its shutdown state also tells the
     * main-thread callback in loadArtwork that the service has been destroyed.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * An empty value means no artwork. Each update compares its artwork extra against this value,
     * so only a changed URL resets the bitmap and starts a download.
     */
    private var artworkUrl: String = ""
    private var artworkBitmap: Bitmap? = null
    /**
     * Defaults shown until an update supplies a title or artist. They also persist when later
     * updates leave those extras out.
     */
    private var songTitle: String = "Lanviro"
    private var artistName: String = "در حال پخش"
    private var durationMs: Long = 0L
    private var positionMs: Long = 0L
    private var isPlaying: Boolean = false
    /**
     * Records that startForeground has already been called. That call happens once, and later
     * changes only re-post the notification under the same id.
     */
    private var isForeground: Boolean = false

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()

        mediaSession = MediaSessionCompat(this, "LanviroMediaSession")
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        // Every callback only forwards a command string to the app; seeking also passes the target
        // position in milliseconds. Session state changes only when a later ACTION_UPDATE reports
        // it.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                sendControl("play")
            }

            override fun onPause() {
                sendControl("pause")
            }

            override fun onSkipToNext() {
                sendControl("next")
            }

            override fun onSkipToPrevious() {
                sendControl("previous")
            }

            override fun onSeekTo(pos: Long) {
                sendControl("seek", pos)
            }
        })
        mediaSession.isActive = true
        // Publishes default metadata and a paused state, so controllers see a valid session before
        // the first update arrives.
        updateSession()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, changes nothing.
        val incomingIntent = intent ?: return START_STICKY

        when (incomingIntent.action) {
            ACTION_UPDATE -> {
                // Missing extras keep their previous values, because the current field is the
                // default for each lookup. A partial update therefore changes only what it
                // includes.
                songTitle = incomingIntent.getStringExtra(EXTRA_TITLE) ?: songTitle
                artistName = incomingIntent.getStringExtra(EXTRA_ARTIST) ?: artistName
                durationMs = incomingIntent.getLongExtra(EXTRA_DURATION, durationMs)
                positionMs = incomingIntent.getLongExtra(EXTRA_POSITION, positionMs)
                isPlaying = incomingIntent.getBooleanExtra(EXTRA_PLAYING, isPlaying)

                // Unlike the other extras, a missing artwork extra becomes empty. For example, an
                // update without artwork that follows one with a URL sets artworkUrl to empty and
                // clears the bitmap without downloading anything.
                val nextArtwork = incomingIntent.getStringExtra(EXTRA_ARTWORK) ?: ""
                if (nextArtwork != artworkUrl) {
                    artworkUrl = nextArtwork
                    // Cleared at once so the previous song's artwork is not shown while the new
                    // image loads.
                    artworkBitmap = null
                    if (artworkUrl.isNotBlank()) {
                        loadArtwork(artworkUrl)
                    }
                }

                updateSession()
                // The service enters the foreground only while playing. A paused update before any
                // playback posts nothing. A pause after entering the foreground keeps the service
                // there but re-posts a notification that is no longer ongoing.
                if (isPlaying) {
                    if (!isForeground) {
                        startForeground(NOTIFICATION_ID, buildNotification())
                        isForeground = true
                    } else {
                        notificationManager.notify(NOTIFICATION_ID, buildNotification())
                    }
                } else if (isForeground) {
                    notificationManager.notify(NOTIFICATION_ID, buildNotification())
                }
            }
            // Notification buttons arrive here through servicePendingIntent and are forwarded like
            // session callbacks, without changing isPlaying.
            ACTION_PLAY -> sendControl("play")
            ACTION_PAUSE -> sendControl("pause")
            ACTION_NEXT -> sendControl("next")
            ACTION_PREVIOUS -> sendControl("previous")
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Asks the app to pause, removes the notification, deactivates the session and stops the
     * service. Releasing the session is left to onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        sendControl("pause")
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForeground = false
        }
        mediaSession.isActive = false
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Interrupts any pending download and makes isShutdown true, which makes an already posted
        // artwork callback do nothing.
        executor.shutdownNow()
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Any exception, non-200 response or undecodable image leaves the artwork unset without
     * retrying. Redirects are not followed, so a 3xx response also counts as a failure.
     */
    private fun loadArtwork(imageUrl: String) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(imageUrl)
                // Artwork is only fetched over HTTPS from the app's own host.
                if (url.protocol != "https" || url.host != "images.example") return@execute
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    instanceFollowRedirects = false
                    connect()
                }
                if (connection.responseCode != 200) return@execute
                connection.inputStream.use { input ->
                    val bitmap = BitmapFactory.decodeStream(input) ?: return@execute
                    mainHandler.post {
                        // Drops a download that finished after the artwork URL changed, so a slow
                        // fetch never overwrites newer artwork, or after the service was destroyed,
                        // so the released session and a dead service's notification stay untouched.
                        if (artworkUrl == imageUrl && !executor.isShutdown) {
                            artworkBitmap = bitmap
                            updateSession()
                            if (isForeground) {
                                notificationManager.notify(NOTIFICATION_ID, buildNotification())
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Rebuilds the full metadata on each call. The art keys are left out when there is no bitmap,
     * which removes previously shown artwork.
     */
    private fun updateSession() {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)

        artworkBitmap?.let {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it)
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
        }
        mediaSession.setMetadata(metadata.build())

        // A speed of 1 lets controllers advance the position from positionMs on their own; a speed
        // of 0 freezes it while paused.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, positionMs, if (isPlaying) 1F else 0F)
                .build()
        )
    }

    private fun buildNotification(): Notification {
        val previousIntent = servicePendingIntent(ACTION_PREVIOUS)
        // The middle button sends pause or play depending on isPlaying, so the notification must
        // be rebuilt after each state change.
        val playbackIntent = servicePendingIntent(if (isPlaying) ACTION_PAUSE else ACTION_PLAY)
        val nextIntent = servicePendingIntent(ACTION_NEXT)
        // Null when the package has no launch intent, and then tapping the notification opens
        // nothing.
        val activityIntent = packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
            PendingIntent.getActivity(
                this,
                100,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // Falls back to a system drawable when the application has no icon resource, which is
        // reported as 0.
        val iconResource = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(iconResource)
            .setContentTitle(songTitle)
            .setContentText(artistName)
            .setContentIntent(activityIntent)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(isPlaying)
            .addAction(android.R.drawable.ic_media_previous, "Previous", previousIntent)
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "Pause" else "Play",
                playbackIntent
            )
            .addAction(android.R.drawable.ic_media_next, "Next", nextIntent)

        artworkBitmap?.let { builder.setLargeIcon(it) }

        // Indices 0, 1 and 2 show previous, play/pause and next in the collapsed view, in the
        // order the actions were added.
        return builder
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    private fun servicePendingIntent(action: String): PendingIntent {
        val intent = Intent(this, LanviroMediaService::class.java).setAction(action)
        // Each action gets its own request code, for example ACTION_PAUSE maps to 103. Any other
        // action shares 105.
        val requestCode = when (action) {
            ACTION_PREVIOUS -> 101
            ACTION_PLAY -> 102
            ACTION_PAUSE -> 103
            ACTION_NEXT -> 104
            else -> 105
        }
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * setPackage limits delivery to receivers in this app. A position is always attached, and it
     * is 0 for every command except seek.
     */
    private fun sendControl(command: String, position: Long = 0L) {
        val controlIntent = Intent(ACTION_MEDIA_CONTROL)
            .setPackage(packageName)
            .putExtra(EXTRA_COMMAND, command)
            .putExtra(EXTRA_POSITION, position)
        sendBroadcast(controlIntent)
    }

    /**
     * Low importance makes the notification silent. The channel must exist before the first
     * notification is posted, which is why onCreate creates it first.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Lanviro Music",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "کنترل پخش موسیقی آواپدیا"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Every ACTION_* value except ACTION_MEDIA_CONTROL is accepted by onStartCommand;
     * ACTION_MEDIA_CONTROL is only sent. EXTRA_POSITION is used both in incoming updates and in
     * outgoing seek broadcasts.
     */
    companion object {
        const val ACTION_UPDATE = "com.lanviro.player.UPDATE"
        const val ACTION_PLAY = "com.lanviro.player.PLAY"
        const val ACTION_PAUSE = "com.lanviro.player.PAUSE"
        const val ACTION_NEXT = "com.lanviro.player.NEXT"
        const val ACTION_PREVIOUS = "com.lanviro.player.PREVIOUS"
        const val ACTION_MEDIA_CONTROL = "com.lanviro.player.MEDIA_CONTROL"

        const val EXTRA_TITLE = "title"
        const val EXTRA_ARTIST = "artist"
        const val EXTRA_ARTWORK = "artwork"
        const val EXTRA_DURATION = "duration"
        const val EXTRA_POSITION = "position"
        const val EXTRA_PLAYING = "playing"
        const val EXTRA_COMMAND = "command"

        private const val CHANNEL_ID = "lanviro_music_channel"
        /**
         * One fixed id, so startForeground and every notify call replace the same single
         * notification.
         */
        private const val NOTIFICATION_ID = 1201
    }
}
