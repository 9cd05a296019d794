/*
 * Checks VideoPlayer through the process-wide APSMediaPlayer object it drives. Each test launches
 * the activity with launch, moves emulated time with Host.advance, and reads the player's current
 * unit, renderer, playback state and the view tagged "subtitle". A JDK HttpServer on a free
 * loopback port runs around each test. It serves the SRT text only at /cues.srt, so any other
 * path, such as /missing.srt, gets the server's 404.
 */
package fr.obbetro.artevod.player.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.NativeRenderer;
import com.minevel.utilities.VPUtilities;
import com.norrotec.cast.example.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Two cues with CRLF endings: the first runs from 0 to 2 s, and the second from 4 to 6 s on
     * two text lines, which the cue test expects joined as "Second cue".
     */
    private static final String SRT = "1\r\n00:00:00,000 --> 00:00:02,000\r\nFirst cue\r\n\r\n"
            + "2\r\n00:00:04,000 --> 00:00:06,000\r\nSecond\r\ncue\r\n";

    private final APSMediaPlayer player = APSMediaPlayer.getInstance();
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // player is the shared getInstance object that earlier tests also drove, so finish() is
        // called on it before any new launch.
        player.finish();
        Host.media(10000);
        // Port 0 lets the system pick a free port, which url reads back through getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cues.srt", exchange -> {
            byte[] body = SRT.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The activity with the data path "/video|subtitles" ("/video" without subtitles), URL-encoded as
     * the activity decodes it.
     */
    private ActivityController<VideoPlayer> launch(String video, String subtitles) throws Exception {
        Uri data = video == null ? null
                : Uri.parse("vod://play/"
                        + URLEncoder.encode(subtitles == null ? video : video + "|" + subtitles, "UTF-8"));
        return Robolectric.buildActivity(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, data)).setup();
    }

    private String subtitle() {
        return ((TextView) player.viewController().findViewWithTag("subtitle")).getText().toString();
    }

    @Test
    public void playsTheVideoOfTheDataPath() throws Exception {
        // The subtitles part is the literal text "null", which the subtitlesUrl assertion expects
        // to mean no subtitles.
        VideoPlayer activity = launch(url("/video?id=7"), "null").get();
        host.advance(1500);

        // The unit URL is the data URL with "&.m3u8" appended, even when the URL has no query, as
        // the next test shows.
        assertEquals(url("/video?id=7") + "&.m3u8", player._currentUnit.url);
        assertNull(player._currentUnit.subtitlesUrl);
        assertTrue(player.currentRenderer() instanceof NativeRenderer);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
        assertTrue(player.currentRenderer().getCurrentPosition() >= 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoVideo).getVisibility());
        assertEquals("", subtitle());
    }

    @Test
    public void aPathWithoutTheSubtitlesPartPlaysTheVideoWithoutSubtitles() throws Exception {
        launch(url("/video"), null);
        host.advance(1000);

        assertEquals(url("/video") + "&.m3u8", player._currentUnit.url);
        assertNull(player._currentUnit.subtitlesUrl);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
    }

    @Test
    public void showsTheSubRipCuesAtTheirTimes() throws Exception {
        launch(url("/video"), url("/cues.srt"));
        // The cue file comes over real HTTP, so this waits in wall-clock time for at most 250
        // rounds of 20 ms, about 5 s. Each round idles the main looper so that results posted to
        // it reach the view.
        for (int i = 0; i < 250 && subtitle().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("First cue", subtitle());
        // Starting from the first cue at about 0 s, 3000 ms lands near 3 s, in the gap between 2
        // and 4 s. The 2000 ms after it land near 5 s, inside the second cue.
        host.advance(3000);
        assertEquals("", subtitle());
        host.advance(2000);
        assertEquals("Second cue", subtitle());
    }

    @Test
    public void unreadableSubtitlesGiveNoneAndTheVideoStillPlays() throws Exception {
        launch(url("/video"), url("/missing.srt"));
        // Real time for the 404 reply to arrive before emulated time moves on.
        Thread.sleep(300);
        host.advance(1500);

        assertEquals("", subtitle());
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
    }

    @Test
    public void noDataShowsTheNoVideoTextAndPlaysNothing() throws Exception {
        ActivityController<VideoPlayer> controller = launch(null, null);
        controller.pause().resume();
        host.advance(1000);

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.textViewNoVideo).getVisibility());
        assertNull(player.currentRenderer());
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped, player.playbackState());
    }

    @Test
    public void leavingPausesReturningResumesRotationResizesBackEnds() throws Exception {
        ActivityController<VideoPlayer> controller = launch(url("/video"), "null");
        host.advance(1000);

        controller.pause();
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, player.playbackState());
        controller.resume();
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());

        int portraitWidth = player.viewController().getLayoutParams().width;
        // Switching the qualifiers to landscape and passing the new configuration to the activity
        // is expected to resize both the player view and its renderer view to the VPUtilities
        // screen size.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = controller.get().getResources().getConfiguration();
        controller.configurationChange(landscape);
        assertEquals(VPUtilities.getWidth(), player.viewController().getLayoutParams().width);
        assertEquals(VPUtilities.getHeight(), player.viewController().getLayoutParams().height);
        assertTrue(VPUtilities.getWidth() > portraitWidth);
        assertEquals(VPUtilities.getWidth(), player.currentRenderer().getView().getLayoutParams().width);

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertNull(player.currentRenderer());
        // Back is expected to finish the activity, drop the renderer and kill the app's own
        // process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
