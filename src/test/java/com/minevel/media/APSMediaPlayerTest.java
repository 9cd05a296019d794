/*
 * Drives the APSMediaPlayer from getInstance under Robolectric and checks its playlist timing,
 * HUD, tap controls, event delivery, JSON builder, SubRip parsing and surface sizing. setUp makes
 * every medium 3000 ms long with a 200 ms prepare, puts the player's view on a fresh activity and
 * records each tracking event as a "type key" string. Host.advance then moves emulated time in 100
 * ms steps, so timed behaviour can be asserted at fixed points. The broadcasts helper must be
 * called before the action it listens for, because LocalBroadcastManager matches receivers when a
 * broadcast is sent.
 */
package com.minevel.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.minevel.media.renderers.NativeRenderer;
import com.norrotec.cast.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APSMediaPlayerTest {

    private final APSMediaPlayer player = APSMediaPlayer.getInstance();
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        Host.media(3000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player.init(activity, true);
        activity.setContentView(player.viewController());
        // Records each event as its type, a space and the bundle's "key" string, empty when
        // absent; the playlist test's "PLAYLIST_FINISHED " with a trailing space comes from a
        // bundle without "key".
        player.addTrackingEventListener((type, bundle) -> events.add(type + " " + bundle.getString("key", "")));
    }

    /**
     * Registers a local receiver for the given actions and returns the live list it fills with
     * "action eventType"; eventType is the EXTRA_EVENT_TYPE extra, which prints as null when the
     * broadcast carries none.
     */
    private List<String> broadcasts(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra(APSMediaPlayer.EXTRA_EVENT_TYPE));
            }
        }, filter);
        return received;
    }

    /**
     * Parses a JSON program into units and hands them to the player; how the builder treats bad
     * input is checked in theBuilderReadsUnitsAndRejectsWhatIsNoProgram.
     */
    private void play(String program) {
        APSMediaBuilder builder = new APSMediaBuilder();
        builder.configureFromData(program);
        player.playMediaUnits(builder.mediaUnits());
    }

    private View hud() {
        return player.viewController().findViewWithTag("hud");
    }

    @Test
    public void playsUnitsInTurnFromTheirInitialTimeThenFinishes() {
        List<String> received = broadcasts(APSMediaPlayer.NOTIFICATION_PLAYLIST_FINISHED);
        // Unit 1 starts 1000 ms into a 3000 ms medium, so after its 200 ms prepare it has 2000 ms
        // to play and ends near 2200 ms; the check at 500 ms falls inside it, the check at 2500 ms
        // after the switch to unit 2.
        play("{\"content\":[{\"url\":\"http://a/1.mp4\",\"autoplay\":true,\"initialPlaybackTime\":1000},"
                + "{\"url\":\"http://a/2.mp4\",\"autoplay\":false}]}");
        host.advance(500);
        assertEquals("http://a/1.mp4", player._currentUnit.url);
        assertTrue(player.currentRenderer().getCurrentPosition() >= 1000);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());

        host.advance(2000);
        assertEquals("http://a/2.mp4", player._currentUnit.url);
        // Unit 2 has autoplay false, so it is loaded but waits paused, and its position stays 0
        // through another second with no event emitted.
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, player.playbackState());
        host.advance(1000);
        assertEquals(0, player.currentRenderer().getCurrentPosition());
        assertTrue(events.isEmpty());

        player.resumePlay();
        // 3100 ms covers the whole 3000 ms medium plus one 100 ms step, enough for the last unit
        // to end and the finish to be broadcast.
        host.advance(3100);
        assertEquals(Arrays.asList("PLAYLIST_FINISHED "), events);
        assertEquals(Arrays.asList(APSMediaPlayer.NOTIFICATION_PLAYLIST_FINISHED + " PLAYLIST_FINISHED"), received);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped, player.playbackState());
        // Calling next past the end of the playlist must not emit a second finish event.
        player.next();
        assertEquals(1, events.size());
    }

    @Test
    public void theHudShowsWhileAUnitLoadsOrBuffers() {
        // A 3000 ms medium with a 200 ms prepare and a 500 ms buffer underrun once playback
        // reaches 1000 ms.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3000, 200);
        media.scheduleBufferUnderrunAtOffset(1000, 500);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media);
        play("{\"content\":[{\"url\":\"http://a/1.mp4\",\"autoplay\":true}]}");
        // Expected: HUD shown during the prepare, hidden at 300 ms, shown at 1300 ms (position
        // about 1100, inside the underrun from 1000), hidden at 1900 ms once the underrun's 500 ms
        // are over.
        assertEquals(View.VISIBLE, hud().getVisibility());
        host.advance(300);
        assertEquals(View.GONE, hud().getVisibility());
        host.advance(1000);
        assertEquals(View.VISIBLE, hud().getVisibility());
        host.advance(600);
        assertEquals(View.GONE, hud().getVisibility());
    }

    @Test
    public void aTapShowsTheControlsThatHideAgain() {
        List<String> received = broadcasts(APSMediaPlayer.NOTIFICATION_CONTROLS_DISPLAYED,
                APSMediaPlayer.NOTIFICATION_CONTROLS_HIDDEN);
        play("{\"content\":[{\"url\":\"http://a/1.mp4\",\"autoplay\":true}]}");
        // The 300 ms wait lets the 200 ms prepare finish, so the button reads Pause for a playing
        // unit.
        host.advance(300);
        View controls = player.viewController().findViewWithTag("controls");
        // The play/pause button is taken to be the controls group's first child.
        Button playPause = (Button) ((android.view.ViewGroup) controls).getChildAt(0);

        // A tap on the player's view itself, not on the controls, shows them.
        player.viewController().performClick();
        host.advance(100);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("Pause", playPause.getText().toString());
        playPause.performClick();
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, player.playbackState());
        assertEquals("Play", playPause.getText().toString());

        // 3000 ms after the last tap the controls hide again; neither notification carries
        // EXTRA_EVENT_TYPE, hence the " null" endings.
        host.advance(3000);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(Arrays.asList(APSMediaPlayer.NOTIFICATION_CONTROLS_DISPLAYED + " null",
                APSMediaPlayer.NOTIFICATION_CONTROLS_HIDDEN + " null"), received);
    }

    @Test
    public void emitEventBroadcastsItAndTellsEveryListener() {
        List<String> received = broadcasts("com.minevel.mp.notifications.statuschanged");
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        // emitEvent gets an empty first list, the action to broadcast, the event type and a
        // bundle; the listener sees the bundle's key value, the broadcast carries the type name.
        player.emitEvent(new ArrayList<>(), "com.minevel.mp.notifications.statuschanged",
                APSMediaTrackingEvents.MediaEventType.BUFFER_START, bundle);
        // LocalBroadcastManager posts delivery to the main looper, so emulated time must pass
        // before the receiver has run.
        host.advance(100);
        assertEquals(Arrays.asList("BUFFER_START value"), events);
        assertEquals(Arrays.asList("com.minevel.mp.notifications.statuschanged BUFFER_START"), received);
    }

    @Test
    public void theBuilderReadsUnitsAndRejectsWhatIsNoProgram() {
        APSMediaBuilder builder = new APSMediaBuilder();
        builder.configureFromData("{\"content\":[{\"url\":\"http://a/1.mp4\",\"autoplay\":true,"
                + "\"subtitlesUrl\":\"http://a/1.srt\",\"initialPlaybackTime\":2500,"
                + "\"metadata\":{\"title\":\"One\",\"artwork\":\"http://a/1.png\"}},{\"url\":\"http://a/2.mp4\"}]}");
        List<APSMediaUnit> units = builder.mediaUnits();
        assertEquals(2, units.size());
        assertEquals("http://a/1.mp4", units.get(0).url);
        assertTrue(units.get(0).autoplay);
        assertEquals("http://a/1.srt", units.get(0).subtitlesUrl);
        assertEquals(2500, units.get(0).initialPlaybackTime);
        assertEquals("One", units.get(0).metadata.get("title"));
        assertEquals("http://a/1.png", units.get(0).metadata.get("artwork"));
        assertEquals(null, units.get(1).subtitlesUrl);
        assertTrue(units.get(1).metadata.isEmpty());

        // Text that is not JSON, a content value that is an object rather than an array, and a
        // unit without url must each leave no units, which also shows that a new configureFromData
        // call drops the previous call's units.
        for (String bad : new String[]{"not json", "{\"content\":{}}", "{\"content\":[{\"autoplay\":true}]}"}) {
            builder.configureFromData(bad);
            assertTrue(bad, builder.mediaUnits().isEmpty());
        }
    }

    @Test
    public void subRipCuesShowWithinTheirSpansOnly() {
        // The input starts with a byte order mark, uses CRLF in cue 1 and LF afterwards, and has a
        // cue 3 without a time line that must not break parsing.
        APSSubtitles subtitles = APSSubtitles.parse("\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nTwo\r\nlines\r\n\r\n"
                + "2\n01:00:00.000 --> 01:00:01.000\nAn hour in\n\n3\nno times here\n");
        assertEquals("", subtitles.textAt(999));
        // Cue 1 spans [1000, 2500): start inclusive, end exclusive, and its two text lines are
        // joined by one space.
        assertEquals("Two lines", subtitles.textAt(1000));
        assertEquals("Two lines", subtitles.textAt(2499));
        assertEquals("", subtitles.textAt(2500));
        // A period before the milliseconds is accepted like a comma; 01:00:00.000 is 3600000 ms,
        // so 3600500 lies inside cue 2's one-second span.
        assertEquals("An hour in", subtitles.textAt(3600500));
    }

    @Test
    public void theSurfaceFitsTheVideoIntoThePlayer() {
        play("{\"content\":[{\"url\":\"http://a/1.mp4\",\"autoplay\":true}]}");
        // A square 1000 by 1000 player with no video size yet gives a surface equal to the player.
        player.setSize(1000, 1000);
        player.computeSurfaceSize();
        assertEquals(1000, player.surfaceWidth());
        assertEquals(1000, player.surfaceHeight());

        // Fit by aspect ratio: 1000 * 1080 / 1920 = 562.5, truncated to 562, and the native
        // renderer's view takes that height.
        player.videoSizeChanged(1920, 1080);
        assertEquals(1000, player.surfaceWidth());
        assertEquals(562, player.surfaceHeight());
        assertTrue(player.currentRenderer() instanceof NativeRenderer);
        assertEquals(562, player.currentRenderer().getView().getLayoutParams().height);

        // A player wider than the video's ratio is limited by height instead: 400 * 1920 / 1080 =
        // 711.1, truncated to 711; this relies on the 1920 by 1080 video size being kept from
        // before.
        player.setSize(1000, 400);
        player.computeSurfaceSize();
        assertEquals(711, player.surfaceWidth());
        assertEquals(400, player.surfaceHeight());
    }
}
