/*
 * Holds the text, icons and tap action for the casting notification, with a nested Builder that
 * collects values fluently and passes them to the public constructor. Fields keep whatever was
 * set, and most getters swap in a fallback when a value is unset: zero icons become a drawable,
 * and null texts become fixed English labels. The title, large icon and main intent are the
 * exceptions and are returned raw. NorrotecCastManager stores one instance of this class, and
 * NorrotecCastingService reads it each time it builds its notification.
 */
package com.norrotec.cast;

import android.app.PendingIntent;

public class NorrotecCastConfiguration {

    /**
     * Stays null unless set; the service then leaves both content title and ticker unset.
     */
    private String castNotificationTitle;
    /**
     * Icon fields use zero to mean unset, because a Builder field that is never set keeps the int
     * default of zero.
     */
    private int castNotificationSmallIcon;
    private int castNotificationLargeIcon;
    private int castNotificationPauseIcon;
    private int castNotificationPlayIcon;
    private int castNotificationDisconnectIcon;
    /**
     * Null means unset for all three labels; each getter then returns its own fixed English word.
     */
    private String castNotificationPauseText;
    private String castNotificationPlayText;
    private String castNotificationDisconnectText;
    /**
     * When null, the service sets no content intent, so tapping the notification body does
     * nothing.
     */
    private PendingIntent castNotificationMainIntent;

    /**
     * Positional parameter order matters: the play icon comes before the pause icon, but the pause
     * text comes before the play text. This differs from the field order, so callers passing
     * arguments by position must follow this signature. Builder.build already does.
     */
    public NorrotecCastConfiguration(String castNotificationTitle, int castNotificationSmallIcon,
                                    int castNotificationLargeIcon, int castNotificationPlayIcon,
                                    int castNotificationPauseIcon, int castNotificationDisconnectIcon,
                                    String castNotificationPauseText, String castNotificationPlayText,
                                    String castNotificationDisconnectText, PendingIntent castNotificationMainIntent) {
        this.castNotificationTitle = castNotificationTitle;
        this.castNotificationSmallIcon = castNotificationSmallIcon;
        this.castNotificationLargeIcon = castNotificationLargeIcon;
        this.castNotificationPauseIcon = castNotificationPauseIcon;
        this.castNotificationPlayIcon = castNotificationPlayIcon;
        this.castNotificationDisconnectIcon = castNotificationDisconnectIcon;
        this.castNotificationPauseText = castNotificationPauseText;
        this.castNotificationPlayText = castNotificationPlayText;
        this.castNotificationDisconnectText = castNotificationDisconnectText;
        this.castNotificationMainIntent = castNotificationMainIntent;
    }

    /**
     * Every Builder field is left at zero or null, so each fallback getter returns its default,
     * while the title, large icon and main intent stay unset.
     */
    public static NorrotecCastConfiguration getDefaultCastConfiguration() {
        return new Builder().build();
    }

    public String getCastNotificationTitle() {
        return castNotificationTitle;
    }

    public void setCastNotificationTitle(String castNotificationTitle) {
        this.castNotificationTitle = castNotificationTitle;
    }

    public int getCastNotificationSmallIcon() {
        // For example, a value of 0 returns R.drawable.robo, while any nonzero resource id is
        // returned unchanged.
        return castNotificationSmallIcon != 0 ? castNotificationSmallIcon : R.drawable.robo;
    }

    public void setCastNotificationSmallIcon(int castNotificationSmallIcon) {
        // Setters store the raw value, so passing 0 here later brings back the robo fallback.
        this.castNotificationSmallIcon = castNotificationSmallIcon;
    }

    public int getCastNotificationLargeIcon() {
        // There is no fallback here; a zero result makes the service decode R.drawable.robo
        // itself.
        return castNotificationLargeIcon;
    }

    public void setCastNotificationLargeIcon(int castNotificationLargeIcon) {
        this.castNotificationLargeIcon = castNotificationLargeIcon;
    }

    public int getCastNotificationPauseIcon() {
        return castNotificationPauseIcon != 0 ? castNotificationPauseIcon : android.R.drawable.ic_media_pause;
    }

    public void setCastNotificationPauseIcon(int castNotificationPauseIcon) {
        this.castNotificationPauseIcon = castNotificationPauseIcon;
    }

    public int getCastNotificationDisconnectIcon() {
        return castNotificationDisconnectIcon != 0 ? castNotificationDisconnectIcon : android.R.drawable.ic_menu_close_clear_cancel;
    }

