package com.minevel.media.renderers;

import android.app.Activity;
import android.view.View;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.exoPlayerRenderers.PlayerView;

/**
 * Plays the player's current unit somewhere: on this device or on a remote one. The player picks
 * the renderer whose static getPriorityIndex() is highest.
 */
public interface INorrotecRenderer {

    void init(Activity activity);

    View getView();

    void playVideo(String videoURL);

    void playVideo(String url, String urlAlternate);

    int duration();

    int getCurrentPosition();

    void pause();

    /** Returns whether playback could resume. */
    boolean resumePlay();

    void seekTo(int pos);

    /** Applies APSMediaPlayer.surfaceWidth() and surfaceHeight(). */
    void playingSurfaceSizeChanged();

    void unitFinished(APSMediaPlayer.MPMovieFinishReason unitFinishReason);

    void release();

    void onActivityPaused();

    void onActivityResumed();

    /** True when playVideo itself starts at the unit's initialPlaybackTime. */
    boolean handlesInitialPlaybackTime();

    void setMute(boolean muteValue);

    void setVolume(float v);

    void switchSurface(PlayerView newSurface);

    void recylePlayerView();

    String type();
}
