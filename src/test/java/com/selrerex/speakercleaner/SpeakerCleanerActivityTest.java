/*
 * Drives SpeakerCleanerActivity under Robolectric and judges it by what it leaves behind: the
 * drawables on its views, the shadow MediaPlayer and Vibrator, and lines written to the log.
 * Analytics calls and the ad's destroy are read back as log text under the tags
 * GoogleAnalyticsTracker and AdView, so assertions compare strings. The cleaning check moves the
 * main looper's clock to chosen positions in the sound. It waits on the app's own log lines so the
 * background task and the test stay in step. Each test registers the sound length first and drains
 * queued AsyncTasks before it ends.
 */
package com.selrerex.speakercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpeakerCleanerActivityTest {

	/**
	 * Returns only the message text of each log line under the tag, in logged order, so checks can
	 * use contains and startsWith.
	 */
	private static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Waits until the app has logged a line starting with the prefix more than count times. */
	private static void awaitLog(String prefix, int count) throws InterruptedException {
		// The condition holds while the count is at most count, so the loop ends once there are
		// count + 1 matches; it polls every 10 ms for as long as that takes.
		while (logged("SpeakerCleanerActivity").stream().filter(m -> m.startsWith(prefix)).count() <= count) {
			Thread.sleep(10);
		}
	}

	/**
	 * Gives the R.drawable id the view's current image was inflated from, so checks compare
	 * against resource ids rather than Drawable objects.
	 */
	private static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchTracksFirstThenLaterLaunchesAndShowsBanner() throws Exception {
		// The sound length must be registered before setup, because the activity prepares its
		// MediaPlayer while it is being created.
		SpeakerCleanerHost.loadSound();
		ActivityController<SpeakerCleanerActivity> first = Robolectric.buildActivity(SpeakerCleanerActivity.class).setup();
		RelativeLayout layout = first.get().findViewById(R.id.RelativeLayout1);
		// The banner is expected to be the last view added to the root layout.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		assertEquals(R.drawable.activate_button, imageOf(first.get().startButton));
		assertEquals(R.drawable.graybars, imageOf(first.get().barsView));
		List<String> tracked = logged("GoogleAnalyticsTracker");
		assertTrue(tracked.contains("startNewSession " + Constants.PROD_ANALYTICS_ID + " 20"));
		assertTrue(tracked.contains("trackPageView SpeakerCleaner"));
		// Only the prefix is checked, because the carrier part of the event depends on the device.
		assertTrue(tracked.stream().anyMatch(m -> m.startsWith("trackEvent Carrier/1stLaunchByCarrier/")));
		assertTrue(tracked.contains("trackEvent SpeakerCleaner/1stLaunch/launched/1"));
		// Destroying the activity must also destroy the ad and release the player; END is the
		// state a MediaPlayer reaches after release.
		first.destroy();
		assertEquals(List.of("destroy"), logged("AdView"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first.get().mediaPlayer).getState());

		// Clearing the log lets the second launch be judged on its own events. What the first
		// launch stored is still there, so this launch counts as a later one.
		ShadowLog.clear();
		Robolectric.buildActivity(SpeakerCleanerActivity.class).setup();
		tracked = logged("GoogleAnalyticsTracker");
		assertTrue(tracked.contains("trackEvent SpeakerCleaner/AppLaunch/launched/1"));
		assertTrue(tracked.stream().noneMatch(m -> m.contains("1st")));
		// Lets the launch's background work finish here so that it does not run into the next
		// test.
		SpeakerCleanerHost.finishBackgroundTasks();
	}

	@Test
	public void cleaningStepsTheBarsBySixthsOfTheSoundThenResets() throws Exception {
		SpeakerCleanerHost.loadSound();
		SpeakerCleanerActivity activity = Robolectric.buildActivity(SpeakerCleanerActivity.class).setup().get();
		// The launch's own AsyncTask has to end first: the serial executor runs one task at a
		// time, so the cleaning task would otherwise queue behind it.
		SpeakerCleanerHost.finishBackgroundTasks();
		// Every tick's target position is measured from this moment on the main looper's clock.
		long started = SystemClock.uptimeMillis();
		activity.startButton.performClick();
		assertEquals(R.drawable.process_button, imageOf(activity.startButton));

		// The sound is 8000 ms long, so its sixths end at 1333, 2666, 4000, 5333, 6666 and 8000.
		// A position exactly on a sixth (1333, 4000) or at or past the end keeps the image before.
		int[] positions = { 500, 1333, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000 };
		int[] images = { R.drawable.glowingbar_1, R.drawable.glowingbar_1, R.drawable.glowingbar_2,
				R.drawable.glowingbar_3, R.drawable.glowingbar_3, R.drawable.glowingbar_4,
				R.drawable.glowingbar_5, R.drawable.glowingbar_6, R.drawable.glowingbar_6,
				R.drawable.glowingbar_6 };
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Playback starts in the background task, which logs the duration once it has started.
		awaitLog("onProgress Update Duration", 0);
		// This loop covers ticks 0 to 18 and the call after it covers the 20th. Past tick 9 the
		// position grows by 1000 ms per tick, so tick 12 sits at 9000 + 3000 = 12000, well past
		// the end of the sound.
		for (int tick = 0; tick < 19; tick++) {
			// A tick reads the position at the time it is published: set the clock, then let it come;
			// UpdateBars logs each tick right after publishing it.
			long position = positions[Math.min(tick, positions.length - 1)] + 1000L * Math.max(0, tick - 9);
			// Moves the clock to the tick's position: for tick 2 that is started + 2000, which
			// lies inside the second sixth (1333 to 2666) and so should show glowingbar_2.
			main.idleFor(Duration.ofMillis(started + position - SystemClock.uptimeMillis()));
			// Returns once tick + 1 "Do in Background" lines exist, which means this tick has been
			// published and its update is waiting on the main looper.
			awaitLog("Do in Background", tick);
			// Runs the posted progress update, which swaps the bars image.
			main.idle();
			// Playback should still be running at every position short of the 8000 ms end.
			assertTrue(activity.mediaPlayer.isPlaying() || position >= SpeakerCleanerHost.SOUND_MILLIS);
			assertEquals("tick " + tick, images[Math.min(tick, images.length - 1)], imageOf(activity.barsView));
			// The button keeps its busy image on every tick and only goes back after the task has
			// ended.
			assertEquals(R.drawable.process_button, imageOf(activity.startButton));
		}
		// The 20th tick, then onPostExecute.
		SpeakerCleanerHost.finishBackgroundTasks();
		// After the task ends, both images are back to their idle drawables.
		assertEquals(R.drawable.activate_button, imageOf(activity.startButton));
		assertEquals(R.drawable.graybars, imageOf(activity.barsView));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration lasts exactly as long as the sound.
		assertEquals(SpeakerCleanerHost.SOUND_MILLIS, shadowOf(vibrator).getMilliseconds());
	}
}
