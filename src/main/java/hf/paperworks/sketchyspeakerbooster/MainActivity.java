/*
 * Sets the music, ring and alarm volumes from one 0–1000 seek bar, scaling that value to each
 * stream's own maximum and applying it only to streams the user has switched on. Stream switches,
 * the slider value and the boost flag persist in the "PaperSpk" preferences. NotificationService
 * reads and writes the same "boosted" key. The activity keeps in step with it through the static
 * notificationUpdate callback, which is set in onResume and cleared in onPause. Song metadata from
 * SongInfoReceiver replaces the info text. At start, a tip dialog appears when no wired headset is
 * on; otherwise the ad loader runs after a delay.
 */
package hf.paperworks.sketchyspeakerbooster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {
	
	private ImageView[] icons;
	private SeekBar volumeBar;
	private ImageView boostBtn = null;
	private AudioManager	audio;
	/**
	 * Index order 0 = music, 1 = ring, 2 = alarm; every parallel array below follows it.
	 */
	private final int streamCount = 3;
	private int[] checkBoxIds = new int[] { R.id.mediaCheckBox, R.id.ringCheckBox, R.id.alarmCheckBox };
	private boolean[] streams = new boolean[] { true, true, true };
	private int[] streamIds = new int[] { AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM };
	/**
	 * Filled by getMaxVolumes before any volume is set; setVolume multiplies by these.
	 */
	private int[] maxVolumes = new int[] { 1, 1, 1 };
	private int minVolume = 1000;
	private SharedPreferences mySettings;
	private Boolean boosted = false;
	private int[] iconsEnabled = new int[] { R.drawable.music_enabled, R.drawable.phone_enabled, R.drawable.alarm_enabled };
	private int[] iconsDisabled = new int[] { R.drawable.music_disabled, R.drawable.phone_disabled, R.drawable.alarm_disabled };
	private AppRater appRater = null;
	private Dialog popupDialog;
	private	HfAds hfAds = null;
	private String artist = null;
	private String track = null;
	private Vibrator vib = null;
	
	/**
	 * Also tracks the smallest maximum, starting from 1000. For maxima 15, 7 and 7, minVolume ends
	 * at 7.
	 */
	protected void getMaxVolumes() {
		for(int i=0;i<streamCount;i++) {
			maxVolumes[i] = audio.getStreamMaxVolume(streamIds[i]);
			if(minVolume > maxVolumes[i]) {
				minVolume = maxVolumes[i];
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		hfAds = new HfAds(this,null);
		setContentView(R.layout.activity_main);
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Must run before setVolumes, or the scaling would use the placeholder maximum of 1.
		getMaxVolumes();
		int volume = 0;
		icons = new ImageView[streamCount];
		icons[0] = (ImageView)findViewById(R.id.mediaImageView);
		icons[1] = (ImageView)findViewById(R.id.ringImageView);
		icons[2] = (ImageView)findViewById(R.id.alarmImageView);
		
		mySettings = getSharedPreferences("PaperSpk", Context.MODE_PRIVATE);
		// Needs icons and mySettings assigned above, because it updates the icon views and reads
		// the saved switches.
		loadStreams();
		appRater = new AppRater(this);
		boosted = mySettings.getBoolean("boosted",true);
		// INIT makes the service post a notification showing the stored boost state.
		NotificationService.start(this, NotificationService.ACTION_INIT);
		volume = mySettings.getInt("volume",1000);
		boostBtn = (ImageView) findViewById(R.id.boostImageView);
		boostBtn.setImageResource(boosted ? R.drawable.button_enabled : R.drawable.button_disabled);
		updateScreen(true);

		volumeBar = (SeekBar)findViewById(R.id.volumeBar);
		volumeBar.setMax(1000);
		// The listener is attached after this call, so restoring the saved value does not re-save
		// it. setVolumes(volume) below applies it explicitly instead.
		volumeBar.setProgress(volume);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            	setVolumes(progress);
            	saveVolume(progress);
            }
            public void	onStartTrackingTouch (SeekBar seekBar) {}
            public void	onStopTrackingTouch (SeekBar seekBar) {}
        });
		setVolumes(volume);
		hfAds.onCreate();
        SongInfoReceiver.init(this,new SongInfoReceiver.OnMetaChanged() {
			@Override
			public void onMetaChanged(String artistA, String trackA) {
				artist = artistA;
				track = trackA;
				// false selects the track/artist text in updateScreen.
				updateScreen(false);
			}
        });
        checkExternalDevice();
	}
	
	/**
	 * Maps the 0–1000 slider value to the stream's range and truncates. For value 500 and maximum
	 * 15: 0.5 × 15 = 7.5, so 7 is set. A value of 1000 always gives the exact maximum.
	 */
	protected void setVolume(int stream,int value, int playSound) {
		float koef = maxVolumes[stream];
		float vol = value/1000.0f*koef;
		audio.setStreamVolume(streamIds[stream], (int)vol, playSound);
	}
	
	protected void setVolumes(int value) {
		// Only the first enabled stream gets FLAG_PLAY_SOUND, so one slider move plays at most one
		// feedback sound. If no stream is enabled, nothing changes.
		int playSound = AudioManager.FLAG_PLAY_SOUND;
		for(int i=0;i<streamCount;i++) {
			if(streams[i]) {
				setVolume(i,value,playSound);
				playSound = 0;
			}
		}
	}
	
	protected void saveVolume(int value) {
		SharedPreferences.Editor editor = mySettings.edit();
		editor.putInt("volume", value);
		editor.commit();
	}
	
	/**
	 * A stream with no saved switch keeps its current array value, true, as its default.
	 */
	protected void loadStreams() {
		for(int i=0;i<streamCount;i++) {
			ImageView iv = (ImageView)findViewById(checkBoxIds[i]);
			Boolean checked = mySettings.getBoolean("stream_"+i,streams[i]);
			iv.setImageResource(checked ?R.drawable.button_on : R.drawable.button_off);
			icons[i].setImageResource(checked ? iconsEnabled[i] : iconsDisabled[i] );
			streams[i] = checked;
		}
	}
	
	protected void saveStream(int stream,boolean value) {
		SharedPreferences.Editor editor = mySettings.edit();
		streams[stream] = value;
		editor.putBoolean("stream_"+stream, value);
		editor.commit();
	}
	
	/**
	 * Switching a stream off leaves its current volume as is. Switching it on applies the saved
	 * slider value, default 1000, and shows the system volume UI.
	 */
	public void onMediaCheckboxClicked(View view) {
		if(streams[0]) {
			saveStream(0,false);
			((ImageView)view).setImageResource(R.drawable.button_off);
			icons[0].setImageResource(R.drawable.music_disabled);
		} else {
			saveStream(0,true);
			setVolume(0, mySettings.getInt("volume",1000), AudioManager.FLAG_SHOW_UI);
			((ImageView)view).setImageResource(R.drawable.button_on);
			icons[0].setImageResource(R.drawable.music_enabled);
		}
		vib.vibrate(30);
	}
	
	public void onRingCheckboxClicked(View view) {
		if(streams[1]) {
			saveStream(1,false);
			((ImageView)view).setImageResource(R.drawable.button_off);
			icons[1].setImageResource(R.drawable.phone_disabled);
		} else {
			saveStream(1,true);
			setVolume(1, mySettings.getInt("volume",1000), AudioManager.FLAG_SHOW_UI);
			((ImageView)view).setImageResource(R.drawable.button_on);
			icons[1].setImageResource(R.drawable.phone_enabled);
		}
		vib.vibrate(30);
	}
	
	public void onAlarmCheckboxClicked(View view) {
		if(streams[2]) {
			saveStream(2,false);
			((ImageView)view).setImageResource(R.drawable.button_off);
			icons[2].setImageResource(R.drawable.alarm_disabled);
		} else {
			saveStream(2,true);
			setVolume(2, mySettings.getInt("volume",1000), AudioManager.FLAG_SHOW_UI);	
			((ImageView)view).setImageResource(R.drawable.button_on);
			icons[2].setImageResource(R.drawable.alarm_enabled);
		}
		vib.vibrate(30);
	}
	
	/**
	 * Turning boost on forces the slider to 1000. Turning it off leaves volumes unchanged.
	 */
	public void onSpeakersClick(View view) {
		boosted = !boosted;
		if(boosted) {	
			saveVolume(1000);
			// The seek bar listener is attached by now, so a progress change here also applies
			// 1000 to the enabled streams.
			volumeBar.setProgress(1000);
			setVolume(0, 1000, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		updateScreen(true);
		boostBtn.setImageResource(boosted ? R.drawable.button_enabled : R.drawable.button_disabled);
		vib.vibrate(40);
		SharedPreferences.Editor editor = mySettings.edit();
		editor.putBoolean("boosted", boosted);
		editor.commit();
		// Runs after the commit, so the service reads the new "boosted" value when it refreshes
		// the notification.
		NotificationService.start(this, NotificationService.ACTION_INIT);
		Toast.makeText(this, boosted ? "Boost ON" : "Boost OFF",Toast.LENGTH_LONG).show();
		
		if(!boosted) {
			hfAds.showAppOfTheDay();
		}
	}
	
	/**
	 * With all true, the title and ON/OFF are shown. With all false, the track replaces them when
	 * known, and the artist is appended on a new line. A track of "X" with a null artist shows
	 * just "X". A null track with artist "Y" shows the title, ON/OFF and "Y".
	 */
	private void updateScreen(boolean all) {
		String info = "Sketchy Speaker Booster\n"+(boosted ? "ON" : "OFF");
		if(!all) {
			if(track != null) {	
				info = track;
			}
			if(artist != null) {
				info += '\n'+artist;
			}
		}
		TextView tv = (TextView)findViewById(R.id.infoTextView);
		tv.setText(info);
	}
	
	@Override
	protected void onResume() { 
		// The service calls this after a notification tap flips the flag. It re-reads preferences,
		// because the service writes only there.
		NotificationService.notificationUpdate = new NotificationService.NotificationUpdate() {
			@Override
			public void onNotificationUpdate() {
				boosted = mySettings.getBoolean("boosted",true);
				boostBtn.setImageResource(boosted ? R.drawable.button_enabled : R.drawable.button_disabled);
				updateScreen(true);
			}
			
		};
		super.onResume();
		hfAds.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// The activity closes only when the ad helper returns true; that helper also receives the
		// rater.
		if(hfAds.onBackPressed(appRater)) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onPause() {
		// Cleared so the service cannot touch this activity's views while it is paused.
		NotificationService.notificationUpdate = null;
		super.onPause();
		hfAds.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		hfAds.onStop();
		super.onStop();
	}
	
	private void initPopupDialog() {
		popupDialog = new Dialog(this,R.style.CustomAlertDialog);
 		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		popupDialog.setContentView(R.layout.popup_dialog);
 		// Either button dismisses the dialog, so the ad load runs after the tip is closed.
 		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		   
			@Override
			public void onDismiss(DialogInterface dialog) {
				hfAds.loadAppNext();
			}
		 });

 		TextView dtv = (TextView)popupDialog.findViewById(R.id.textView1);
 		dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
 		Button gotIt = (Button)popupDialog.findViewById(R.id.gotItButton);
 		gotIt.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				popupDialog.dismiss();
 		  }
 		});

 		Button stopIt = (Button)popupDialog.findViewById(R.id.stopItButton);
 		stopIt.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
			SharedPreferences.Editor editor = mySettings.edit();
			// Once this is saved, checkExternalDevice no longer shows the tip, even without a
			// headset.
			editor.putBoolean("showPopupDialog", false);
			editor.commit();
 		   popupDialog.dismiss();
 		  }
 		});
	}
	
	protected void checkExternalDevice() {
		// Both branches end in loadAppNext: the popup path runs it on dismiss, the other after
		// 1000 ms on the main thread.
		if(!audio.isWiredHeadsetOn() && mySettings.getBoolean("showPopupDialog", true)) {
			initPopupDialog();
			popupDialog.show();
		} else {
			Handler handler = new Handler();
			Runnable task = new Runnable() {
		        @Override
		        public void run() {
		        	hfAds.loadAppNext();
		        }
		  };
		  handler.postDelayed(task, 1000);
		}
	}
	
	public void onPlayButtonClick(View v) {
		try {
		    Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		    startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "No music player found",Toast.LENGTH_LONG).show();
		}
	}
}
