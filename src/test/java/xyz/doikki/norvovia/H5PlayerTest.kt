/*
 * Exercises the IH5Player that export.CreateNorvoVia builds on a NorvoViaView: JSON setters and
 * getters, failover from one source to the next, the PlayerWARN event once all sources fail, and
 * real playback of a made-up HLS VOD. setUp makes every request hang and the Android media player
 * report no media, so a source plays only when a test swaps in MadeUpHls's dispatcher. The
 * listener records events and time updates in lists the tests read. idleUntil steps the
 * Robolectric main looper so that timeouts and loads can move forward.
 */
package xyz.doikki.norvovia

import android.app.Activity
import belletor.InitConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import zendelin.ZendeLin
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class H5PlayerTest {
    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    private val times = mutableListOf<Long>()
    private var onEvent: (String) -> Unit = {}
    private val view = NorvoViaView(RuntimeEnvironment.getApplication())
    private lateinit var h5: IH5Player

    @Before
    fun setUp() {
        // Unless a test serves a stream, the streams never answer, so no source ever plays, with ExoPlayer
        // nor with Android's player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, -1) }
        // Each request gets no response at all, so a source can only end through the player's own
        // timeouts.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        }
        // The player is created only after Init has been called with the console appender and the
        // prod env.
        export.Init(InitConfig().apply { appenders = listOf(ZendeLin.APPENDER_CONSOLE) },
            """{"env":"prod","appenders":["ConsoleAppender"]}""")
        h5 = export.CreateNorvoVia(view)
        // The listener is registered before any play, so no early event is lost.
        h5.SetOnH5EventListener(object : IH5Player.H5EventListener {
            override fun OnEvent(event: String) {
                events += event
                onEvent(event)
            }
            override fun OnStat(stat: String) {}
            override fun OnTimeUpdate(time: Long) {
                times += time
            }
            override fun OnError(code: Int, msg: String) {}
        })
    }

    @After
    fun tearDown() {
        h5.destroy()
        server.shutdown()
    }

    /**
     * Each name gets its own playlist path: url("a") ends in /a/live.m3u8. The tests compare the
     * src that get_currentsource reports with this value.
     */
    private fun url(name: String) = server.url("/$name/live.m3u8").toString()

    @Test
    fun settingsGivenBeforePlayReachThePlayerAndTheGettersReadThem() {
        // Each setter takes JSON and returns whether it accepted the value. The value must sit
        // under its own key, which is why "vol" is rejected, and the text must parse. set_loop
        // accepts the string "true".
        assertTrue(h5.set_volume("""{"volume":0.5}"""))
        assertTrue(h5.set_muted("""{"muted":true}"""))
        assertTrue(h5.set_loop("""{"loop":"true"}"""))
        assertFalse(h5.set_volume("""{"vol":1}"""))
        assertFalse(h5.set_muted("not json"))
        // Before any source is set, get_currentsource reports an empty object.
        assertEquals("{}", h5.get_currentsource())

        // The settings above were given before any source or play, yet after play the getters
        // report them, even though the hanging stream never starts.
        h5.setSources(listOf(PlayerSource(url("a"), PlayerSource.TYPE_HLS)))
        h5.play()

        assertEquals(0.5, JSONObject(h5.get_volume()).getDouble("volume"), 1e-6)
        assertTrue(JSONObject(h5.get_muted()).getBoolean("muted"))
        assertTrue(JSONObject(h5.get_loop()).getBoolean("loop"))
        assertFalse(JSONObject(h5.get_pause()).getBoolean("pause"))
        assertEquals(0L, JSONObject(h5.get_currentTime()).getLong("currentTime"))
        val source = JSONObject(h5.get_currentsource())
        assertEquals(url("a"), source.getString("src"))
        // TYPE_HLS reads back as "hls", and index is the source's position in the list given to
        // setSources.
        assertEquals("hls", source.getString("type"))
        assertEquals(0, source.getInt("index"))
    }

    @Test
    fun aSourceThatNeverPlaysGivesWayToTheNextAndThePageHearsOnlyWhenAllFailed() {
        // Both sources hang. Right after play no "waiting" event has been sent.
        h5.setSources(listOf(PlayerSource(url("a"), PlayerSource.TYPE_HLS), PlayerSource(url("b"), PlayerSource.TYPE_HLS)))
        h5.play()
        assertTrue(events.contains("waiting").not())

        // When a times out, the player moves on to b at index 1 without telling the page. Only
        // once b has failed as well does PlayerWARN arrive and get_currentsource go back to "{}".
        idleUntil { JSONObject(h5.get_currentsource()).optString("src") == url("b") }
        assertEquals(1, JSONObject(h5.get_currentsource()).getInt("index"))
        assertFalse(events.contains("PlayerWARN"))

        idleUntil { events.contains("PlayerWARN") }
        assertEquals("{}", h5.get_currentsource())
    }

    @Test
    fun aPageThatPlaysAgainOnTheWarningStartsItsSourcesAgain() {
        h5.setSources(listOf(PlayerSource(url("a"), PlayerSource.TYPE_HLS)))
        var retried = false
        // The page calls play once, on the first PlayerWARN; the flag stops a second warning from
        // starting yet another round.
        onEvent = { if (it == "PlayerWARN" && !retried) { retried = true; h5.play() } }
        h5.play()

        idleUntil { retried }
        // Playing again after the warning starts over from the first source, a.
        assertEquals(url("a"), JSONObject(h5.get_currentsource()).optString("src"))
    }

    @Test
    fun beforeAnythingPlaysTheCommandsDoNothingAndTheGettersReadWhatNoPlayerHas() {
        h5.pause()
        h5.resume()
        // SWITCH_PLAYER, pause and resume all come before any player exists, and the WebRTC source
        // does not start one either.
        h5.SendEvent(IPlayer.PlayerEvent.SWITCH_PLAYER, """{"playerType":"ijk"}""")
        h5.setSources(listOf(PlayerSource(url("rtc"), PlayerSource.TYPE_WEBRTC)))
        h5.play()

        val read = listOf(h5.get_currentTime(), h5.get_duration(), h5.get_volume(), h5.get_muted(), h5.get_videoWidth(),
            h5.get_videoHeight(), h5.get_loop(), h5.get_speed(), h5.get_buffered())
        // Each getter reports its default: position, duration and size are 0, volume and speed are
        // 1, muted and loop are false, and buffered is an empty object.
        assertEquals("""{"currentTime":0} {"duration":0} {"volume":1} {"muted":false} {"videoWidth":0} {"videoHeight":0} """ +
            """{"loop":false} {"speed":1} {}""", read.joinToString(" "))
        assertEquals("{}", h5.get_currentsource())
    }

    /** A made-up VOD of 4 segments that ExoPlayer plays, on a view the page shows. */
    private fun playMadeUpVod() {
        // Replaces the hanging dispatcher with a made-up VOD of segments 0 to 3, which is 8 s at 2
        // s per segment, closed with an end tag.
        server.dispatcher = MadeUpHls.dispatcher { MadeUpHls.playlist(0, 4, vod = true) }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        h5.setSources(listOf(PlayerSource(server.url("/vod.m3u8").toString(), PlayerSource.TYPE_HLS)))
        h5.play()
    }

    @Test
    fun anHlsSourcePlaysOnItsOwnAndThePageCanPauseIt() {
        playMadeUpVod()
        // Steps of 100 ms give finer steps than the default. Once the page reads 2 s, at least one
        // time update of 1 s or more has also reached the listener.
        idleUntil(stepMs = 100) { JSONObject(h5.get_currentTime()).getLong("currentTime") >= 2 }
        assertTrue(times.last() >= 1)

        // Pausing shows at once in get_pause and is the most recent event sent.
        h5.pause()
        assertTrue(JSONObject(h5.get_pause()).getBoolean("pause"))
        assertEquals("pause", events.last())
    }

    @Test
    fun aSpeedSetBeforePlayHoldsOnceItPlays() {
        // The speed is set before there is any source, and it still reads 1.5 once "playing" has
        // been sent.
        assertTrue(h5.set_speed("""{"speed":1.5}"""))
        playMadeUpVod()
        idleUntil(stepMs = 100) { events.contains("playing") }
        assertEquals(1.5, JSONObject(h5.get_speed()).getDouble("speed"), 1e-6)
    }

    /** Moves the clock a step at a time, up to 60 steps, until the condition holds; loads answer in between. */
    private fun idleUntil(stepMs: Long = 1000, condition: () -> Boolean) {
        // With the default 1000 ms step, 60 steps move the clock by up to a minute. The 20 ms real
        // sleep lets loads on other threads answer. The final assert fails the test if the
        // condition never held.
        for (i in 0 until 60) {
            if (condition()) return
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertTrue(condition())
    }
}
