/*
 * Runs the speaker-cleaning screen. On launch it sets up crash reporting, an analytics session, an
 * ad banner and a background co-registration offer, then loads a bundled sound. Tapping the start
 * button launches UpdateBars, which plays the sound and vibrates for its duration. Once a second,
 * UpdateBars has the UI thread light one of six bar images according to the playback position. The
 * fields mediaPlayer, total, barsView and startButton are shared by the activity and both inner
 * tasks, and total is written on the background thread before any progress update reads it.
 * onDestroy tears down the ad, cancels the latest task and releases the player, in that order.
 */
package com.selrerex.speakercleaner;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bugsense.trace.BugSenseHandler;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.coreg.CoRegManager;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

public class SpeakerCleanerActivity extends Activity 
implements Runnable, MediaPlayer.OnCompletionListener, View.OnClickListener, Constants {

	private GoogleAnalyticsTracker tracker;
	MediaPlayer mediaPlayer;
	ImageView barsView;
	ImageButton startButton;
	/**
	 * Length of the sound in milliseconds, written by UpdateBars.doInBackground and used by
	 * onProgressUpdate to split playback into six equal parts; it is 0 until the first tap.
	 */
	int total = 0;
	private AdView adView;
	/**
	 * Holds only the most recently started task, because each tap replaces it, so onDestroy
	 * cancels just this one.
	 */
	private UpdateBars updateBars;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.main);

		// Set-up BugSense crash reports..
		BugSenseHandler.setup(this, BUGSENSE_API);

		tracker = GoogleAnalyticsTracker.getInstance();
		// The session is started before trackLaunch and CoRegTask, both of which are given this
		// tracker; APP_MODE picks the production or development ID.
		tracker.startNewSession(APP_MODE == SendMeAppMode.PROD ? PROD_ANALYTICS_ID : DEV_ANALYTICS_ID, GOOGLE_DISPATCH_INTERVAL, this);
		tracker.trackPageView("SpeakerCleaner");

		SendMeUtil.trackLaunch(this, tracker, TAG);

		// The offer is created off the UI thread; CoRegTask.onPostExecute then shows it or records
		// that it was not shown.
		new CoRegTask().execute((Context) this);

		// Create the adView 
		adView = new AdView(this, AdSize.BANNER, ADMOB_ID);

		// Lookup the RelativeLayout
		RelativeLayout layout = findViewById(R.id.RelativeLayout1);
		// Add the adView to it
		layout.addView(adView);

		startButton = this.findViewById(R.id.startButton);
		startButton.setOnClickListener(this);

		barsView = this.findViewById(R.id.barsView);

		// Loads the sound
		mediaPlayer = MediaPlayer.create(this, R.raw.blowersound);
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d("SpeakerCleanerActivity","onCompletion");
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// A running UpdateBars must not read the released player's position.
		if (updateBars != null) {
			// cancel(false) does not interrupt the sleeping background thread, but it stops any
			// further progress and result callbacks, so the button and bar images are not reset
			// either.
			updateBars.cancel(false);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		// The in-progress image stays until UpdateBars.onPostExecute restores the activate image.
		startButton.setImageResource(R.drawable.process_button);
		// start the background task
		updateBars = new UpdateBars();
		updateBars.execute();
	}

	// Where all the bars are updated
	private class UpdateBars extends AsyncTask<String, Integer, Integer> {

		int currentPosition= 0;

		protected Integer doInBackground(String...strings) {
			// Playback starts on the background thread, and the same player is later read by
			// onProgressUpdate on the UI thread.
			mediaPlayer.start();
			// how long the duration is for the set audio file
			total = mediaPlayer.getDuration();
			mediaPlayer.setVolume(100, 100);
			// vibrate for as long as the sound plays
			Vibrator v = (Vibrator)SpeakerCleanerActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			// vibrate takes milliseconds, the same unit getDuration returns, so the vibration
			// lasts as long as the sound.
			v.vibrate(total); 

			Log.d("SpeakerCleanerActivity","onProgress Update Duration" + Integer.toString(total));

			// i only counts: going from 10 to 200 in steps of 10 gives 20 passes, so there are
			// about 20 one-second ticks whatever the sound's length. An interrupted sleep is
			// printed and the loop goes on.
			for (int i = 10; i <=200; i=i+10 )  { 
				try {
					Thread.sleep(1000);
					// No values are sent; onProgressUpdate reads the player position itself on the
					// UI thread.
					publishProgress();
					Log.d("SpeakerCleanerActivity","Do in Background" + Integer.toString(currentPosition));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}              
			}
			// The null result is ignored; onPostExecute only resets the images.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			currentPosition = mediaPlayer.getCurrentPosition(); 
			// Example: total 12000 gives boundaries 2000, 4000, 6000, 8000 and 10000 (integer
			// division, with 2*total computed first), and a position of 5000 lies between 4000 and
			// 6000, so glowingbar_3 is shown. A position exactly on a boundary, or at or past
			// total, matches no branch and leaves the image as it was.
			Log.d("SpeakerCleanerActivity","onProgress Update pos" + Integer.toString(currentPosition));

			// The following if statements are for updating each bar on the screen; glowing_bar1, glowing_bar2, etc.

			if (currentPosition < (total/6)) {
				barsView.setImageResource(R.drawable.glowingbar_1);
				Log.d("SpeakerCleanerActivity","onProgress Update 1");
				
			} else if (currentPosition > (total/6) && currentPosition < (2*total/6)) {
				barsView.setImageResource(R.drawable.glowingbar_2);
				Log.d("SpeakerCleanerActivity","onProgress Update 2");
				
			} else if (currentPosition > (2*total/6) && currentPosition < (3*total/6)) {
				barsView.setImageResource(R.drawable.glowingbar_3);
				Log.d("SpeakerCleanerActivity","onProgress Update 3");
				
			} else if (currentPosition > (3*total/6) && currentPosition < (4*total/6)) {
				barsView.setImageResource(R.drawable.glowingbar_4);
				Log.d("SpeakerCleanerActivity","onProgress Update 4");
				
			} else if (currentPosition > (4*total/6) && currentPosition < (5*total/6)) {
				barsView.setImageResource(R.drawable.glowingbar_5);
				Log.d("SpeakerCleanerActivity","onProgress Update 5");
				
			} else if (currentPosition > (5*total/6) && currentPosition < (total)) {
				barsView.setImageResource(R.drawable.glowingbar_6);
				Log.d("SpeakerCleanerActivity","onProgress Update 6");
			}
		}


		protected void onPostExecute(Integer result) {
			Log.d("SpeakerCleanerActivity", "onPostExecute");
			// Runs on the UI thread once the tick loop returns, putting back the start button and
			// the unlit bars.
			startButton.setImageResource(R.drawable.activate_button);
			barsView.setImageResource(R.drawable.graybars);
		}

	}

	@Override
	public void run(){

		// not being used. But I need to implement this now anyway.
	};

	private class CoRegTask extends AsyncTask<Context, Void, Void> {

		private CoRegManager coRegManager;

		@Override
		protected Void doInBackground(Context... context) {

			try {
				// context[0] is the activity passed to execute in onCreate. The manager receives
				// both the production and the development credentials, APP_MODE and the activity's
				// tracker.
				coRegManager = new CoRegManager(context[0], PROD_CID, PROD_TOKEN, DEV_CID, DEV_TOKEN, PROD_ANALYTICS_ID, DEV_ANALYTICS_ID, Constants.APP_MODE, tracker);
			} catch (Exception e) {
				Log.d(TAG, "Found an error in initializing CoRegManager: "+e.toString());
				// swallow this exception so the app keeps running
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// coRegManager stays null only when its constructor threw, so that failure is recorded
			// as an analytics event and no offer is shown.
			if (coRegManager == null) {
				SendMeUtil.trackEvent(tracker, "CoReg", "CoRegNotDisplayed", "CoRegNotDisplayed");
				return;
			}
			coRegManager.displayOffer();
		}

	}

}
