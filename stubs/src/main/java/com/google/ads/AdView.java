// Stand-in for the old AdMob SDK's banner, which no registry here serves: an empty view that loads
// no ads and logs when it is destroyed.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	/**
	 * Ignores the size and unit id, and loads no ad.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void destroy() {
		Log.d("AdView", "destroy");
	}
}
