/*
 * Builds the example app's screen: the cast manager is set up with the static configuration, the
 * player fills the screen, the route button overlay goes on top and the static program starts
 * playing. The two static fields are read in onCreate, so tests and the example start must assign
 * them before building the activity. onPause, onResume and onDestroy pass the lifecycle on to the
 * player's pause, resumePlay and finish.
 */
package com.norrotec.cast.example;

import android.app.Activity;
import android.os.Bundle;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.VPUtilities;
import com.norrotec.cast.APSMediaRouteButtonOverlayController;
import com.norrotec.cast.NorrotecCastConfiguration;
import com.norrotec.cast.NorrotecCastManager;

/**
 * What an app that uses the Cast plug-in does: casting set up with its configuration, the player on
 * screen with the route button over it, units from JSON played.
 */
public class CastExampleActivity extends Activity {

    /**
     * Two autoplay units on a local address; only the first has full metadata, which the casting
     * notification and media info can show.
     */
    public static String program = "{\"content\":["
            + "{\"url\":\"http://127.0.0.1:8765/first.mp4\",\"autoplay\":true,"
            + "\"metadata\":{\"title\":\"First\",\"subtitle\":\"Part one\",\"studio\":\"Example studio\","
            + "\"artwork\":\"http://127.0.0.1:8765/first.png\"}},"
            + "{\"url\":\"http://127.0.0.1:8765/second.m3u8\",\"autoplay\":true,\"metadata\":{\"title\":\"Second\"}}]}";
    public static NorrotecCastConfiguration configuration =
            new NorrotecCastConfiguration.Builder().setCastNotificationTitle("Example app").build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast manager is set up before the player, with the configuration whose title the
        // casting notification shows.
        NorrotecCastManager.getInstance().init(this, "EXAMPLE_APP_ID", configuration);
        APSMediaPlayer player = APSMediaPlayer.getInstance();
        player.init(this, true);
        // The player's size is the screen's pixel size in its current orientation.
        player.setSize(VPUtilities.getWidth(), VPUtilities.getHeight());
        setContentView(player.viewController());
        // The route button tests look for this overlay's button inside the player's view set just
        // above.
        player.addOverlayController(new APSMediaRouteButtonOverlayController());
        APSMediaBuilder builder = new APSMediaBuilder();
        builder.configureFromData(program);
        player.playMediaUnits(builder.mediaUnits());
    }

    @Override
    protected void onPause() {
        super.onPause();
        APSMediaPlayer.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so resumePlay is called at start as well.
        APSMediaPlayer.getInstance().resumePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing here is what leaves remote media canceled when the activity is left while
        // casting.
        APSMediaPlayer.getInstance().finish();
    }
}
