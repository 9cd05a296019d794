/*
 * Plays a list of units from one process-wide instance bound to one activity. init() builds a
 * FrameLayout holding the subtitle line, the HUD and the tap-toggled controls. pickRenderer()
 * inserts the chosen renderer's view beneath them at index 0, and overlays are appended on top.
 * next() walks the list, and each renderer calls back into loadStatePlayable,
 * playbackStateChanged, videoSizeChanged and next as its media progresses. emitEvent reports
 * events by local broadcast and to listeners, and finish() releases the renderer, the overlays and
 * the pending callbacks.
 */
package com.minevel.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minevel.media.renderers.INorrotecRenderer;
import com.minevel.media.renderers.NativeRenderer;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;
import com.norrotec.cast.GoogleCastRenderer;
import com.norrotec.cast.NorrotecCastingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: plays units one after another through the renderer of highest priority index, under
 * a subtitle line, a loading indicator (the HUD), controls that a tap shows and the app's overlays.
 * init() must run before the other methods do anything; before it they are harmless.
 */
public class APSMediaPlayer {

    public enum MPMoviePlaybackState {
        MPMoviePlaybackStopped,
        MPMoviePlaybackPlaying,
        MPMoviePlaybackPaused,
        MPMoviePlaybackSeekingForward,
        MPMoviePlaybackSeekingBackward
    }

    public enum MPMovieFinishReason {
        MPMovieFinishReasonPlaybackEnded,
        MPMovieFinishReasonUserExited
    }

    /**
     * Actions of the local broadcasts: one each for the controls being shown or hidden, and one
     * for the playlist's end sent through emitEvent.
     */
    public static final String NOTIFICATION_CONTROLS_DISPLAYED = "com.minevel.mp.notifications.controlsdisplayed";
    public static final String NOTIFICATION_CONTROLS_HIDDEN = "com.minevel.mp.notifications.controlshidden";
    public static final String NOTIFICATION_PLAYLIST_FINISHED = "com.minevel.mp.notifications.playlistfinished";
    /**
     * Extras that emitEvent puts on every broadcast: the event type's enum name and the tracking
     * URLs as a string list.
     */
    public static final String EXTRA_EVENT_TYPE = "eventType";
    public static final String EXTRA_TRACKING_URLS = "trackingUrls";

    private static final String TAG = "APSMediaPlayer";
    private static final int CONTROLS_TIMEOUT_MS = 3000;
    private static final int SUBTITLE_REFRESH_MS = 250;

    /**
     * Created eagerly; renderers reach the player through getInstance() rather than through a
     * reference passed to them.
     */
    private static final APSMediaPlayer INSTANCE = new APSMediaPlayer();

    /**
     * The unit now playing, or null between units and after finish(). Renderers read its autoplay
     * and initialPlaybackTime.
     */
    public APSMediaUnit _currentUnit;

    private Activity activity;
    private boolean logEnabled;
    private Handler handler;
    private FrameLayout view;
    private TextView subtitleView;
    private ProgressBar hud;
    private LinearLayout controls;
    private Button playPauseButton;

    private INorrotecRenderer renderer;
    private List<APSMediaUnit> units = new ArrayList<>();
    /**
     * Position of _currentUnit in units. It equals units.size() once the list has finished.
     */
    private int unitIndex = 0;
    private APSSubtitles subtitles;
    private MPMoviePlaybackState playbackState = MPMoviePlaybackState.MPMoviePlaybackStopped;
    /**
     * Set by startBackgroundService. While it is true, a state change made with notify starts the
     * service again to refresh its notification.
     */
    private boolean backgroundServiceStarted = false;
    private final List<APSMediaPlayerTrackingEventListener> trackingListeners = new ArrayList<>();
    private final List<APSMediaPlayerOverlayController> overlayControllers = new ArrayList<>();

    /**
     * width and height are the player's size, videoWidth and videoHeight the media's, and
     * surfaceWidth and surfaceHeight the fitted result of computeSurfaceSize.
     */
    private int width, height, videoWidth, videoHeight, surfaceWidth, surfaceHeight;

    /**
     * Kept as fields so that removeCallbacks can cancel the exact Runnable posted earlier.
     */
    private final Runnable hideControls = () -> setControlsVisible(false);
    private final Runnable refreshSubtitle = this::refreshSubtitle;

    public static APSMediaPlayer getInstance() {
        return INSTANCE;
    }

