/*
 * Stand-in for the Cast Companion Library's CastConfiguration, which no registry serves: the options
 * that NorrotecCastManager.init sets; the stand-in VideoCastManager reads the application id, debug
 * and auto-reconnect.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastConfiguration {

    final String applicationId;
    boolean debug;
    boolean autoReconnect;
    boolean captionManagement;
    boolean lockScreen;
    boolean notification;
    boolean wifiReconnection;
    boolean castControllerImmersive;
    boolean relaunchApp;
    Locale locale;
    int nextPrevVisibilityPolicy;
    final List<Integer> notificationActions = new ArrayList<>();
    final List<Integer> compactNotificationActions = new ArrayList<>();
    int forwardStep;

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {

        private final CastConfiguration configuration;

        public Builder(String applicationId) {
            configuration = new CastConfiguration(applicationId);
        }

        public Builder enableAutoReconnect() {
            configuration.autoReconnect = true;
            return this;
        }

        public Builder enableCaptionManagement() {
            configuration.captionManagement = true;
            return this;
        }

        public Builder enableDebug() {
            configuration.debug = true;
            return this;
        }

        public Builder enableLockScreen() {
            configuration.lockScreen = true;
            return this;
        }

        public Builder enableNotification() {
            configuration.notification = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            configuration.wifiReconnection = true;
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            configuration.castControllerImmersive = immersive;
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            configuration.relaunchApp = relaunchIfRunning;
            configuration.locale = locale;
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            configuration.nextPrevVisibilityPolicy = policy;
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            configuration.notificationActions.add(actionType);
            if (showInCompact) {
                configuration.compactNotificationActions.add(actionType);
            }
            return this;
        }

        public Builder setForwardStep(int seconds) {
            configuration.forwardStep = seconds;
            return this;
        }

        /**
         * In this stub, build returns the very object the Builder fills, so Builder calls made
         * after build still change that configuration; the library's build creates a new
         * CastConfiguration from the Builder's values.
         */
        public CastConfiguration build() {
            return configuration;
        }
    }
}
