package hf.paperworks.sketchyspeakerbooster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.LoudnessEnhancer;
import android.os.IBinder;

public class VolumeBoosterService extends Service {
	/**
	 * Gain in millibels the effect adds to the output mix while boost is on.
	 */
	public final static int BOOST_GAIN_MB = 1500;
	private SharedPreferences mySettings;
	private LoudnessEnhancer enhancer = null;
	
	@Override
	public void onCreate() {
		mySettings = getSharedPreferences("PaperSpk", Context.MODE_PRIVATE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing setting counts as boosted, so a fresh install starts with the effect on.
		if(mySettings.getBoolean("boosted", true)) {
			// Repeated starts keep the effect already held rather than creating a second one.
			if(enhancer == null) {
				// Session 0 is the output mix, so the boost applies to every player.
				enhancer = new LoudnessEnhancer(0);
				enhancer.setTargetGain(BOOST_GAIN_MB);
				enhancer.setEnabled(true);
			}
		} else {
			// Release comes before stopSelf and clears the field, so the release in onDestroy then
			// does nothing.
			release();
			stopSelf();
		}
		// The intent is never read, so a sticky restart with a null intent is handled like any
		// start.
		return START_STICKY;
	}
	
	private void release() {
		if(enhancer != null) {
			enhancer.release();
			enhancer = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		release();
	}
}
