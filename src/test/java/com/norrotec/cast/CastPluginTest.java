/*
 * Tests the Cast plug-in around the APSMediaPlayer: route button discovery and visibility,
 * switching between local and remote playback, remote status driving the playlist, leaving while
 * casting, the casting notification and its service, and the CastUtilities helpers. Most tests
 * launch CastExampleActivity, which plays its two-unit program, then move emulated time with Host
 * and click the route button to connect or disconnect. setUp gives each test 5000 ms media, a new
 * NorrotecCastManager in place of the stored instance and the example's default configuration, and
 * tearDown finishes the player so no test inherits a playing unit. Host.runServices stands in for
 * Android starting NorrotecCastingService, and Host.notification reads that service's foreground
 * notification.
 */
package com.norrotec.cast;

import android.app.Activity;
import android.app.Notification;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.NativeRenderer;
import com.norrotec.cast.example.CastExampleActivity;
import com.norrotec.cast.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastPluginTest {

    /**
     * These match the two URLs in CastExampleActivity.program; SECOND is the one made to fail in
     * remoteStatusDrivesThePlayerThroughThePlaylist.
     */
    private static final String FIRST = "http://127.0.0.1:8765/first.mp4";
    private static final String SECOND = "http://127.0.0.1:8765/second.m3u8";

    private final APSMediaPlayer player = APSMediaPlayer.getInstance();
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Host.media(5000);
        // A new stored instance keeps a test from seeing the manager that an earlier test set up
        // or connected.
        NorrotecCastManager.INSTANCE = new NorrotecCastManager();
        // CastExampleStart and tests can replace this static field, so it is reset to the title
        // the notification test expects.
        CastExampleActivity.configuration =
                new NorrotecCastConfiguration.Builder().setCastNotificationTitle("Example app").build();
    }

    @After
    public void tearDown() {
        player.finish();
    }

    private ActivityController<CastExampleActivity> launch() {
        ActivityController<CastExampleActivity> controller = Robolectric.buildActivity(CastExampleActivity.class).setup();
        // The listener is added after setup, so events emitted while onCreate starts the program
        // are not recorded; only each type's name is kept.
        player.addTrackingEventListener((type, bundle) -> events.add(type.name()));
        return controller;
    }

    private View routeButton() {
        return player.viewController().findViewWithTag(APSMediaRouteButtonOverlayController.APSMediaRouteOverlay);
    }

    private VideoCastManager device() {
        return VideoCastManager.getInstance();
    }

    private List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void tap(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                // Starting the service with the action's saved intent stands in for the system
                // firing the PendingIntent; runServices then delivers that intent to
                // NorrotecCastingService.
                RuntimeEnvironment.getApplication().startService(shadowOf(action.actionIntent).getSavedIntent());
            }
        }
        host.runServices();
    }

    @Test
    public void deviceAvailabilityFadesEveryRouteButtonIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorrotecCastManager manager = NorrotecCastManager.getInstance();
        manager.init(activity, "APP");
        MediaRouteButton one = manager.getMediaRouteButton(activity);
        MediaRouteButton two = manager.getMediaRouteButton(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(one);
        screen.addView(two);
        activity.setContentView(screen);
        // Both buttons start transparent so the later check shows each one faded in, not just the
        // first one created.
        one.setAlpha(0f);
        two.setAlpha(0f);
        // No device is present until emulated discovery has run; after 500 ms the manager reports
        // one and both buttons reach alpha 1.
        assertFalse(manager.isCastDevicePresent());

        host.advance(500);
        assertTrue(manager.isCastDevicePresent());
        assertEquals(1f, one.getAlpha(), 0.01f);
        assertEquals(1f, two.getAlpha(), 0.01f);
    }

    @Test
    public void theRouteButtonFollowsTheControlsUntilHiddenOrStopped() {
        launch();
        host.advance(500);
        View button = routeButton();
        // The overlay puts the route button directly into the player's view.
        assertEquals(player.viewController(), button.getParent());
        assertEquals(1f, button.getAlpha(), 0.01f);

        // A tap shows the controls; 3500 ms later they have hidden and the button with them, and
        // another tap brings it back within 500 ms.
        player.viewController().performClick();
        host.advance(3500);
        assertEquals(0f, button.getAlpha(), 0.01f);
        player.viewController().performClick();
        host.advance(500);
        assertEquals(1f, button.getAlpha(), 0.01f);
        host.advance(3000);

        // A second overlay controller's hideOverlay sets its own view to GONE.
        APSMediaRouteButtonOverlayController overlay = new APSMediaRouteButtonOverlayController();
        player.addOverlayController(overlay);
        overlay.hideOverlay();
        assertEquals(View.GONE, overlay.getView().getVisibility());
        // After finish, a tap on the player's view no longer brings the first button back.
        player.finish();
        player.viewController().performClick();
        host.advance(500);
        assertEquals(0f, button.getAlpha(), 0.01f);
    }

    @Test
    public void connectingCastsTheCurrentUnitFromItsPositionAndDisconnectingComesBack() throws Exception {
        launch();
        host.advance(2000);
        // The local position after about 1800 ms of play (2000 minus the 200 ms prepare) is what
        // the remote load must resume from.
        int localPosition = player.currentRenderer().getCurrentPosition();
        routeButton().performClick();

        assertTrue(player.currentRenderer() instanceof GoogleCastRenderer);
        assertEquals("Playing on " + VideoCastManager.DEVICE_NAME,
                ((TextView) player.currentRenderer().getView()).getText().toString());
        // Connecting writes the local position into the current unit's initialPlaybackTime, and
        // 500 ms later the device position is at or past it.
        assertEquals(localPosition, player._currentUnit.initialPlaybackTime);
        host.advance(500);
        assertTrue(device().isRemoteMediaLoaded());
        assertTrue(device().getCurrentMediaPosition() >= localPosition);

        // A second click disconnects: the native renderer returns at once, and after 500 ms
        // playback runs again locally.
        routeButton().performClick();
        assertTrue(player.currentRenderer() instanceof NativeRenderer);
        assertFalse(NorrotecCastManager.getInstance().isCastDeviceConnected());
        host.advance(500);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
    }

    @Test
    public void remoteStatusDrivesThePlayerThroughThePlaylist() throws Exception {
        launch();
        host.advance(1000);
        // The shadowed MediaPlayer is told to fail on SECOND, so the second unit never ends
        // buffering: after its BUFFER_START the expected events go straight to PLAYLIST_FINISHED.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("unreachable"));
        routeButton().performClick();
        // Right after connecting, the device reports buffering, the HUD shows and BUFFER_START has
        // been emitted; 300 ms later buffering has ended and the HUD is gone.
        assertEquals(MediaStatus.PLAYER_STATE_BUFFERING, device().getPlaybackStatus());
        assertEquals(View.VISIBLE, player.viewController().findViewWithTag("hud").getVisibility());
        assertEquals(Arrays.asList("BUFFER_START"), events);

        host.advance(300);
        assertEquals(View.GONE, player.viewController().findViewWithTag("hud").getVisibility());
        assertEquals(Arrays.asList("BUFFER_START", "BUFFER_END"), events);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
        // Pause and resume while casting must change the player's state at once, with no emulated
        // time passing.
        player.pause();
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, player.playbackState());
        player.resumePlay();
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
        assertTrue(host.notification() != null);

        // With 5000 ms media and casting starting about 800 ms into the first unit, 4500 ms is
        // enough for it to end and the second to be tried; the playlist's end also clears the
        // current unit, removes the notification and stops the background service.
        host.advance(4500);
        assertEquals(Arrays.asList("BUFFER_START", "BUFFER_END", "BUFFER_START", "PLAYLIST_FINISHED"), events);
        assertNull(player._currentUnit);
        assertNull(host.notification());
        assertFalse(player.isBackgroundServiceStarted());
    }

    @Test
    public void leavingWhileCastingStopsTheRemoteMediaEvenWhileItLoads() throws Exception {
        ActivityController<CastExampleActivity> controller = launch();
        host.advance(500);
        routeButton().performClick();
        host.advance(500);
        assertTrue(device().isRemoteMediaLoaded());
        // Pausing, stopping and destroying the activity while the remote media is loaded leaves
        // the device idle with reason canceled.
        controller.pause().stop().destroy();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device().getPlaybackStatus());
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, device().getIdleReason());

        // Second round with a fresh manager: the activity is destroyed right after the click,
        // while the device still buffers, and the load must not complete even 500 ms later.
        NorrotecCastManager.INSTANCE = new NorrotecCastManager();
        controller = launch();
        host.advance(500);
        routeButton().performClick();
        controller.pause().stop().destroy();
        assertEquals(MediaStatus.PLAYER_STATE_BUFFERING, device().getPlaybackStatus());
        host.advance(500);
        assertFalse(device().isRemoteMediaLoaded());
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, device().getIdleReason());
    }

    @Test
    public void theCastingNotificationFollowsThePlayerAndItsButtonsWork() {
        launch();
        host.advance(500);
        routeButton().performClick();
        host.advance(500);
        // The notification exists once the casting service has been started and run; its title
        // comes from the configuration set in setUp.
        Notification notification = host.notification();
        assertEquals("Example app", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("Pause", "Disconnect"), actions(notification));

        // Each tap goes through the service; the first action's label follows the player's state,
        // Pause while playing and Play while paused.
        tap(notification, "Pause");
        host.advance(100);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, player.playbackState());
        assertEquals(Arrays.asList("Play", "Disconnect"), actions(host.notification()));

        // A configuration given to the manager later shows in the next notification the service
        // posts, here after the Play tap.
        NorrotecCastManager.getInstance().updateCastConfiguration(
                new NorrotecCastConfiguration.Builder().setCastNotificationTitle("Changed").build());
        tap(host.notification(), "Play");
        host.advance(100);
        assertEquals(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, player.playbackState());
        assertEquals("Changed", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("Pause", "Disconnect"), actions(host.notification()));

        // Disconnect from the notification ends it all at once: no notification, no renderer, and
        // the remote media canceled.
        tap(host.notification(), "Disconnect");
        assertNull(host.notification());
        assertNull(player.currentRenderer());
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, device().getIdleReason());
    }

    @Test
    public void aUnitStartedBeforeTheDeviceIsReadyLoadsOnReadyToCast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This test drives VideoCastManager and GoogleCastRenderer directly, without the example
        // activity or the player's renderer switch.
        VideoCastManager.initialize(activity, new com.google.android.libraries.cast.companionlibrary.cast
                .CastConfiguration.Builder("APP").build());
        APSMediaBuilder builder = new APSMediaBuilder();
        builder.configureFromData("{\"content\":[{\"url\":\"" + FIRST + "\",\"initialPlaybackTime\":3000}]}");
        // The player's current unit is set by hand, with a 3000 ms initial time.
        player._currentUnit = builder.mediaUnits().get(0);
        GoogleCastRenderer renderer = new GoogleCastRenderer();
        renderer.init(activity);
        // playVideo before any device is connected must leave the device idle rather than fail.
        renderer.playVideo(FIRST);
        host.advance(500);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device().getPlaybackStatus());

        MediaRouteButton button = new MediaRouteButton(activity);
        device().addMediaRouterButton(button);
        // Clicking a button registered with VideoCastManager connects; once ready, the pending
        // unit loads and plays, and the position check expects it below the unit's 3000 ms initial
        // time.
        button.performClick();
        host.advance(500);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlaybackStatus());
        assertTrue(device().getCurrentMediaPosition() < 3000);
        // No player owns this renderer, so the test releases it itself.
        renderer.release();
    }

    @Test
    public void castUtilitiesTypeByExactSuffixAndFillMetadataDefaults() {
        // Content type comes from the exact, case-sensitive suffix of the whole URL: a query
        // string or an upper-case suffix falls back to video/mp4.
        assertEquals("application/vnd.apple.mpegurl", CastUtilities.getContentType("http://a/b.m3u8"));
        assertEquals("application/dash+xml", CastUtilities.getContentType("http://a/b.mpd"));
        assertEquals("application/vnd.ms-sstr+xml", CastUtilities.getContentType("http://a/b.ism"));
        assertEquals("video/mp4", CastUtilities.getContentType("http://a/b.m3u8?t=1"));
        assertEquals("video/mp4", CastUtilities.getContentType("http://a/b.M3U8"));

        // An empty map gives empty title, subtitle and studio and the IMAGE_DEFAULT artwork.
        MediaMetadata defaults = CastUtilities.getMediaMetadata(Collections.<String, Object>emptyMap());
        assertEquals("", defaults.getString(MediaMetadata.KEY_TITLE));
        assertEquals("", defaults.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("", defaults.getString(MediaMetadata.KEY_STUDIO));
        assertEquals(CastUtilities.IMAGE_DEFAULT, defaults.getImages().get(0).getUrl().toString());

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("title", "T");
        metadata.put("subtitle", "S");
        metadata.put("studio", "St");
        metadata.put("artwork", "http://a/art.png");
        // The title, subtitle, studio and artwork keys fill the matching MediaMetadata fields and
        // its first image; the stream type here is buffered.
        MediaInfo info = CastUtilities.getMediaInfo("http://a/b.mpd", metadata);
        assertEquals("application/dash+xml", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
        assertEquals("T", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("S", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("St", info.getMetadata().getString(MediaMetadata.KEY_STUDIO));
        assertEquals("http://a/art.png", info.getMetadata().getImages().get(0).getUrl().toString());
    }

    @Test
    public void withoutAConfigurationTheNotificationHasNoTitleAndDefaultWordsAndIcons() {
        // An explicitly empty pause text is kept as empty, and chosen icon ids are returned
        // unchanged.
        assertEquals("", new NorrotecCastConfiguration.Builder().setCastNotificationPauseText("").build()
                .getCastNotificationPauseText());
        NorrotecCastConfiguration chosen = new NorrotecCastConfiguration.Builder()
                .setCastNotificationPlayIcon(11).setCastNotificationPauseIcon(22).build();
        assertEquals(11, chosen.getCastNotificationPlayIcon());
        assertEquals(22, chosen.getCastNotificationPauseIcon());

        // Setting the state to stopped makes the service show Play rather than Pause as its first
        // action.
        player.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped, false);
        // The service is built directly and the new manager was given no configuration, so its
        // notification has no title and uses the default words and icons.
        NorrotecCastingService service = Robolectric.buildService(NorrotecCastingService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Play", "Disconnect"), actions(notification));
        assertEquals(android.R.drawable.ic_media_play, notification.actions[0].icon);
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, notification.actions[1].icon);
        assertEquals(R.drawable.robo, notification.icon);
        assertTrue(notification.getLargeIcon() != null);
    }
}
