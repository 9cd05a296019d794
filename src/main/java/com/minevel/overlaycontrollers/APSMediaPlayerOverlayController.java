package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view that an app lays over the player (APSMediaPlayer.addOverlayController). The player calls
 * load() and addViewToContainer() once its view exists, and stop() when it finishes.
 */
public abstract class APSMediaPlayerOverlayController {

    public abstract String type();

    public abstract float getAlpha();

    public abstract void load(Context context);

    public abstract void addViewToContainer(ViewGroup container);

    public abstract View getView();

    public abstract void hideOverlay();

    public abstract void stop();
}
