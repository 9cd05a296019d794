/*
 * Launches VideoPlayer under Robolectric with native graphics as a runnable demo rather than a
 * check, since it makes no assertion. Host.media receives the -Dduration value, and the activity
 * gets an ACTION_VIEW intent carrying the optional -Ddata URI. The loop then prints one status
 * line per emulated second from the player singleton and the no-video text. Last, the decor view
 * is drawn into a bitmap and written out as a PNG.
 */
package fr.obbetro.artevod.player.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.minevel.media.APSMediaPlayer;
import com.norrotec.cast.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): VideoPlayer with the data URI -Ddata (none when empty), every medium
 * -Dduration ms long, for -Dseconds of emulated time; prints the screen each second and saves the
 * window as the PNG -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host.media(Integer.getInteger("duration", 10000));
        String data = System.getProperty("data", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, data.isEmpty() ? null : Uri.parse(data));
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        View noVideo = controller.get().findViewById(R.id.textViewNoVideo);
        Host host = new Host();
        // The bound is inclusive, so the default of 10 prints 11 lines, t=0s to t=10s, and
        // advances 11 seconds in all; the state after the last advance is not printed.
        for (int second = 0; second <= Integer.getInteger("seconds", 10); second++) {
            System.out.printf("t=%ds %s noVideo=%s%n", second, Host.screen(APSMediaPlayer.getInstance()),
                    noVideo.getVisibility() == View.VISIBLE ? "shown" : "hidden");
            host.advance(1000);
        }
        View window = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/app.png"))) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
