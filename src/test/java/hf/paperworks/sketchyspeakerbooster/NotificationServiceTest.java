/*
 * Tests the notification and the boost effect together. The notification's first action flips
 * boost through NotificationService, and both the open screen and VolumeBoosterService follow.
 * After each action, Host delivers the queued service starts. Reflection reads the service's
 * private enhancer, so the tests can check that it is enabled at the boost gain and released once
 * boost is off.
 */
package hf.paperworks.sketchyspeakerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.LoudnessEnhancer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private final Host host = new Host();
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("PaperSpk", Context.MODE_PRIVATE);
	
	private Notification.Action button() {
		// Read fresh on each call, because the notification and its button title change after
		// every switch.
		return host.notification().actions[0];
	}
	
	@Test
	public void notificationButtonSwitchesBoostAndUpdatesOpenScreen() throws Exception {
		Activity main = host.launch();
		// The button names the state it switches to, so it reads OFF while boost is on.
		assertEquals("OFF", button().title);
		assertEquals(NotificationService.ACTION_STOP, shadowOf(button().actionIntent).getSavedIntent().getAction());
		button().actionIntent.send();
		host.runServices();
		assertFalse(settings.getBoolean("boosted", true));
		assertEquals("Boost: OFF", host.notificationText());
		assertEquals("ON", button().title);
		assertEquals("Sketchy Speaker Booster\nOFF", ((TextView)main.findViewById(R.id.infoTextView)).getText().toString());
		button().actionIntent.send();
		host.runServices();
		assertTrue(settings.getBoolean("boosted", false));
		assertEquals("Boost: ON", host.notificationText());
		assertEquals("Sketchy Speaker Booster\nON", ((TextView)main.findViewById(R.id.infoTextView)).getText().toString());
	}
	
	@Test
	public void notificationTapOpensAppThroughStartActivity() throws Exception {
		host.launch();
		Intent tap = shadowOf(host.notification().contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
		Activity start = host.open(tap);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
	
	private LoudnessEnhancer enhancer() {
		return ReflectionHelpers.getField(host.running(VolumeBoosterService.class), "enhancer");
	}
	
	private void assertReleased(LoudnessEnhancer enhancer) {
		assertNull(host.running(VolumeBoosterService.class));
		try {
			// A released effect throws IllegalStateException from getEnabled, so reaching fail
			// means the service still holds it.
			enhancer.getEnabled();
			fail("the effect is still held");
		} catch(IllegalStateException released) {
		}
	}
	
	@Test
	public void boostEffectHeldWhileBoostedAndReleasedWhenOff() throws Exception {
		Activity main = host.launch();
		LoudnessEnhancer enhancer = enhancer();
		assertTrue(enhancer.getEnabled());
		// The target gain is read back as a float in millibels, and 0.5 allows only for rounding
		// around BOOST_GAIN_MB.
		assertEquals(VolumeBoosterService.BOOST_GAIN_MB, enhancer.getTargetGain(), 0.5f);
		main.findViewById(R.id.boostImageView).performClick();
		host.runServices();
		assertReleased(enhancer);
		// Boost is off at this point, so the button switches it on and the service creates a new
		// effect.
		button().actionIntent.send();
		host.runServices();
		// Read again, because release set the field to null and a new instance has replaced it.
		enhancer = enhancer();
		assertTrue(enhancer.getEnabled());
		button().actionIntent.send();
		host.runServices();
		assertReleased(enhancer);
	}
}
