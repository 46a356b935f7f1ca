/*
 * Runs MainActivity's bottom-player script inside the player page in headless Chromium and checks
 * what the player shows and what it reports to LanviroMediaBridge. `run` appends a harness to the
 * page that records every bridge call, runs each step as JavaScript and takes a snapshot 600 ms
 * later. At the end it writes all snapshots as JSON into a `<pre id="result">` element. Chromium
 * dumps the DOM, and `run` parses that element back into one JSONObject per step. The tests
 * compare the snapshots field by field, and compare bridge calls against arrays built by `call`.
 */
package com.lanviro.twa

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * MainActivity's bottom-player script on the stand-in portal page (stubs/player), run in
 * headless Chromium, the engine of Android's WebView. Each step runs a second after the last, and
 * what the player shows and the last call to LanviroMediaBridge are read 600 ms later.
 */
class BottomPlayerTest {

    /**
     * The user agent ends with the LanviroAndroidApp marker; the last test drops the marker and
     * expects the script to add nothing.
     */
    private val appUserAgent = "Mozilla/5.0 (Linux; Android 15) Chrome/130 Mobile LanviroAndroidApp"

    private fun playerScript(): String {
        // The script is a private field read by reflection; `get(null)` reads it as a static
        // field, so no activity is needed.
        val field = MainActivity::class.java.getDeclaredField("BOTTOM_PLAYER_SCRIPT")
        field.isAccessible = true
        return field.get(null) as String
    }

    /**
     * Step i runs at 1000·i+100 ms and is snapshotted at 1000·i+700 ms; the result is written at
     * 1000·n ms. With six steps, the last runs at 5100, its snapshot at 5700, the result at 6000,
     * inside a budget of 6500.
     */
    private fun run(userAgent: String, vararg steps: String): List<JSONObject> {
        // The harness replaces `</body>`, so the bridge recorder is defined before the player
        // script runs. The steps arrive as a JSON array of source strings, each run through `new
        // Function`. When the player element is absent, a snapshot holds only the call count.
        val harness = """
            <script>
            var calls = [];
            window.LanviroMediaBridge = { updateMedia: function () { calls.push([].slice.call(arguments)); } };
            </script>
            <script>${playerScript()}</script>
            <script>
            (function () {
                var steps = ${JSONArray(steps.toList())}, out = [];
                function q(s) { return document.querySelector('#lanviro-bottom-player ' + s); }
                window.click = function (s) { q(s).click(); };
                function snap() {
                    var p = document.getElementById('lanviro-bottom-player');
                    out.push(!p ? { calls: calls.length } : {
                        display: p.style.display, title: q('.avp-title').textContent,
                        artist: q('.avp-artist').textContent, cover: q('.avp-cover').getAttribute('src'),
                        current: q('.avp-current-time').textContent, duration: q('.avp-duration').textContent,
                        seek: q('.avp-seek').value, button: q('.avp-play').textContent.trim(),
                        paused: playlist.player.paused, time: playlist.player.currentTime,
                        call: calls[calls.length - 1]
                    });
                }
                steps.forEach(function (step, i) {
                    setTimeout(function () { new Function(step)(); }, 1000 * i + 100);
                    setTimeout(snap, 1000 * i + 700);
                });
                setTimeout(function () {
                    var pre = document.createElement('pre');
                    pre.id = 'result';
                    pre.textContent = JSON.stringify(out);
                    document.body.appendChild(pre);
                }, 1000 * steps.length);
            })();
            </script>
            </body>"""
        // The temporary directory holds both the page and a fresh Chromium profile, so runs share
        // no browser state.
        val dir = Files.createTempDirectory("bottom-player").toFile()
        val page = File(dir, "page.html")
        // The page path is relative to the working directory. `replace` swaps every `</body>` in
        // the page for the harness.
        page.writeText(File("stubs/player/index.html").readText().replace("</body>", harness))

        // The host-resolver rule makes every host lookup fail, so nothing leaves the machine. The
        // virtual-time budget advances timers without real waiting. `--dump-dom` prints the
        // serialized DOM once that budget is spent.
        val chromium = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
            "--no-first-run", "--disable-background-networking", "--disable-component-update",
            "--disable-sync", "--host-resolver-rules=MAP * ~NOTFOUND",
            "--user-data-dir=" + File(dir, "profile"), "--user-agent=$userAgent",
            "--virtual-time-budget=" + (1000 * steps.size + 500), "--dump-dom", page.toURI().toString()
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Stdout is read to its end before `waitFor`, so a full pipe cannot stall Chromium; stderr
        // is discarded.
        val dom = chromium.inputStream.bufferedReader().readText()
        chromium.waitFor(60, TimeUnit.SECONDS)

        // The dumped DOM escapes the JSON text. `&amp;` is undone last so that `&amp;lt;` becomes
        // `&lt;` and not `<`. The regex has no DOTALL flag, which works because `JSON.stringify`
        // writes one line. The `!!` fails the test when no result element was written.
        val result = Regex("<pre id=\"result\">(.*?)</pre>").find(dom)!!.groupValues[1]
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        val snapshots = JSONArray(result)
        return (0 until snapshots.length()).map { snapshots.getJSONObject(it) }
    }