    /** Builds the player's view for activity; logEnabled turns log() output on. */
    public void init(Activity activity, boolean logEnabled) {
        // A second init() first releases the previous renderer, overlays and pending callbacks
        // before the views are rebuilt.
        finish();
        this.activity = activity;
        this.logEnabled = logEnabled;
        // Posted callbacks run on the main thread, where the views may be touched.
        handler = new Handler(Looper.getMainLooper());

        view = new FrameLayout(activity);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(v -> setControlsVisible(controls.getVisibility() != View.VISIBLE));

        subtitleView = new TextView(activity);
        subtitleView.setTag("subtitle");
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setShadowLayer(4, 0, 0, Color.BLACK);
        subtitleView.setTextSize(20);
        subtitleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Sets a 64 dp bottom margin, converted to pixels; at density 2.0 that is 128 px.
        subtitleParams.bottomMargin = (int) (64 * activity.getResources().getDisplayMetrics().density);
        view.addView(subtitleView, subtitleParams);

        hud = new ProgressBar(activity);
        hud.setTag("hud");
        hud.setIndeterminate(true);
        hud.setVisibility(View.GONE);
        view.addView(hud, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        playPauseButton = new Button(activity);
        playPauseButton.setOnClickListener(v -> {
            if (playbackState == MPMoviePlaybackState.MPMoviePlaybackPlaying) {
                pause();
            } else {
                resumePlay();
            }
        });
        controls = new LinearLayout(activity);
        controls.setTag("controls");
        controls.setGravity(Gravity.CENTER);
        controls.setBackgroundColor(0x99000000);
        controls.setVisibility(View.GONE);
        controls.addView(playPauseButton);
        view.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Sets the button's label from the current state without touching the casting service.
        playbackStateChanged(playbackState, false);
    }

    public Activity getActivity() {
        return activity;
    }

    public View viewController() {
        return view;
    }

    /** After init(): lays the overlay's view over the video until the player finishes. */
    public void addOverlayController(APSMediaPlayerOverlayController overlayController) {
        // Before init() the overlay is dropped, neither stored nor loaded.
        if (view != null) {
            overlayControllers.add(overlayController);
            overlayController.load(activity);
            overlayController.addViewToContainer(view);
        }
    }

    /** The size of the player's view, in pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has not been attached yet has no layout params, so new ones are set;
        // otherwise the existing ones are resized in place. The surface size changes only through
        // computeSurfaceSize.
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            params.width = width;
            params.height = height;
            view.requestLayout();
        }
    }

    /** Fits the video, at its aspect ratio, into the player's size and tells the renderer. */
    public void computeSurfaceSize() {
        surfaceWidth = width;
        surfaceHeight = height;
        // Until the video size is known and non-zero, the surface fills the player. The aspect
        // ratios are compared by cross-multiplying in long so that the products cannot overflow
        // int. For a 1920x1200 player with a 1280x720 video, 1920*720 is not greater than
        // 1200*1280, so the width stays and the height becomes 1920*720/1280 = 1080.
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) width * videoHeight > (long) height * videoWidth) {
                surfaceWidth = (int) ((long) height * videoWidth / videoHeight);
            } else {
                surfaceHeight = (int) ((long) width * videoHeight / videoWidth);
            }
        }
        if (renderer != null) {
            renderer.playingSurfaceSizeChanged();
        }
    }

    /** Called by a renderer once it knows the video's size. */
    public void videoSizeChanged(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        computeSurfaceSize();
    }

    public int surfaceWidth() {
        return surfaceWidth;
    }

    public int surfaceHeight() {
        return surfaceHeight;
    }

    /** The controls hide while the screen turns; the app then sets the new size. */
    public void orientationWillChange() {
        if (controls != null && controls.getVisibility() == View.VISIBLE) {
            setControlsVisible(false);
        }
    }

    public void playMediaUnits(List<APSMediaUnit> mediaUnits) {
        units = new ArrayList<>(mediaUnits);
        // The list is copied so later changes to the caller's list stay out. The index is set to
        // -1 so that next() steps to 0.
        unitIndex = -1;
        next();
    }

    /** Ends the current unit and plays the next one; after the last, emits PLAYLIST_FINISHED. */
    public void next() {
        // Returns at once before init() or once the list has finished. A late completion after the
        // end therefore emits PLAYLIST_FINISHED only once.
        if (view == null || unitIndex >= units.size()) {
            return;
        }
        if (_currentUnit != null && renderer != null) {
            // Lets the renderer drop the finished unit's media before the next unit loads.
            renderer.unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
        }
        _currentUnit = null;
        subtitles = null;
        // Clears the previous cue at once, because the new unit's subtitles load asynchronously.
        subtitleView.setText("");
        // With three units, index 2 advances to 3, which equals the size, so playback stops and
        // the end is reported with no tracking URLs.
        if (++unitIndex >= units.size()) {
            hideHud();
            playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackStopped, true);
            emitEvent(new ArrayList<>(), NOTIFICATION_PLAYLIST_FINISHED,
                    APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED, new Bundle());
            return;
        }
        _currentUnit = units.get(unitIndex);
        // The renderer is chosen again for each unit, so a change of priority takes effect here.
        pickRenderer();
        loadSubtitles(_currentUnit);
        // The HUD stays visible until the renderer calls loadStatePlayable.
        showHud();
        renderer.playVideo(_currentUnit.url);
    }

    /** Hands the current unit, from the current position, to the renderer of highest priority. */
    public void switchRenderer() {
        if (view == null) {
            return;
        }
        // The position is read from the old renderer before pickRenderer can release it.
        int position = renderer != null ? renderer.getCurrentPosition() : 0;
        if (pickRenderer() && _currentUnit != null) {
            log("switched to " + renderer.type() + " at " + position + " ms");
            // Overwrites the unit's start time so that the new renderer, or loadStatePlayable,
            // resumes there.
            _currentUnit.initialPlaybackTime = position;
            showHud();
            renderer.playVideo(_currentUnit.url);
        }
    }

    /** Returns whether the renderer changed; the new one's view takes the old one's place. */
    private boolean pickRenderer() {
        // The cast renderer is used only when its index is strictly greater; on a tie the native
        // one is used.
        boolean cast = GoogleCastRenderer.getPriorityIndex() > NativeRenderer.getPriorityIndex();
        // Keeps the current renderer when it is already of the wanted type, so its media is not
        // reloaded.
        if (renderer != null && renderer.type().equals(
                cast ? GoogleCastRenderer.rendererIdentifier : NativeRenderer.rendererIdentifier)) {
            return false;
        }
        if (renderer != null) {
            releaseRenderer();
        }
        renderer = cast ? new GoogleCastRenderer() : new NativeRenderer();
        renderer.init(activity);
        // Index 0 puts the video beneath the subtitle line, the HUD, the controls and the
        // overlays.
        view.addView(renderer.getView(), 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return true;
    }

    /** The renderer lets go of its media and its view leaves the player's view. */
    private void releaseRenderer() {
        renderer.release();
        view.removeView(renderer.getView());
        // Nulled so that pause, resumePlay, switchRenderer's position read and refreshSubtitle do
        // nothing until a new renderer is picked.
        renderer = null;
    }

    public INorrotecRenderer currentRenderer() {
        return renderer;
    }

    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }

    public void resumePlay() {
        if (renderer != null) {
            renderer.resumePlay();
        }
    }

    /** Ends the current unit as exited by the user, lets go of the renderer and the overlays. */
    public void finish() {
        if (renderer != null) {
            // Reports UserExited, whereas next() reports PlaybackEnded for the same call.
            renderer.unitFinished(MPMovieFinishReason.MPMovieFinishReasonUserExited);
            releaseRenderer();
        }
        for (APSMediaPlayerOverlayController overlayController : overlayControllers) {
            overlayController.stop();
        }
        overlayControllers.clear();
        if (handler != null) {
            // The null token removes every pending callback, which stops the controls timeout and
            // the subtitle refresh. A subtitle load that finishes later is ignored, because
            // _currentUnit no longer matches it.
            handler.removeCallbacksAndMessages(null);
        }
        _currentUnit = null;
        subtitles = null;
        units = new ArrayList<>();
        // Sets the state directly, so the button label and the notification are not updated here.
        // unitIndex is left for playMediaUnits to reset.
        playbackState = MPMoviePlaybackState.MPMoviePlaybackStopped;
    }

    public MPMoviePlaybackState playbackState() {
        return playbackState;
    }

    /** notify refreshes the casting notification while its service runs. */
    public void playbackStateChanged(MPMoviePlaybackState state, boolean notify) {
        playbackState = state;
        if (playPauseButton != null) {
            playPauseButton.setText(state == MPMoviePlaybackState.MPMoviePlaybackPlaying ? "Pause" : "Play");
        }
        // Refreshes the notification only after the service has been started, so local playback
        // alone never starts it.
        if (notify && backgroundServiceStarted) {
            startBackgroundService();
        }
    }

    /** The unit can play: the HUD hides, and it goes to its initial time unless the renderer did. */
    public void loadStatePlayable() {
        hideHud();
        // Seeks only for a positive start time that the renderer did not apply itself in
        // playVideo.
        if (renderer != null && _currentUnit != null && _currentUnit.initialPlaybackTime > 0
                && !renderer.handlesInitialPlaybackTime()) {
            renderer.seekTo(_currentUnit.initialPlaybackTime);
        }
    }

    public void notifySeekFinished() {
        log("seek finished");
        // Updates the cue at once instead of waiting for the next refresh.
        refreshSubtitle();
    }

    public void showHud() {
        if (hud != null) {
            hud.setVisibility(View.VISIBLE);
        }
    }

    public void hideHud() {
        if (hud != null) {
            hud.setVisibility(View.GONE);
        }
    }

    /** A start with no action refreshes the casting notification. */
    public void startBackgroundService() {
        if (activity != null) {
            // The flag is set only when an activity exists, so before init() nothing starts.
            activity.startService(new Intent(activity, NorrotecCastingService.class));
            backgroundServiceStarted = true;
        }
    }

    public void stopBackgroundService() {
        if (activity != null) {
            activity.stopService(new Intent(activity, NorrotecCastingService.class));
        }
        // Cleared even when there is no activity.
        backgroundServiceStarted = false;
    }

    public boolean isBackgroundServiceStarted() {
        return backgroundServiceStarted;
    }

    public void addTrackingEventListener(APSMediaPlayerTrackingEventListener listener) {
        trackingListeners.add(listener);
    }

    public void removeTrackingEventListener(APSMediaPlayerTrackingEventListener listener) {
        trackingListeners.remove(listener);
    }

    /** Sends the local broadcast notification and hands the event to every tracking listener. */
    public void emitEvent(List<String> trackingUrls, String notification,
                          APSMediaTrackingEvents.MediaEventType type, Bundle bundle) {
        log("event " + type);
        if (activity != null) {
            Intent intent = new Intent(notification).putExtras(bundle)
                    .putExtra(EXTRA_EVENT_TYPE, type.name())
                    .putStringArrayListExtra(EXTRA_TRACKING_URLS, new ArrayList<>(trackingUrls));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        for (APSMediaPlayerTrackingEventListener listener : new ArrayList<>(trackingListeners)) {
            listener.onTrackingEventReceived(type, bundle);
        }
    }

    public void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Runs only after init(), which created controls, handler and activity.
     */
    private void setControlsVisible(boolean visible) {
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Cancels any earlier hide timer; showing the controls starts a new 3000 ms timer, so each
        // tap extends the time they stay visible.
        handler.removeCallbacks(hideControls);
        if (visible) {
            handler.postDelayed(hideControls, CONTROLS_TIMEOUT_MS);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(visible ? NOTIFICATION_CONTROLS_DISPLAYED : NOTIFICATION_CONTROLS_HIDDEN));
    }

    /** Fetches and parses the unit's SubRip file off the main thread; unreadable gives no cues. */
    private void loadSubtitles(final APSMediaUnit unit) {
        if (unit.subtitlesUrl == null) {
            return;
        }
        // A plain thread does the network read and the parsing, then posts the result back to the
        // main looper.
        new Thread(() -> {
            try {
                final APSSubtitles loaded = APSSubtitles.parse(APSSubtitles.read(unit.subtitlesUrl));
                handler.post(() -> {
                    // Discards subtitles that arrive after the unit has changed, so a slow file
                    // does not appear on the next unit.
                    if (_currentUnit == unit) {
                        subtitles = loaded;
                        refreshSubtitle();
                    }
                });
            } catch (IOException e) {
                // On failure the unit plays without cues.
                log("subtitles not read from " + unit.subtitlesUrl + ": " + e);
            }
        }).start();
    }

    /** Shows the cue at the renderer's position, and keeps doing so while the unit has cues. */
    private void refreshSubtitle() {
        // Ends the refresh loop once next() has cleared the subtitles or releaseRenderer has
        // cleared the renderer.
        if (subtitles == null || renderer == null) {
            return;
        }
        subtitleView.setText(subtitles.textAt(renderer.getCurrentPosition()));
        // Removing before posting keeps one pending refresh, since notifySeekFinished and the
        // subtitle load also call this method.
        handler.removeCallbacks(refreshSubtitle);
        handler.postDelayed(refreshSubtitle, SUBTITLE_REFRESH_MS);
    }
}
