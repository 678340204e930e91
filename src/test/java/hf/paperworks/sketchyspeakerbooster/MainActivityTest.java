/*
 * Checks MainActivity end to end under Robolectric. Each test launches through Host and acts on
 * views by id. It then checks the saved settings, the AudioManager stream volumes, the drawable
 * resource ids, toasts, dialogs and the notification text. The settings use the same preference
 * file and keys that VolumeBoosterService reads, and Robolectric resets state between tests, so
 * values seeded before a launch are what the screen starts from.
 */
package hf.paperworks.sketchyspeakerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
	private final SharedPreferences settings = app.getSharedPreferences("PaperSpk", Context.MODE_PRIVATE);
	
	private String info(Activity main) {
		return ((TextView)main.findViewById(R.id.infoTextView)).getText().toString();
	}
	
	private SeekBar volumeBar(Activity main) {
		return (SeekBar)main.findViewById(R.id.volumeBar);
	}
	
	/**
	 * Tests compare R.drawable ids rather than pixels, so this returns the resource the view's
	 * image was created from.
	 */
	private int image(Activity main, int id) {
		return shadowOf(((ImageView)main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
	
	@Test
	public void startShowsSavedStateAndPostsNotification() throws Exception {
		// Seeds a volume of 400 and switches off stream index 2. Index 0 is media, 1 is ring and 2
		// is alarm, matching the row order of the toggle table below.
		settings.edit().putInt("volume", 400).putBoolean("stream_2", false).commit();
		Activity main = host.launch();
		assertTrue(main instanceof MainActivity);
		// No now-playing broadcast has arrived yet, so the info line shows the title and the boost
		// state, which defaults to on.
		assertEquals("Sketchy Speaker Booster\nON", info(main));
		assertEquals(400, volumeBar(main).getProgress());
		assertEquals(R.drawable.button_on, image(main, R.id.mediaCheckBox));
		assertEquals(R.drawable.button_off, image(main, R.id.alarmCheckBox));
		assertEquals(R.drawable.alarm_disabled, image(main, R.id.alarmImageView));
		assertEquals(R.drawable.button_enabled, image(main, R.id.boostImageView));
		assertEquals("Boost: ON", host.notificationText());
	}
	
	@Test
	public void sliderScalesEachEnabledStreamAndSavesVolume() throws Exception {
		Activity main = host.launch();
		// The music stream reaches 15 at full slider, as the boost test shows, so 500 of 1000 is
		// expected to give 7.
		volumeBar(main).setProgress(500);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(500, settings.getInt("volume", 0));
	}
	
	@Test
	public void streamTogglesSwitchTheirStreamOffAndBackOn() throws Exception {
		Activity main = host.launch();
		// Each row holds the toggle id, the stream icon id, the AudioManager stream, the icon when
		// on and the icon when off. The row index is also the suffix of the stream_ key.
		int[][] toggles = {
			{ R.id.mediaCheckBox, R.id.mediaImageView, AudioManager.STREAM_MUSIC, R.drawable.music_enabled, R.drawable.music_disabled },
			{ R.id.ringCheckBox, R.id.ringImageView, AudioManager.STREAM_RING, R.drawable.phone_enabled, R.drawable.phone_disabled },
			{ R.id.alarmCheckBox, R.id.alarmImageView, AudioManager.STREAM_ALARM, R.drawable.alarm_enabled, R.drawable.alarm_disabled } };
		for(int i=0;i<toggles.length;i++) {
			int[] toggle = toggles[i];
			// Setting the slider to full first means the stream is at its maximum when it is
			// switched off, and that maximum is recorded as full.
			volumeBar(main).setProgress(1000);
			int full = audio.getStreamMaxVolume(toggle[2]);
			main.findViewById(toggle[0]).performClick();
			assertFalse(settings.getBoolean("stream_"+i, true));
			assertEquals(R.drawable.button_off, image(main, toggle[0]));
			assertEquals(toggle[4], image(main, toggle[1]));
			// While the stream is off, moving the slider to 0 must leave it at full volume.
			volumeBar(main).setProgress(0);
			assertEquals(full, audio.getStreamVolume(toggle[2]));
			main.findViewById(toggle[0]).performClick();
			assertTrue(settings.getBoolean("stream_"+i, false));
			assertEquals(R.drawable.button_on, image(main, toggle[0]));
			assertEquals(toggle[3], image(main, toggle[1]));
			// Switching the stream back on applies the current slider value, 0, to it.
			assertEquals(0, audio.getStreamVolume(toggle[2]));
		}
	}
	
	@Test
	public void boostButtonTurnsBoostOffAndOn() throws Exception {
		Activity main = host.launch();
		volumeBar(main).setProgress(200);
		main.findViewById(R.id.boostImageView).performClick();
		// runServices delivers the service starts the click queued, so the notification and the
		// service reflect the new setting before the checks.
		host.runServices();
		assertFalse(settings.getBoolean("boosted", true));
		assertEquals("Sketchy Speaker Booster\nOFF", info(main));
		assertEquals(R.drawable.button_disabled, image(main, R.id.boostImageView));
		assertEquals("Boost OFF", ShadowToast.getTextOfLatestToast());
		assertEquals("Boost: OFF", host.notificationText());
		main.findViewById(R.id.boostImageView).performClick();
		host.runServices();
		assertTrue(settings.getBoolean("boosted", false));
		assertEquals("Sketchy Speaker Booster\nON", info(main));
		assertEquals(R.drawable.button_enabled, image(main, R.id.boostImageView));
		assertEquals("Boost ON", ShadowToast.getTextOfLatestToast());
		// Turning boost back on also moves the slider to full, replacing the earlier 200, saves
		// 1000, and sets music to its top of 15.
		assertEquals(1000, volumeBar(main).getProgress());
		assertEquals(1000, settings.getInt("volume", 0));
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Boost: ON", host.notificationText());
	}
	
	@Test
	public void nowPlayingBroadcastShowsTrackAndArtist() throws Exception {
		Activity main = host.launch();
		// Uses the same action SongInfoReceiver listens for, and idling the main looper delivers
		// the broadcast before the text is read.
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "A").putExtra("track", "T"));
		shadowOf(Looper.getMainLooper()).idle();
		// The track comes first, then the artist on the next line.
		assertEquals("T\nA", info(main));
	}
	
	@Test
	public void headphonesHintShowsWithoutHeadsetUntilStopped() throws Exception {
		// Robolectric starts with no wired headset, so the hint dialog shows on launch.
		host.launch();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		// gotItButton only closes the hint, so the next launch shows it again. stopItButton also
		// saves showPopupDialog as false.
		hint.findViewById(R.id.gotItButton).performClick();
		assertFalse(hint.isShowing());
		host.launch();
		hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		hint.findViewById(R.id.stopItButton).performClick();
		assertFalse(hint.isShowing());
		assertFalse(settings.getBoolean("showPopupDialog", true));
		host.launch();
		// The count stays at two, because with showPopupDialog false the third launch shows no
		// dialog.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		settings.edit().putBoolean("showPopupDialog", true).commit();
		audio.setWiredHeadsetOn(true);
		host.launch();
		// With the setting back on but a headset plugged in, no dialog is shown either.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
	
	@Test
	public void playButtonOpensMusicPlayerOrSaysThereIsNone() throws Exception {
		Activity main = host.launch();
		// With checkActivities on, startActivity throws when nothing resolves the intent. The app
		// is expected to show a toast and start nothing.
		shadowOf(app).checkActivities(true);
		main.findViewById(R.id.playButton).performClick();
		assertEquals("No music player found", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "player.Player";
		// Registers a fake player for the music-player action, so the next click resolves and
		// starts it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER), player);
		main.findViewById(R.id.playButton).performClick();
		assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(main).getNextStartedActivity().getAction());
	}
	
	@Test
	public void backAsksForRatingOnceThenCloses() throws Exception {
		Activity main = host.launch();
		// The first back press shows the rating dialog instead of finishing.
		main.onBackPressed();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertFalse(main.isFinishing());
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// A fresh launch prompts again, so maybe_later did not end the prompts for good.
		main = host.launch();
		main.onBackPressed();
		rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.i_love_it).performClick();
		assertFalse(rate.isShowing());
		// i_love_it opens this package's store page through a market URI.
		assertEquals(Uri.parse("market://details?id=hf.paperworks.sketchyspeakerbooster"), shadowOf(main).getNextStartedActivity().getData());
		main = host.launch();
		main.onBackPressed();
		// After i_love_it, later launches finish on the first back press without prompting.
		assertTrue(main.isFinishing());
	}
}
