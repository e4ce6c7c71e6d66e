/*
 * Launches SpeakerCleanerActivity under Robolectric with a local offers API server running, taps
 * startButton and prints the button image, the bars image and whether an offer dialog is showing
 * each time the bars change. Its static helpers are also shared by the activity and
 * co-registration tests: loadSound gives the shadow MediaPlayer the sound's length, and
 * finishBackgroundTasks brings queued AsyncTasks and their UI callbacks to an end. The run
 * interleaves real sleeps, which let background threads advance, with looper time steps, which
 * deliver their posts.
 */
package com.selrerex.speakercleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import example.vendor.api.OffersApiServer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: hosts SpeakerCleanerActivity under Robolectric as Android would, with the
 * offers API stand-in on this machine, then taps startButton and lets the 20 ticks run.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerCleanerHost {

	/** The length of res/raw/blowersound, as a device's decoder reports it. */
	static final int SOUND_MILLIS = 8000;

	/** Robolectric decodes no media: tell its MediaPlayer how long the sound is. */
	public static void loadSound() {
		// The key has to be the same android.resource URI, package name and raw id that the app
		// plays, or the registered length does not apply.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ "com.selrerex.speakercleaner/" + R.raw.blowersound),
				new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the UI thread. */
	public static void finishBackgroundTasks() throws InterruptedException {
		// A no-op task put on the serial executor can only run after every task queued before it,
		// so counting down the latch marks that they are all done.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Gives up after 60 s and goes on regardless of whether the latch reached zero.
		done.await(60, TimeUnit.SECONDS);
		// Runs progress updates and onPostExecute, which the tasks post to the main thread but
		// which do not run until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// The server is stopped in the finally block even if the run throws.
		HttpServer offersApi = OffersApiServer.start();
		try {
			loadSound();
			SpeakerCleanerActivity activity = Robolectric.buildActivity(SpeakerCleanerActivity.class).setup().get();
			finishBackgroundTasks();
			show(activity, "launched");
			activity.startButton.performClick();
			show(activity, "startButton tapped");
			String last = "";
			// 220 steps of 100 ms cover 22 s of both real and looper time, enough for the 8000 ms
			// sound and all 20 ticks.
			for (int tenths = 0; tenths < 220; tenths++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				String now = imageOf(activity, activity.barsView);
				// A line is printed only when the bars image changes, so each step of the cleaning
				// shows up once.
				if (!now.equals(last)) {
					show(activity, "after " + tenths / 10.0 + " s");
					last = now;
				}
			}
			finishBackgroundTasks();
			show(activity, "done");
		} finally {
			offersApi.stop(0);
		}
	}

	private static void show(SpeakerCleanerActivity activity, String step) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== " + step + ": startButton " + imageOf(activity, activity.startButton)
				+ ", barsView " + imageOf(activity, activity.barsView)
				+ ", offer dialog showing " + (dialog != null && dialog.isShowing()));
	}

	/**
	 * Converts the drawable's resource id into its entry name, such as glowingbar_3, so the
	 * printed lines are readable.
	 */
	private static String imageOf(SpeakerCleanerActivity activity, ImageView view) {
		int id = shadowOf(view.getDrawable()).getCreatedFromResId();
		return activity.getResources().getResourceEntryName(id);
	}
}
