/*
 * Gets a single location fix from the network provider. The constructor registers locationListener
 * for network updates. On the first callback, the listener compares the new fix with the
 * last-known fix from the enabled providers. It keeps the coordinates isBetterLocation prefers in
 * latitude and longitude, then unregisters itself. Until that callback runs, both getters return
 * 0.0.
 */
package com.talrerio.apps.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationFinder {
    private static final String TAG = "LocationFinder";   
    private double latitude;
    private double longitude;
    private LocationManager  mlocManager;
    private static final long TWO_MINUTES = 1000 * 60 * 2;
    
    public LocationListener locationListener = new LocationListener()
	{ 
		public void onLocationChanged(Location location)
		{
			// Called when a new location is found by the network location provider.
			Log.d(TAG," onLocationChanged");
			List<String> providers; 
			Location locationLastKnown = null; 
			String providerToBeUsed   = null;

			// getProviders(true) lists only enabled providers. The loop walks them from last to
			// first and stops at the first one with a cached fix; if none has a fix,
			// providerToBeUsed ends as the first provider and locationLastKnown stays null.
			providers = mlocManager.getProviders(true); 
			Log.d(TAG,"Provider Size " + String.valueOf(providers.size())); 
			if (providers.size() > 0) { 
				for(int i = providers.size() - 1; i>=0   ; i--){ 
					Log.d(TAG,"PROVIDER " + String.valueOf(i) + ": " + providers.get(i).toString()   ); 
					locationLastKnown = mlocManager.getLastKnownLocation(providers.get(i)); 
					providerToBeUsed= providers.get(i).toString(); 
					if (locationLastKnown != null)   
						break;   //stop searching for last known location if found 
				} 
			} 
			Log.d(TAG,"provider used: " + providerToBeUsed); 
			try{ 
				Log.d(TAG,"LastKnown" + locationLastKnown.toString()); 
			}catch(NullPointerException npe){npe.printStackTrace();}

			// The new fix wins when no last-known fix exists or isBetterLocation accepts it;
			// otherwise the last-known coordinates are used, and with neither the fields stay
			// unchanged.
			if (isBetterLocation(location, locationLastKnown)) { 			
				latitude = location.getLatitude(); 
				longitude = location.getLongitude();
				Log.d("BL LOCATION", "lat: " + latitude + " long: " + longitude);
			} 
			else if(locationLastKnown != null) { 
				latitude = locationLastKnown.getLatitude(); 
				longitude = locationLastKnown.getLongitude();
				Log.d("LK LOCATION", "lat: " + latitude + " long: " + longitude);
			} 
			// Removing the listener after its first callback makes this a one-shot lookup.
			mlocManager.removeUpdates(locationListener);
		}

		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	//Requests location updates from the network provider //minTime -->Min time interval between the updates //minDistance --> Minimum distance between the updates 	
	public LocationFinder(Context context, Long minTime, float minDistance)
	{
		mlocManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// minTime is a boxed Long, so passing null throws NullPointerException when it is unboxed
		// for this call.
		mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener );
		Log.d(TAG,"lat : "+ latitude + " long : "+longitude);
	}

    public double getLatitude()
    {
	return latitude;
    }
    
    public double getLongitude()
    {
	return longitude;
    }
    
    /**
     * Age is checked first: a fix more than two minutes newer always wins and one more than two
     * minutes older always loses. Inside that window, accuracy and provider decide.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetter = false;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        isBetter =  true;
	    }
	    else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
		    
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        isBetter = true;
		        // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        isBetter = false;
		    } 
		    else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    // getAccuracy is a radius, so a larger value is worse, and the cast truncates
			    // toward zero. Example: 50.9 m against 50.2 m gives a delta of 0, which is neither
			    // more nor less accurate, so any newer fix wins. A newer 60 m fix against 40 m
			    // gives 20, which passes only if it comes from the same provider, since 20 is
			    // within the 200 allowance.
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
			    
			    // Determine location quality using a combination of timeliness and accuracy
			    if(isMoreAccurate){
			    	isBetter = true;
			    }
			    else if(isNewer && !isLessAccurate){
			    	isBetter = true;
			    }
			    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			    	isBetter = true;
			    }
		    }
	    }
	    return isBetter;
	}
	
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