    /**
     * Builds the JSON text of an expected bridge call; for example, `call("One", 200000, false)`
     * gives `["One",200000,false]`. It is compared as text, so order and number form must match.
     */
    private fun call(vararg values: Any) = JSONArray(values.toList()).toString()

    @Test
    fun showsTheCurrentTrackAndReportsItToTheBridge() {
        // One step gives exactly one snapshot, which `single()` requires.
        val shown = run(appUserAgent, "playlist.player.currentTime = 30").single()

        assertEquals("block", shown.getString("display"))
        assertEquals("One", shown.getString("title"))
        assertEquals("Artist A", shown.getString("artist"))
        assertEquals("https://images.example/cover.png", shown.getString("cover"))
        assertEquals("0:30", shown.getString("current"))
        assertEquals("3:20", shown.getString("duration"))
        // The slider runs to 1000: 30 s of a 200 s track is 30 / 200 · 1000 = 150.
        assertEquals("150", shown.getString("seek"))
        assertEquals("▶", shown.getString("button"))
        // The bridge arguments are title, artist, cover, duration in ms, playing, and position in
        // ms: 200 s gives 200000 and 30 s gives 30000.
        assertEquals(call("One", "Artist A", "https://images.example/cover.png", 200000, false, 30000),
            shown.getJSONArray("call").toString())
    }

    @Test
    fun playPauseNextPreviousAndADroppedSeekActOnThePlaylist() {
        // Six steps yield six snapshots; destructuring the sixth relies on the `component6`
        // defined at the end of the class.
        val (playing, paused, next, previous, dragging, dropped) = run(
            appUserAgent,
            "click('.avp-play')",
            "click('.avp-play')",
            "click('.avp-next')",
            "click('.avp-prev')",
            "playlist.pause(); var s = document.querySelector('.avp-seek'); s.value = 500;" +
                " s.dispatchEvent(new Event('input'));",
            "document.querySelector('.avp-seek').dispatchEvent(new Event('change'))"
        )

        assertEquals(false, playing.getBoolean("paused"))
        assertEquals("Ⅱ", playing.getString("button"))
        assertEquals(true, playing.getJSONArray("call").getBoolean(4))
        assertEquals(true, paused.getBoolean("paused"))
        assertEquals("▶", paused.getString("button"))

        assertEquals("Two", next.getString("title"))
        assertEquals("U2", next.getString("artist"))
        assertEquals("2:00", next.getString("duration"))
        // Track Two has an empty cover. The sixth element (position) is removed before comparing,
        // so only the other five are checked.
        assertEquals(call("Two", "U2", "", 120000, true),
            JSONArray(next.getJSONArray("call").toString()).apply { remove(5) }.toString())
        assertEquals("One", previous.getString("title"))

        // While the slider is held, the timer leaves its value alone.
        assertEquals("500", dragging.getString("seek"))
        // Dropping the slider at 500 of 1000 on a 200 s track seeks to 500 / 1000 · 200 = 100 s,
        // shown as 1:40.
        assertEquals(100.0, dropped.getDouble("time"), 0.0)
        assertEquals("1:40", dropped.getString("current"))
        assertEquals(call("One", "Artist A", "https://images.example/cover.png", 200000, false, 100000),
            dropped.getJSONArray("call").toString())
    }

    @Test
    fun withoutTheUserAgentMarkerNothingIsAdded() {
        // An empty step still produces one snapshot. Without the marker the player element is
        // absent, so only the call count is recorded.
        val page = run("Mozilla/5.0 (X11; Linux x86_64) Chrome/130", "").single()

        assertEquals(0, page.getInt("calls"))
        assertFalse(page.has("display"))
    }

    /**
     * Kotlin's standard library supplies list destructuring only up to `component5`.
     */
    private operator fun <T> List<T>.component6() = this[5]
}
