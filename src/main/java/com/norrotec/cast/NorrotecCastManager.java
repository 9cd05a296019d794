/*
 * Wraps the cast companion library's VideoCastManager behind one static instance and tracks the
 * cast state for the app and the media player. init builds the library configuration, initializes
 * VideoCastManager and registers an anonymous consumer. From then on, library callbacks update the
 * shared flags and the connected device name, tell APSMediaPlayer to switch renderer on connect
 * and disconnect, and fade the registered route buttons in or out. The stored
 * NorrotecCastConfiguration is read by NorrotecCastingService when it builds its notification.
 * Methods that use mCastManager directly need init to have run first.
 */
package com.norrotec.cast;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.View;

import com.minevel.media.APSMediaPlayer;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NorrotecCastManager {

    /**
     * Created when the class loads; getInstance returns this same object, so all callers share the
     * state below.
     */
    public static NorrotecCastManager INSTANCE = new NorrotecCastManager();
    public static String TAG = "NorrotecCastPlugin";

    /**
     * Null until init or getVideoCastManager sets it from VideoCastManager.getInstance().
     */
    private VideoCastManager mCastManager;

    private NorrotecCastConfiguration castConfiguration;

    /**
     * Set to the device name when an application connects, and reset to null in onDisconnected.
     */
    private String connectedCastDevice;
    /**
     * Used by init when it receives a null or empty application id.
     */
    private String applicationId = "YOUR_CAST_APP_ID";
    /**
     * Created lazily by the first getMediaRouteButton call; onCastAvailabilityChanged walks it to
     * fade every registered button.
     */
    private ArrayList<MediaRouteButton> mediaRouteButtons;
    private boolean castDeviceConnected = false;
    /**
     * Mirrors the last castPresent value delivered to onCastAvailabilityChanged; it is false
     * before any callback arrives.
     */
    private boolean castDevicePresent = false;
    /**
     * One-shot request set by stopMediaImmediatelyAfterLoad and consumed the next time remote
     * status reports playing.
     */
    private boolean shouldStopMedia = false;

    /**
     * Registered with VideoCastManager in init, and the only place the connection flags, device
     * name and route button visibility are changed. Callbacks that need nothing only log or are
     * left empty.
     */
    private VideoCastConsumer mVideoCastConsumer = new VideoCastConsumer() {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           boolean wasLaunched) {
            log("application connected to " + mCastManager.getDeviceName());
            // The flags are updated before switchRenderer is called, so they already describe the
            // new connection when the player is told to switch.
            castDeviceConnected = true;
            connectedCastDevice =  mCastManager.getDeviceName();
            APSMediaPlayer.getInstance().switchRenderer();
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            log("application connection failed");
        }

        @Override
        public void onApplicationStopFailed(int errorCode) {
            log("application stop failed");
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            log("application status changed " + appStatus);
        }

        @Override
        public void onVolumeChanged(double value, boolean isMute) {
            log("volume changed");
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            log("application disconnected");
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            log("mediaplayer metadata updated");
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // Acts only once the remote player reports playing. A load that has not started yet
            // leaves the flag set until a later status update shows playback.
            if (mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING &&
                    shouldStopMedia) {
                APSMediaPlayer.getInstance().log("should stop media");
                // Cleared before stop() so later status updates cannot stop playback again, even
                // if stop() throws.
                shouldStopMedia = false;
                try {
                    mCastManager.stop();
                } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
                    e.printStackTrace();
                }
            }

            log("mediaplayer status updated");
        }

        @Override
        public void onDataMessageReceived(String message) {
        }

        @Override
        public void onNamespaceRemoved() {
            log("namespace removed");
        }

        @Override
        public void onDataMessageSendFailed(int errorCode) {
            log("data message send failed");
        }

        @Override
        public void onTextTrackEnabledChanged(boolean isTextTrackEnabled) {
        }

        @Override
        public void onTextTrackStyleChanged(TextTrackStyle textTrackStyle) {
        }

        @Override
        public void onTextTrackLocaleChanged(Locale locale) {
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            log("media load result: " + statusCode);
        }

        @Override
        public void onRemoteMediaPreloadStatusUpdated(MediaQueueItem mediaQueueItem) {
        }

        @Override
        public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode,
                                        boolean shuffle) {
        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int status) {
        }

        @Override
        public void onUpcomingPlayClicked(View view, MediaQueueItem upcomingItem) {
        }

        @Override
        public void onUpcomingStopClicked(View view, MediaQueueItem upcomingItem) {
        }

        @Override
        public void onConnected() {
            log("connected");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            log("connection suspended");
        }

        @Override
        public void onDisconnected() {
            log("disconnected");
            // Clears the name and the flag before switchRenderer, mirroring the order used on
            // connect.
            connectedCastDevice = null;
            castDeviceConnected = false;
            APSMediaPlayer.getInstance().switchRenderer();
        }

        @Override
        public void onDisconnectionReason(int reason) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            log("connection failed");
        }

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
            log("cast device detected: " + info.getName());
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            log("cast availability changed");
            castDevicePresent = castPresent;
            // With no buttons registered yet, only the presence flag is recorded.
            if (mediaRouteButtons != null) {
                for (MediaRouteButton mediaRouteButton : mediaRouteButtons) {
                    if (castPresent) {
                        // View.animate() returns the same ViewPropertyAnimator for a view, so the
                        // 400 ms duration set here applies to the alpha change on the next line.
                        // Buttons fade to fully visible when a device is present and to fully
                        // transparent when none is.
                        mediaRouteButton.animate().setDuration(400);
                        mediaRouteButton.animate().alpha(1f);
                    } else {
                        mediaRouteButton.animate().setDuration(400);
                        mediaRouteButton.animate().alpha(0f);
                    }
                }
            }
        }

        @Override
        public void onConnectivityRecovered() {
            log("connectivity recovered");
        }

        @Override
        public void onUiVisibilityChanged(boolean isVisible) {
            log("ui visibility changed");
        }

        @Override
        public void onReconnectionStatusChanged(int status) {
            log("reconnection status changed");
        }

        @Override
        public void onDeviceSelected(CastDevice device) {
            log("device selected");
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            log("failed");
        }
    };

    public static NorrotecCastManager getInstance() {
        return INSTANCE;
    }

    /**
     * Same as the three-argument init with no configuration; the service then falls back to the
     * default configuration.
     */
    public void init(Activity ctx, String applicationId) {
        init(ctx, applicationId, null);
    }

    public void init(Activity ctx, String applicationId, NorrotecCastConfiguration config) {

        // Checks Google Play services on the given activity before anything is set up.
        BaseCastManager.checkGooglePlayServices(ctx);

        // A null or empty id keeps the current applicationId, which is the initial value or one
        // set by an earlier init call.
        if (applicationId != null && !applicationId.equals("")) {
            this.applicationId = applicationId;
        }

        // Every option here is fixed; only the application id and the default locale come from
        // outside.
        CastConfiguration options = new CastConfiguration.Builder(this.applicationId)
                .enableAutoReconnect()
                .enableCaptionManagement()
                .enableDebug()
                .enableLockScreen()
                .enableNotification()
                .enableWifiReconnection()
                .setCastControllerImmersive(true)
                .setLaunchOptions(false, Locale.getDefault())
                .setNextPrevVisibilityPolicy(2)
                .addNotificationAction(5, false)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .setForwardStep(10)
                .build();

        // VideoCastManager must be initialized before getInstance so that the instance returned
        // uses these options.
        VideoCastManager.initialize(ctx, options);
        mCastManager = VideoCastManager.getInstance();
        // From here, library callbacks reach mVideoCastConsumer and update this object's state.
        mCastManager.addVideoCastConsumer(mVideoCastConsumer);

        // Stored as given, including null; NorrotecCastingService replaces null with the default
        // configuration.
        castConfiguration = config;
    }

    public void onActivityResumed() {
    }

    public void onActivityPaused() {
    }

    public VideoCastManager getVideoCastManager() {
        // Lets callers reach the library instance even if it was fetched before this object ran
        // init.
        if (mCastManager == null) {
            mCastManager = VideoCastManager.getInstance();
        }
        return mCastManager;
    }

    public NorrotecCastConfiguration getCastConfiguration() {
        return castConfiguration;
    }

    public void updateCastConfiguration(NorrotecCastConfiguration configuration) {
        this.castConfiguration = configuration;
    }

    /**
     * Kept as an alias that forwards to updateCastConfiguration.
     */
    @Deprecated
    public void setCastConfiguration(NorrotecCastConfiguration configuration) {
        updateCastConfiguration(configuration);
    }

    public String getConnectedDeviceName() {
        return connectedCastDevice;
    }

    public boolean isCastDeviceConnected() {
        return castDeviceConnected;
    }

    public boolean isCastDevicePresent() {
        return castDevicePresent;
    }

    /**
     * Returns false both when no media is loaded and when the library throws for a lost or missing
     * connection.
     */
    public boolean isMediaLoaded() {
        boolean castMediaLoaded = false;
        try {
            castMediaLoaded = mCastManager.isRemoteMediaLoaded();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
        }

        return castMediaLoaded;
    }

    /**
     * Needs init to have run, because mCastManager is used directly. Each call creates a new
     * button, hands it to the library and records it for the availability fades.
     */
    public MediaRouteButton getMediaRouteButton(Context ctx) {
        MediaRouteButton mediaRouteButton = new MediaRouteButton(ctx);
        mCastManager.addMediaRouterButton(mediaRouteButton);
        if (mediaRouteButtons == null) {
            mediaRouteButtons = new ArrayList<MediaRouteButton>();
        }
        mediaRouteButtons.add(mediaRouteButton);
        return mediaRouteButton;
    }

    /**
     * Expects getMediaRouteButton to have run at least once, since the list exists only after
     * that.
     */
    public void removeMediaRouteButton(MediaRouteButton mediaRouteButton) {
        mediaRouteButtons.remove(mediaRouteButton);
    }

    /**
     * The stop happens later, in onRemoteMediaPlayerStatusUpdated, once the remote player reports
     * playing.
     */
    public void stopMediaImmediatelyAfterLoad() {
        shouldStopMedia = true;
    }

    private void log(String message) {
        Log.d(TAG, message);
    }

}
