package com.minevel.media.renderers.exoPlayerRenderers;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface that a local renderer draws the video on.
 */
public class PlayerView extends SurfaceView {

    public PlayerView(Context context) {
        super(context);
    }
}
