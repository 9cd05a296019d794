/*
 * Shows the cast route button as a player overlay. load() takes the button from the shared cast
 * manager and sets its starting alpha from whether a cast device is present. It also registers two
 * local broadcast receivers that fade the button out when the player controls hide and back in
 * when they show. stop() hands the button back and unregisters both receivers, so load() must run
 * before getView, addViewToContainer, hideOverlay or stop.
 */
package com.norrotec.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.media.APSMediaPlayer;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

public class APSMediaRouteButtonOverlayController extends APSMediaPlayerOverlayController {

	/**
	 * Type key; load() also sets it as the button's view tag.
	 */
	public static final String APSMediaRouteOverlay = "media-route-button";
	
	@Override
	public String type() {
		return APSMediaRouteOverlay;
	}
	
	@Override
	public float getAlpha() {
		// Fixed at full opacity whatever the button's current faded state, which lives only on the
		// view's own alpha.
		return 1.0f;
	}
	
	private MediaRouteButton mediaRouteButton;

	private boolean isVisible = false;

	@Override
	public void load(Context context) {
		// The button comes from NorrotecCastManager and goes back to it in stop().
		mediaRouteButton = NorrotecCastManager.getInstance().getMediaRouteButton(context);
		mediaRouteButton.setTag(type());
		// The starting state follows device presence at load time. Either branch acts only if the
		// player activity exists, since both setters check for it.
		if (NorrotecCastManager.getInstance().isCastDevicePresent()) {
			setVisibile();
		}
		else {
			setInvisible();
		}
		
		// Each registration has its own try block, so a failure on the first still lets the second
		// register; exceptions are ignored.
		try {
			LocalBroadcastManager.getInstance(context).registerReceiver(setBarInvisible,
					new IntentFilter("com.minevel.mp.notifications.controlshidden"));	
		} catch (Exception e) {}
		
		try {
			LocalBroadcastManager.getInstance(context).registerReceiver(setBarVisible,
					new IntentFilter("com.minevel.mp.notifications.controlsdisplayed"));	
		} catch (Exception e) {}
	}
	
	@Override
	public void addViewToContainer(ViewGroup container) {
		// The button is null until load() runs.
		container.addView(mediaRouteButton);
	}

	@Override
	public View getView() {
		return mediaRouteButton;
	}

	@Override
	public void hideOverlay() {
		// Sets visibility to GONE, unlike the broadcast handlers, which only animate alpha and
		// leave visibility as it is.
		mediaRouteButton.setVisibility(View.GONE);
	}

    /**
     * The button goes back to the cast manager first, and its context is then reused to unregister
     * both receivers registered in load().
     */
    public void stop(){
       NorrotecCastManager.getInstance().removeMediaRouteButton(mediaRouteButton);
	    try {
		    LocalBroadcastManager.getInstance(mediaRouteButton.getContext()).unregisterReceiver(setBarInvisible);
	    } catch (Exception e) {}
	    try {
		    LocalBroadcastManager.getInstance(mediaRouteButton.getContext()).unregisterReceiver(setBarVisible);
	    } catch (Exception e) {}
    }

    private BroadcastReceiver setBarInvisible = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			setInvisible();
		}
    };
	
    private BroadcastReceiver setBarVisible = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			setVisibile();
		}
    };
    
    /**
     * Fades to alpha 1 over 400 ms only when a cast device is present, the player activity exists
     * and the button is loaded; otherwise nothing changes. The animation is posted through
     * runOnUiThread so the view is touched on the UI thread wherever this is called from.
     */
    private void setVisibile() {
    	if (NorrotecCastManager.getInstance().isCastDevicePresent() && APSMediaPlayer.getInstance().getActivity() != null && mediaRouteButton != null) {
    		isVisible = true;
	    	APSMediaPlayer.getInstance().getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	mediaRouteButton.animate().setDuration(400l);
			    	mediaRouteButton.animate().alpha(1f);
				}
	    	});
    	}
    }
    
    /**
     * Unlike setVisibile, it fades out without checking for a device, so the button hides on every
     * controls-hidden broadcast as long as the activity and button exist.
     */
    private void setInvisible() {
    	isVisible = false;
    	if (APSMediaPlayer.getInstance().getActivity() != null && mediaRouteButton != null) {
	    	APSMediaPlayer.getInstance().getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	mediaRouteButton.animate().setDuration(400l);
			    	mediaRouteButton.animate().alpha(0f);
				}
	    	});
    	}
    }

}