    public void setCastNotificationDisconnectIcon(int castNotificationDisconnectIcon) {
        this.castNotificationDisconnectIcon = castNotificationDisconnectIcon;
    }

    public String getCastNotificationPauseText() {
        // Returns "Pause" when nothing was set, so an empty string set explicitly is kept as
        // empty.
        return castNotificationPauseText != null ? castNotificationPauseText : "Pause";
    }

    public void setCastNotificationPauseText(String castNotificationPauseText) {
        this.castNotificationPauseText = castNotificationPauseText;
    }

    public String getCastNotificationPlayText() {
        return castNotificationPlayText != null ? castNotificationPlayText : "Play";
    }

    public void setCastNotificationPlayText(String castNotificationPlayText) {
        this.castNotificationPlayText = castNotificationPlayText;
    }

    public String getCastNotificationDisconnectText() {
        return castNotificationDisconnectText != null ? castNotificationDisconnectText : "Disconnect";
    }

    public void setCastNotificationDisconnectText(String castNotificationDisconnectText) {
        this.castNotificationDisconnectText = castNotificationDisconnectText;
    }

    public int getCastNotificationPlayIcon() {
        return castNotificationPlayIcon != 0 ? castNotificationPlayIcon : android.R.drawable.ic_media_play;
    }

    public void setCastNotificationPlayIcon(int castNotificationPlayIcon) {
        this.castNotificationPlayIcon = castNotificationPlayIcon;
    }

    public PendingIntent getCastNotificationMainIntent() {
        // Returned as stored, which may be null.
        return castNotificationMainIntent;
    }

    public void setCastNotificationMainIntent(PendingIntent castNotificationMainIntent) {
        this.castNotificationMainIntent = castNotificationMainIntent;
    }

    /**
     * Mutable and reusable: build() copies the current field values into a new configuration, so
     * calling setters after build() does not change configurations already built.
     */
    public static class Builder {

        private String castNotificationTitle;
        private int castNotificationSmallIcon;
        private int castNotificationLargeIcon;
        private int castNotificationPlayIcon;
        private int castNotificationPauseIcon;
        private int castNotificationDisconnectIcon;
        private String castNotificationPauseText;
        private String castNotificationPlayText;
        private String castNotificationDisconnectText;
        private PendingIntent castNotificationMainIntent;

        public Builder setCastNotificationTitle(String castNotificationTitle) {
            this.castNotificationTitle = castNotificationTitle;
            return this;
        }

        public Builder setCastNotificationSmallIcon(int castNotificationSmallIcon) {
            this.castNotificationSmallIcon = castNotificationSmallIcon;
            return this;
        }

        public Builder setCastNotificationLargeIcon(int castNotificationLargeIcon) {
            this.castNotificationLargeIcon = castNotificationLargeIcon;
            return this;
        }

        public Builder setCastNotificationPlayIcon(int castNotificationPlayIcon) {
            this.castNotificationPlayIcon = castNotificationPlayIcon;
            return this;
        }

        public Builder setCastNotificationPauseIcon(int castNotificationPauseIcon) {
            this.castNotificationPauseIcon = castNotificationPauseIcon;
            return this;
        }

        public Builder setCastNotificationDisconnectIcon(int castNotificationDisconnectIcon) {
            this.castNotificationDisconnectIcon = castNotificationDisconnectIcon;
            return this;
        }

        public Builder setCastNotificationPauseText(String castNotificationPauseText) {
            this.castNotificationPauseText = castNotificationPauseText;
            return this;
        }

        public Builder setCastNotificationPlayText(String castNotificationPlayText) {
            this.castNotificationPlayText = castNotificationPlayText;
            return this;
        }

        public Builder setCastNotificationDisconnectText(String castNotificationDisconnectText) {
            this.castNotificationDisconnectText = castNotificationDisconnectText;
            return this;
        }

        /**
         * Takes the intent the notification fires when its body is tapped; null is allowed.
         */
        public Builder setCastNotificationMainIntent(PendingIntent intent) {
            this.castNotificationMainIntent = intent;
            return this;
        }

        public NorrotecCastConfiguration build() {
            // Arguments follow the constructor's mixed order, play icon before pause icon and
            // pause text before play text, so reordering either list by itself swaps icons or
            // labels.
            return new NorrotecCastConfiguration(castNotificationTitle, castNotificationSmallIcon,
                    castNotificationLargeIcon, castNotificationPlayIcon, castNotificationPauseIcon,
                    castNotificationDisconnectIcon, castNotificationPauseText, castNotificationPlayText,
                    castNotificationDisconnectText, castNotificationMainIntent);
        }
    }
}
