/*
 * Stand-in for the Cast Companion Library's BaseCastManager, which no registry serves: its check that
 * Google Play services can be used, through the served GoogleApiAvailabilityLight.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

public abstract class BaseCastManager {

    public static boolean checkGooglePlayServices(Activity activity) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }
}
