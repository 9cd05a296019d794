/*
 * Runs the example under Robolectric for a set span of emulated seconds, printing one status line
 * per second. System properties choose the media length, program, notification title, click second
 * and span; the static fields are set before the activity is built because CastExampleActivity
 * reads them in onCreate. Each pass may click the route button, then prints the renderer type, its
 * status text, the player screen, the button's alpha and the notification, and advances one
 * second.
 */
package com.norrotec.cast.example;

import android.app.Notification;
import android.view.View;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.INorrotecRenderer;
import com.norrotec.cast.NorrotecCastConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Cast example's start (README): CastExampleActivity with the program -Dprogram (else its own),
 * the notification title -Dtitle (none when empty), every medium -Dduration ms long; clicks the
 * route button at -Dclick seconds and prints the screen and the notification each second for
 * -Dseconds of emulated time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastExampleStart {

    @Test
    public void run() {
        Host.media(Integer.getInteger("duration", 10000));
        CastExampleActivity.program = System.getProperty("program", CastExampleActivity.program);
        String title = System.getProperty("title", "Example app");
        CastExampleActivity.configuration = new NorrotecCastConfiguration.Builder()
                .setCastNotificationTitle(title.isEmpty() ? null : title).build();
        CastExampleActivity activity = Robolectric.buildActivity(CastExampleActivity.class).setup().get();
        APSMediaPlayer player = APSMediaPlayer.getInstance();
        // The route button is found in the player's view by this tag.
        View routeButton = player.viewController().findViewWithTag("media-route-button");
        Host host = new Host();
        // The bound is inclusive: with the default 20 seconds, 21 lines print, for t = 0 to 20.
        for (int second = 0; second <= Integer.getInteger("seconds", 20); second++) {
            // The click comes before that second's line, so the line at the default t=3 already
            // shows its first effect.
            if (second == Integer.getInteger("click", 3)) {
                System.out.println("click on the route button");
                routeButton.performClick();
            }
            INorrotecRenderer renderer = player.currentRenderer();
            System.out.printf("t=%ds renderer=%s status=\"%s\" %s routeButton.alpha=%.1f notification=%s%n",
                    second, renderer == null ? "none" : renderer.type(),
                    renderer != null && renderer.getView() instanceof TextView ? ((TextView) renderer.getView()).getText() : "",
                    Host.screen(player), routeButton.getAlpha(), describe(host.notification()));
            // One second of emulated time, which Host runs in 100 ms steps with services started
            // between them.
            host.advance(1000);
        }
    }

    private static String describe(Notification notification) {
        if (notification == null) {
            return "none";
        }
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // A titled notification prints like "Example app" [ Pause Disconnect ], an untitled one
        // starts with (no title) instead.
        StringBuilder text = new StringBuilder(title == null ? "(no title) [" : "\"" + title + "\" [");
        for (Notification.Action action : notification.actions) {
            text.append(' ').append(action.title);
        }
        return text.append(" ]").toString();
    }
}
