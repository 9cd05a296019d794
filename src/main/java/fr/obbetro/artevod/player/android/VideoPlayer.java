/*
 * Plays a video whose address arrives in the launching intent's data path. onCreate decodes that
 * path and splits it at "|" into a stream URL and an optional subtitles URL. It builds a small
 * JSON program from them and hands it to a shared media player singleton, whose view is added to
 * the layout. The other lifecycle callbacks pause, resume, resize or finish that same singleton;
 * without a path, only the "no video" text is shown.
 */
package fr.obbetro.artevod.player.android;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.VPUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class VideoPlayer extends ActionBarActivity {
    
    private RelativeLayout mLayout;
    /**
     * Read once in onCreate; onPause tests it again to tell whether playback was started.
     */
    private Uri mData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        mData = getIntent().getData();

        if (mData != null && mData.getPath() != null) {
            Log.d("VideoPlayer", "Path : " + mData.getPath());
            findViewById(R.id.textViewNoVideo).setVisibility(View.GONE);
            try {
                // Path is "/<video url>|<subtitles url or "null">"
                String url = URLDecoder.decode(mData.getPath(), "UTF-8").substring(1);
                String hlsUrl = url.split("\\|")[0] + "&.m3u8";
                Log.d("VideoPlayer", hlsUrl);
                // The subtitles part after "|" may be missing; without it, or with the literal
                // "null", there are no subtitles.
                String srtUrl = url.split("\\|").length > 1 ? url.split("\\|")[1] : "null";
                playVideoWithUrl(hlsUrl, srtUrl, !srtUrl.equals("null"));
            } catch (UnsupportedEncodingException e) {
                // On failure nothing plays, and the "no video" text stays hidden because it was
                // already set to GONE.
                e.printStackTrace();
            }
        } else {
            findViewById(R.id.textViewNoVideo).setVisibility(View.VISIBLE);
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // Backslashes are doubled first so the ones added for quotes are not doubled again; a"b
        // becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
 
    private void playVideoWithUrl (String urlVideo, String subtitlesUrl, boolean hasSubtitles) {
        APSMediaBuilder builder = new APSMediaBuilder();

        String program;
        // Both shapes set autoplay; the subtitlesUrl key is present only when a subtitles URL
        // exists.
        if(hasSubtitles)
            program = "{\"content\":[{\"url\":\"" + escapeJson(urlVideo) + "\", \"autoplay\":true, \"subtitlesUrl\":\"" + escapeJson(subtitlesUrl) + "\"}]}";
        else
            program = "{\"content\":[{\"url\":\"" + escapeJson(urlVideo) + "\", \"autoplay\":true}]}";

        builder.configureFromData(program);
        Log.d("Video Player", "JSON used : " + program);


        // The player is initialised and sized to the screen before its view is attached and the
        // units parsed from the JSON are played.
        APSMediaPlayer.getInstance().init(this, false);
        APSMediaPlayer.getInstance().setSize(VPUtilities.getWidth(), VPUtilities.getHeight());

        mLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        mLayout.addView(APSMediaPlayer.getInstance().viewController());

        APSMediaPlayer.getInstance().playMediaUnits(builder.mediaUnits());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same test as in onCreate, so pause only reaches a player that was started there.
        if (mData != null && mData.getPath() != null) {
            APSMediaPlayer.getInstance().pause();
        } else {
            findViewById(R.id.textViewNoVideo).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, right after onCreate.
        APSMediaPlayer.getInstance().resumePlay();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        APSMediaPlayer.getInstance().finish();
        // After the player is finished, the app's whole process is ended.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new screen size is pushed first so the surface is recomputed from it before the
        // orientation notice.
        APSMediaPlayer.getInstance().setSize(VPUtilities.getWidth(), VPUtilities.getHeight());
        APSMediaPlayer.getInstance().computeSurfaceSize();
        APSMediaPlayer.getInstance().orientationWillChange();
    }
    
}
