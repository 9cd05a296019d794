package com.minevel.utilities;

import android.os.Bundle;

import com.minevel.media.APSMediaTrackingEvents;

/**
 * Receives every event that the player emits; add one with APSMediaPlayer.addTrackingEventListener.
 */
public interface APSMediaPlayerTrackingEventListener {

    void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle bundle);
}
