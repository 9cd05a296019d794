package com.norrotec.cast.example;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;
import com.norrotec.cast.NorrotecCastingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric, for the starts and the tests: tells its MediaPlayer what media
 * exists, lets emulated time pass, runs the services that the app starts (Robolectric runs none by
 * itself) and reads what the player's screen shows.
 */
public class Host {

    private ServiceController<NorrotecCastingService> service;
    private int startId;

    /** Every URL is a medium of durationMs that takes 200 ms to prepare. */
    public static void media(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 200));
    }

    /** Lets ms of emulated time pass, running started and stopped services as Android would. */
    public void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
    }

    public void runServices() {
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(NorrotecCastingService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
        }
        while (application.getNextStoppedService() != null) {
            stopService();
        }
    }

    private void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The casting notification while its service runs, else null. */
    public Notification notification() {
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }

    /** What the player's screen shows now. */
    public static String screen(APSMediaPlayer player) {
        View view = player.viewController();
        if (view == null) {
            return "no player";
        }
        return String.format("state=%s position=%d/%d ms hud=%s subtitle=\"%s\"",
                player.playbackState(),
                player.currentRenderer() == null ? 0 : player.currentRenderer().getCurrentPosition(),
                player.currentRenderer() == null ? 0 : player.currentRenderer().duration(),
                view.findViewWithTag("hud").getVisibility() == View.VISIBLE ? "shown" : "hidden",
                ((TextView) view.findViewWithTag("subtitle")).getText());
    }
}
