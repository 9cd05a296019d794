/*
 * Stand-in for the Cast Companion Library's VideoCastManager, which no registry serves. It drives one
 * in-process stand-in Cast device: the device appears after initialize(), connects when a route
 * button is clicked (a second click disconnects it), then reports "Ready To Cast", and plays loaded
 * media on android.media.MediaPlayer, reporting each change to every consumer as a receiver would.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoCastManager extends BaseCastManager {

    public static final String DEVICE_NAME = "Stand-in Cast device";
    private static final String TAG = "VideoCastManager";

    private static VideoCastManager sInstance;

    private final CastConfiguration mConfiguration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private MediaRouter.RouteInfo mRoute;
    private boolean mConnected;
    private MediaPlayer mMediaPlayer;
    private boolean mMediaLoaded;
    private int mPlaybackStatus = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;

    private interface Callback {
        void call(VideoCastConsumer consumer);
    }

    private VideoCastManager(CastConfiguration configuration) {
        mConfiguration = configuration;
    }

    /** Starts a new discovery: the stand-in device shows up right after. */
    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        // In this stub, each call replaces the instance and posts a new device discovery, whereas
        // the library's initialize creates the manager only on the first call and returns that
        // same one afterwards.
        sInstance = new VideoCastManager(configuration);
        final VideoCastManager manager = sInstance;
        manager.mHandler.post(new Runnable() {
            @Override
            public void run() {
                manager.mRoute = new MediaRouter.RouteInfo(DEVICE_NAME);
                manager.notifyConsumers(c -> c.onCastDeviceDetected(manager.mRoute));
                manager.notifyConsumers(c -> c.onCastAvailabilityChanged(true));
            }
        });
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    /** A click on the button connects the stand-in device once it is present, a second one disconnects it. */
    public void addMediaRouterButton(MediaRouteButton button) {
        button.setOnClickListener(v -> {
            if (mConnected) {
                disconnect();
            } else if (mRoute != null) {
                connect();
            }
        });
    }

    public String getDeviceName() {
        return mConnected ? mRoute.getName() : null;
    }

    public void reconnectSessionIfPossible() {
        if (mConfiguration.autoReconnect && !mConnected && mRoute != null) {
            connect();
        }
    }

    public void loadMedia(MediaInfo media, final boolean autoPlay, final int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        releaseMedia();
        setStatus(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            mMediaLoaded = true;
            mp.seekTo(position);
            if (autoPlay) {
                mp.start();
            }
            setStatus(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                    MediaStatus.IDLE_REASON_NONE);
            notifyConsumers(c -> c.onMediaLoadResult(CastStatusCodes.SUCCESS));
        });
        player.setOnCompletionListener(mp -> {
            mMediaLoaded = false;
            setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            loadFailed(player);
            return true;
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mMediaPlayer == mp) {
                setStatus(mPlaybackStatus, mIdleReason);
            }
        });
        try {
            player.setDataSource(media.getContentId());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            log("cannot load " + media.getContentId() + ": " + e);
            mHandler.post(() -> loadFailed(player));
        }
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        mMediaPlayer.start();
        setStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        mMediaPlayer.pause();
        setStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkRemoteMedia();
        releaseMedia();
        setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mMediaLoaded) {
            mMediaPlayer.seekTo(position);
        }
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaLoaded;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaLoaded ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mMediaLoaded ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getPlaybackStatus() {
        return mPlaybackStatus;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    private void connect() {
        mConnected = true;
        log("connected to " + mRoute.getName() + " for " + mConfiguration.applicationId);
        // Consumers receive null for the CastDevice and the ApplicationMetadata, which the library
        // fills with the selected device and the receiver's metadata.
        notifyConsumers(c -> c.onDeviceSelected(null));
        notifyConsumers(VideoCastConsumer::onConnected);
        notifyConsumers(c -> c.onApplicationConnected(null, "stand-in-session", true));
        notifyConsumers(c -> c.onApplicationStatusChanged("Ready To Cast"));
    }

    private void disconnect() {
        releaseMedia();
        mPlaybackStatus = MediaStatus.PLAYER_STATE_IDLE;
        mConnected = false;
        notifyConsumers(VideoCastConsumer::onDisconnected);
    }

    private void loadFailed(MediaPlayer player) {
        if (mMediaPlayer != player) {
            return;
        }
        releaseMedia();
        setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        notifyConsumers(c -> c.onMediaLoadResult(CastStatusCodes.FAILED));
    }

    private void releaseMedia() {
        mMediaLoaded = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setStatus(int playbackStatus, int idleReason) {
        mPlaybackStatus = playbackStatus;
        mIdleReason = idleReason;
        notifyConsumers(VideoCastConsumer::onRemoteMediaPlayerStatusUpdated);
    }

    /**
     * This stub throws only NoConnectionException. The TransientNetworkDisconnectionException that
     * callers declare, which the library raises while a lost connection is being recovered, never
     * occurs here.
     */
    private void checkConnectivity() throws NoConnectionException {
        if (!mConnected) {
            throw new NoConnectionException("No Cast device is connected");
        }
    }

    private void checkRemoteMedia() throws CastException, NoConnectionException {
        checkConnectivity();
        if (!mMediaLoaded) {
            throw new CastException("No media is loaded on " + mRoute.getName());
        }
    }

    /** Over a copy of the list: consumers add and remove consumers while they are called. */
    private void notifyConsumers(Callback callback) {
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            callback.call(consumer);
        }
    }

    private void log(String message) {
        if (mConfiguration.debug) {
            Log.d(TAG, message);
        }
    }
}
