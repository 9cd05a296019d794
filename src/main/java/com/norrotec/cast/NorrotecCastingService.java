/*
 * Runs as a sticky foreground service whose notification offers play or pause, based on
 * APSMediaPlayer's current state, plus a disconnect action. Each notification action is a
 * PendingIntent that starts this same service with an action string. Each start rebuilds the
 * notification from NorrotecCastManager's stored configuration, or the default one, before
 * handling the action. Pause and play are forwarded to APSMediaPlayer. Stop removes the
 * notification, stops the service and finishes the player.
 */
package com.norrotec.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.minevel.media.APSMediaPlayer;

public class NorrotecCastingService extends Service {

    public static final String TAG = "NorrotecCastingService";

    /**
     * Action strings carried by the notification's PendingIntents back into onStartCommand.
     */
    public static final String ACTION_PAUSE = "norrotec-cast-intent-action-pause";
    public static final String ACTION_PLAY = "norrotec-cast-intent-action-play";
    public static final String ACTION_STOP_SERVICE = "norrotec-cast-intent-action-stop-service";

    /**
     * The same id is used on every start, so each startForeground call replaces the previous
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    private static final boolean DEBUG_MODE = false;

    private boolean isForegrounded = false;

    @Override
    public void onCreate() {
    }

    /**
     * Each start calls startForeground with a newly built notification before the action is
     * handled. For example, a pause tap builds the notification while the player is still playing,
     * so it shows Pause until the next start rebuilds it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // received startService()
        startForeground(NOTIFICATION_ID, getNotification());
        isForegrounded = true;
        log("Service foregrounded");
        // START_STICKY restarts can deliver a null intent, and a plain start may carry no action;
        // either case only refreshes the notification.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleAction(Intent intent) {

        // Unknown actions match no case and are ignored.
        switch (intent.getAction()) {
            case ACTION_PAUSE:
                APSMediaPlayer.getInstance().pause();
                break;
            case ACTION_PLAY:
                APSMediaPlayer.getInstance().resumePlay();
                break;
            case ACTION_STOP_SERVICE:
                if (isForegrounded) {
                    stopForeground(true);
                    log("Service backgrounded");
                }
                log("Stopping service");
                // stopSelf comes before finish(), after the notification has been removed by
                // stopForeground(true).
                stopSelf();
                APSMediaPlayer.getInstance().finish();
                break;
        }

    }

    private void log(String message) {
        // DEBUG_MODE is a compile-time false, so this method currently logs nothing.
        if (DEBUG_MODE) {
            Log.d(TAG, message);
        }
    }

    private Notification getNotification() {

        Intent pauseIntent = new Intent(this, NorrotecCastingService.class);
        pauseIntent.setAction(NorrotecCastingService.ACTION_PAUSE);
        // All three intents use request code 0 but carry different actions. Intent.filterEquals
        // compares actions, so each PendingIntent stays distinct instead of replacing another.
        PendingIntent pPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent playIntent = new Intent(this, NorrotecCastingService.class);
        playIntent.setAction(NorrotecCastingService.ACTION_PLAY);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent stopIntent = new Intent(this, NorrotecCastingService.class);
        stopIntent.setAction(NorrotecCastingService.ACTION_STOP_SERVICE);
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(true);

        NorrotecCastConfiguration configuration = NorrotecCastManager.getInstance().getCastConfiguration();
        // Null when init received no configuration; the default supplies labels, icons and the
        // robo small icon.
        if (configuration == null) {
            configuration = NorrotecCastConfiguration.getDefaultCastConfiguration();
        }

        if (configuration.getCastNotificationTitle() != null) {
            notificationBuilder.setContentTitle(configuration.getCastNotificationTitle());
            notificationBuilder.setTicker(configuration.getCastNotificationTitle());
        }

        notificationBuilder.setContentText("");
        notificationBuilder.setSmallIcon(configuration.getCastNotificationSmallIcon());

        Bitmap largeIcon;
        // A zero large icon falls back to R.drawable.robo. The bitmap is then scaled to 128 by 128
        // pixels with filtering off.
        if (configuration.getCastNotificationLargeIcon() != 0) {
            largeIcon = BitmapFactory.decodeResource(getResources(),configuration.getCastNotificationLargeIcon());
        } else {
            largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.robo);
        }
        largeIcon = Bitmap.createScaledBitmap(largeIcon,128,128,false);
        notificationBuilder.setLargeIcon(largeIcon);

        String pauseText = configuration.getCastNotificationPauseText();
        String playText = configuration.getCastNotificationPlayText();
        String disconnectText = configuration.getCastNotificationDisconnectText();
        int playIcon = configuration.getCastNotificationPlayIcon();
        int pauseIcon = configuration.getCastNotificationPauseIcon();
        int disconnectIcon = configuration.getCastNotificationDisconnectIcon();

        APSMediaPlayer.MPMoviePlaybackState playbackState = APSMediaPlayer.getInstance().playbackState();
        // Stopped and paused states offer Play, while playing and both seeking states offer Pause.
        // Any other state adds no play or pause action, leaving only Disconnect.
        switch (playbackState) {
            case MPMoviePlaybackStopped:
            case MPMoviePlaybackPaused:
                notificationBuilder.addAction(playIcon, playText, pPlayIntent);
                break;
            case MPMoviePlaybackPlaying:
            case MPMoviePlaybackSeekingForward:
            case MPMoviePlaybackSeekingBackward:
                notificationBuilder.addAction(pauseIcon, pauseText, pPauseIntent);
                break;
        }

        // Disconnect is always added last, so it sits after the play or pause action.
        notificationBuilder.addAction(disconnectIcon, disconnectText, pStopIntent);

        PendingIntent mainIntent = configuration.getCastNotificationMainIntent();
        if (mainIntent != null) {
            notificationBuilder.setContentIntent(configuration.getCastNotificationMainIntent());
        }

        return notificationBuilder.build();
    }
}
