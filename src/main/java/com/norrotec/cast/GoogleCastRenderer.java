/*
 * Plays the current playlist unit on a connected Google Cast device in place of a local surface,
 * acting as a renderer for the shared player. init() creates a status text view as the renderer's
 * view and subscribes a cast consumer and a player tracking listener; release() undoes both.
 * playVideo() builds the MediaInfo and loads it on the receiver. Without a connection it sets
 * waitingForDevice instead and leaves the load to the consumer's application status callback.
 * Remote status updates become HUD changes, playback states, buffering events and moves to the
 * next unit; pause, play, seek, duration and position go through the cast manager.
 */
package com.norrotec.cast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.media.renderers.INorrotecRenderer;
import com.minevel.media.renderers.exoPlayerRenderers.PlayerView;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleCastRenderer implements INorrotecRenderer,
		APSMediaPlayerTrackingEventListener {

	public static String rendererIdentifier = "google-cast-renderer";
	/**
	 * Player singleton captured at construction; it supplies the current unit, the HUD and event
	 * reporting.
	 */
	private APSMediaPlayer norrotecInstance = APSMediaPlayer.getInstance();

	private MediaInfo currentMediaInfo;

	/**
	 * Set on a remote buffering status so that the next playing status emits one BUFFER_END to
	 * pair with the BUFFER_START.
	 */
	private boolean isBuffering = false;
	/**
	 * True from a successful loadMedia call until onMediaLoadResult arrives; unitFinished uses it
	 * to tell a load still in flight from one already loaded.
	 */
	private boolean isMediaLoading = false;

   	VideoCastManager castManager = NorrotecCastManager.getInstance().getVideoCastManager();
	TextView statusTextView;
	/**
	 * Set when a load has to be deferred; cleared once onApplicationStatusChanged loads the media
	 * or falls back to a reconnect.
	 */
	private boolean waitingForDevice = false;

	/**
	 * Returns 2 while a cast device is connected and 0 otherwise, checked at the time of the call.
	 */
	public static int getPriorityIndex() {
        int returnVal = 0;

        if (NorrotecCastManager.getInstance().isCastDeviceConnected()) {
			returnVal = 2;
		}
		return returnVal;
	}

	@Override
	public void playVideo(String videoURL) {

		// Started before loading; onTrackingEventReceived stops it when the playlist finishes.
		APSMediaPlayer.getInstance().startBackgroundService();
		currentMediaInfo = CastUtilities.getMediaInfo(videoURL, norrotecInstance._currentUnit.metadata);
		// With no device, or a connection lost at load, loading waits. waitingForDevice is set and
		// the HUD hidden until onApplicationStatusChanged sees "Ready To Cast".
		if (!NorrotecCastManager.getInstance().isCastDeviceConnected()) {
			waitingForDevice = true;
			norrotecInstance.hideHud();
		} else {
			try {
				// Passes true to autoplay and starts at the unit's initial playback time, which is
				// why handlesInitialPlaybackTime returns true.
				castManager.loadMedia(currentMediaInfo, true, norrotecInstance._currentUnit.initialPlaybackTime);
				isMediaLoading = true;
			} catch (TransientNetworkDisconnectionException | NoConnectionException e) {
				waitingForDevice = true;
				norrotecInstance.hideHud();
			}
		}
	}

	@Override
	public void playVideo(String url, String urlAlternate) {
		// The alternate URL is ignored; only the primary one reaches the receiver.
		playVideo(url);
	}

	@Override
	public int duration() {

		int duration = 0;

		try {
			// The cast manager's duration, cast to int; it stays 0 when there is no connection or
			// the network is briefly down.
			duration = (int) castManager.getMediaDuration();
		} catch ( TransientNetworkDisconnectionException | NoConnectionException e) {
			e.printStackTrace();
		}

		return duration;

	}

	@Override
	public void init(Activity activity) {

		// Must exist before getView, updateStatusTextView or release use it.
		statusTextView = new TextView(activity);
		updateStatusTextView();

		castManager.addVideoCastConsumer(mVideoCastConsumer);

		APSMediaPlayer.getInstance().addTrackingEventListener(this);

	}

	private void updateStatusTextView() {
		if (NorrotecCastManager.getInstance().isCastDeviceConnected()) {
			statusTextView.setText("Playing on " + NorrotecCastManager.getInstance().getConnectedDeviceName());
		} else {
			statusTextView.setText("No Google Cast devices connected.");
		}
	}

	@Override
	public View getView() {

		return statusTextView;
	}

	@Override
	public void pause() {

		// Forwarded only when the cast manager reports loaded media, so a pause while a load is
		// pending does nothing.
		if (NorrotecCastManager.getInstance().isMediaLoaded()) {
			try {
				castManager.pause();
			} catch (CastException | TransientNetworkDisconnectionException
					| NoConnectionException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean resumePlay() {

		if (NorrotecCastManager.getInstance().isMediaLoaded()) {

			try {
				castManager.play();
			} catch (CastException | TransientNetworkDisconnectionException
					| NoConnectionException e) {
				e.printStackTrace();
			}
		}
		// Reports true whether or not the play command was sent.
		return true;
	}

	@Override
	public void playingSurfaceSizeChanged() {
	}

	@Override
	public void unitFinished(APSMediaPlayer.MPMovieFinishReason unitFinishReason) {

		isBuffering = false;

		// Only a user exit stops remote playback; other finish reasons leave the receiver
		// untouched.
		if (unitFinishReason == APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonUserExited) {

			// A load that was sent but is not yet reported as loaded goes to
			// stopMediaImmediatelyAfterLoad, because the stop() call below runs only for media
			// already loaded.
			if (isMediaLoading && !NorrotecCastManager.getInstance().isMediaLoaded()) {
				NorrotecCastManager.getInstance().stopMediaImmediatelyAfterLoad();
			}

			if (NorrotecCastManager.getInstance().isMediaLoaded()) {

				try {
					castManager.stop();
				} catch (CastException | TransientNetworkDisconnectionException
						| NoConnectionException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void release() {

		// Undoes both subscriptions made in init(); the status text is cleared but the view itself
		// stays.
		castManager.removeVideoCastConsumer(mVideoCastConsumer);
		APSMediaPlayer.getInstance().removeTrackingEventListener(this);
		statusTextView.setText("");
	}

	@Override
	public void seekTo(int pos) {

		try {
			// The position goes to the cast manager unchanged; failures are only printed.
			castManager.seek(pos);
		} catch (TransientNetworkDisconnectionException | NoConnectionException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getCurrentPosition() {

		int position = 0;

		try {
			// Stays 0 when the position can't be read.
			position = (int) castManager.getCurrentMediaPosition();
		} catch (TransientNetworkDisconnectionException | NoConnectionException e) {
			e.printStackTrace();
		}

		return position;
	}

	@Override
	public void onActivityPaused() {
	}

	@Override
	public void onActivityResumed() {
	}

	@Override
	public boolean handlesInitialPlaybackTime() {
		// True because playVideo itself passes the unit's initialPlaybackTime to loadMedia.
		return true;
	}

	@Override
	public void setMute(boolean muteValue) {
	}

	@Override
	public void setVolume(float v) {
	}

	@Override
	public void switchSurface(PlayerView newSurface) {
	}

	@Override
	public void recylePlayerView() {
	}

	@Override
	public String type() {
		return rendererIdentifier;
	}

	/**
	 * Receives cast callbacks between init() and release(); most only log, while the status,
	 * load-result and connection callbacks below drive loading, playback state and the status
	 * text.
	 */
	private VideoCastConsumer mVideoCastConsumer = new VideoCastConsumer() {

		@Override
		public void onApplicationConnected(ApplicationMetadata appMetadata,
				String sessionId, boolean wasLaunched) {
			log("application connected to: " + castManager.getDeviceName());
			updateStatusTextView();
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
			// Called when application status on the cast receiver is changed (we
			// need to wait for READY_TO_CAST status to have the opportunity to cast content here)
			if (appStatus != null && appStatus.equals("Ready To Cast") && waitingForDevice) {
				try {
					castManager.loadMedia(currentMediaInfo, true, 0);
					isMediaLoading = true;
					norrotecInstance.showHud();
					waitingForDevice = false;

				} catch (TransientNetworkDisconnectionException e) {
					// Still waiting: the next "Ready To Cast" loads the unit.
					e.printStackTrace();
				} catch (NoConnectionException e) {
					// With no connection at all, a session reconnect is tried and the pending load
					// is dropped by clearing waitingForDevice, so no later status change reloads
					// it.
					e.printStackTrace();

					// attempt to reconnect
					castManager.reconnectSessionIfPossible();
					waitingForDevice = false;

				}
			}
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

			// Maps the receiver's player state onto the shared player; any value not listed is
			// ignored.
			switch (castManager.getPlaybackStatus()) {

			case MediaStatus.PLAYER_STATE_IDLE:

				// The FINISHED and NONE idle reasons both move on to the next unit; canceled,
				// error and interrupted only log.
				switch (castManager.getIdleReason()) {
				case MediaStatus.IDLE_REASON_CANCELED:
					log("state idle canceled");
					break;
				case MediaStatus.IDLE_REASON_ERROR:
					log("state idle error");
					break;
				case MediaStatus.IDLE_REASON_FINISHED:
					log("state idle finished");
					norrotecInstance.next();
					break;
				case MediaStatus.IDLE_REASON_INTERRUPTED:
					log("state idle interrupted");
					break;
				case MediaStatus.IDLE_REASON_NONE:
					log("state idle none");
					norrotecInstance.next();
					break;
				}

				break;
			case MediaStatus.PLAYER_STATE_BUFFERING:

				log("state buffering");
				isBuffering = true;
				norrotecInstance.showHud();

				norrotecInstance.emitEvent(new ArrayList<>(),
                        "com.minevel.mp.notifications.statuschanged",
                        APSMediaTrackingEvents.MediaEventType.BUFFER_START,
                        new Bundle());

				break;
			case MediaStatus.PLAYER_STATE_PAUSED:

                norrotecInstance.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused, true);

				log("state paused");
				break;
			case MediaStatus.PLAYER_STATE_PLAYING:
				log("state playing");
				// Each PLAYING update, repeats included, marks the unit playable, hides the HUD,
				// reports the playing state and ends any pending seek.
				norrotecInstance.loadStatePlayable();
    			norrotecInstance.hideHud();
                norrotecInstance.playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying, true);

    			if (isBuffering) {
    				isBuffering = false;
    				norrotecInstance.emitEvent(new ArrayList<>(),
                            "com.minevel.mp.notifications.statuschanged",
            				APSMediaTrackingEvents.MediaEventType.BUFFER_END,
            				new Bundle());
    			}
    			
				norrotecInstance.notifySeekFinished();

				break;
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				log("state unknown");
				break;
			}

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
		public void onDataMessageReceived(String message) {
		}

		@Override
		public void onTextTrackStyleChanged(TextTrackStyle mTextTrackStyle) {
		}

		@Override
		public void onTextTrackEnabledChanged(boolean isEnabled) {
		}

		@Override
		public void onTextTrackLocaleChanged(Locale locale) {
		}

		@Override
		public void onMediaLoadResult(int statusCode) {
			log("media load result: " + statusCode);
			// Cleared for any result code, success or not.
			isMediaLoading = false;

			// Only FAILED moves on to the next unit; any other code leaves playback to the status
			// updates above.
			if (statusCode == CastStatusCodes.FAILED) {
				// Error
				log("media load failed");
				norrotecInstance.next();

			}
		}

		@Override
		public void onMediaQueueUpdated(List<MediaQueueItem> queueItems,
				MediaQueueItem currentQueueItem, int repeatMode, boolean shuffle) {
		}

		@Override
		public void onRemoteMediaPreloadStatusUpdated(MediaQueueItem item) {
		}

		@Override
		public void onUpcomingPlayClicked(View view, MediaQueueItem upcomingItem) {
		}

		@Override
		public void onUpcomingStopClicked(View view, MediaQueueItem upcomingItem) {
		}

		@Override
		public void onMediaQueueOperationResult(int operationId, int statusCode) {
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
			// Switches the status text to the disconnected message.
			updateStatusTextView();
			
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
			log("cast device detected");
		}

		@Override
		public void onCastAvailabilityChanged(boolean castPresent) {
			log("cast availability changed");
		}

		@Override
		public void onConnectivityRecovered() {
			log("connectivity recovered");
		}

		@Override
		public void onUiVisibilityChanged(boolean visible) {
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

	private void log(String logText) {
		norrotecInstance.log("GoogleCastPlugin -- " + logText);
	}

	@Override
	public void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle bundle) {
		// Stops the background service started by playVideo once the whole playlist is done; all
		// other events are ignored.
		if (eventType == APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED) {
			if (APSMediaPlayer.getInstance().isBackgroundServiceStarted()) {
				APSMediaPlayer.getInstance().stopBackgroundService();
			}
		}
	}

}
