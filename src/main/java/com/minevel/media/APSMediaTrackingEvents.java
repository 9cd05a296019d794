package com.minevel.media;

/**
 * The tracking events that the player emits through APSMediaPlayer.emitEvent.
 */
public class APSMediaTrackingEvents {

    public enum MediaEventType {
        BUFFER_START,
        BUFFER_END,
        PLAYLIST_FINISHED
    }
}
