package com.selrerex.speakercleaner;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerCleanerActivityTest {

	@Test
	public void opensMainScreen() {
		SpeakerCleanerActivity activity = Robolectric.buildActivity(SpeakerCleanerActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.startButton));
		assertNotNull(activity.findViewById(R.id.barsView));
	}
}
