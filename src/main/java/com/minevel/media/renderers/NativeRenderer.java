/*
 * Plays the current unit on the device. playVideo creates a new MediaPlayer, routes its callbacks
 * back into the APSMediaPlayer instance and prepares it asynchronously. The prepared flag gates
 * every query and command, so calls before preparation or after release do nothing or return 0.
 * The SurfaceHolder callbacks attach and detach the display as the PlayerView's surface comes and
 * goes. Volume and mute are stored here and applied once the player is prepared.
 */
package com.minevel.media.renderers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.exoPlayerRenderers.PlayerView;

import java.io.IOException;

/**
 * Plays units on this device with android.media.MediaPlayer, drawing on a PlayerView.
 */
public class NativeRenderer implements INorrotecRenderer, SurfaceHolder.Callback {

    public static String rendererIdentifier = "native-renderer";

    private final APSMediaPlayer norrotecInstance = APSMediaPlayer.getInstance();
    private PlayerView playerView;
    /** The surface once created, until destroyed. */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private boolean prepared = false;
    private float volume = 1f;
    private boolean muted = false;

    /** Below every remote renderer's index while that one has a device. */
    public static int getPriorityIndex() {
        return 1;
    }

    @Override
    public void init(Activity activity) {
        switchSurface(new PlayerView(activity));
    }

    @Override
    public View getView() {
        return playerView;
    }

    @Override
    public void playVideo(String videoURL) {
        // Releases the MediaPlayer from any earlier call, so this renderer holds only one.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // Once prepared, the stored volume takes effect and the player hides the HUD and seeks to
        // the initial time. Playback starts only when the unit has autoplay set; otherwise the
        // state becomes paused.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            applyVolume();
            norrotecInstance.loadStatePlayable();
            if (norrotecInstance._currentUnit.autoplay) {
                resumePlay();
            } else {
                norrotecInstance.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, true);
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                norrotecInstance.showHud();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                norrotecInstance.hideHud();
            }
            return false;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> norrotecInstance.videoSizeChanged(width, height));
        mediaPlayer.setOnSeekCompleteListener(mp -> norrotecInstance.notifySeekFinished());
        // The end of the media, an error and a failed setup all advance through next(), which
        // calls unitFinished and so releases this MediaPlayer.
        mediaPlayer.setOnCompletionListener(mp -> norrotecInstance.next());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            norrotecInstance.log("NativeRenderer -- error " + what + " playing " + videoURL);
            norrotecInstance.next();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance a second time.
            return true;
        });
        try {
            mediaPlayer.setDataSource(videoURL);
            // surfaceHolder may still be null here; surfaceCreated attaches the display when the
            // surface appears.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            norrotecInstance.log("NativeRenderer -- cannot play " + videoURL + ": " + e);
            norrotecInstance.next();
        }
    }

    @Override
    public void playVideo(String url, String urlAlternate) {
        playVideo(url);
    }

    @Override
    public int duration() {
        // MediaPlayer is asked only once prepared; before that the duration reads as 0.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
            norrotecInstance.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, true);
        }
    }

    @Override
    public boolean resumePlay() {
        if (prepared) {
            mediaPlayer.start();
            norrotecInstance.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, true);
        }
        // Returns false while the player is unprepared, without changing the player's state.
        return prepared;
    }

    /** Ends in APSMediaPlayer.notifySeekFinished() once the seek completes. */
    @Override
    public void seekTo(int pos) {
        if (prepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void playingSurfaceSizeChanged() {
        // Sizes the PlayerView to the aspect-fitted surface, centred in the player's view.
        playerView.setLayoutParams(new FrameLayout.LayoutParams(norrotecInstance.surfaceWidth(),
                norrotecInstance.surfaceHeight(), Gravity.CENTER));
    }

    @Override
    public void unitFinished(APSMediaPlayer.MPMovieFinishReason unitFinishReason) {
        releasePlayer();
    }

    @Override
    public void release() {
        releasePlayer();
        // The PlayerView itself stays in the player's view; releaseRenderer removes it.
        playerView.getHolder().removeCallback(this);
    }

    /** The player's pause() and resumePlay() already follow the activity. */
    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public boolean handlesInitialPlaybackTime() {
        // Returning false makes loadStatePlayable seek to initialPlaybackTime after preparation.
        return false;
    }

    @Override
    public void setMute(boolean muteValue) {
        muted = muteValue;
        applyVolume();
    }

    @Override
    public void setVolume(float v) {
        volume = v;
        applyVolume();
    }

    @Override
    public void switchSurface(PlayerView newSurface) {
        // Moves the surface callbacks to the new view and detaches the display until the new
        // surface reports surfaceCreated.
        if (playerView != null) {
            playerView.getHolder().removeCallback(this);
        }
        playerView = newSurface;
        playerView.getHolder().addCallback(this);
        surfaceHolder = null;
        recylePlayerView();
    }

    @Override
    public void recylePlayerView() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    public String type() {
        return rendererIdentifier;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detaches the display so the MediaPlayer no longer draws on the destroyed surface.
        recylePlayerView();
    }

    private void applyVolume() {
        if (prepared) {
            // Mute sends 0 on both channels but keeps volume, so unmuting restores the earlier
            // level.
            mediaPlayer.setVolume(muted ? 0f : volume, muted ? 0f : volume);
        }
    }

    private void releasePlayer() {
        // Cleared first, so that no later call touches the released player.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
