package hundred.five.tools.ads;

import android.app.Activity;
import android.util.Log;

import hf.paperworks.sketchyspeakerbooster.AppRater;

/**
 * Stand-in for the maker's ad service, which is not rebuilt here: it shows no ads, each call only
 * logs that it was made. The back press is handed on to the app's rate prompt.
 */
public class HfAds {
	private static final String TAG = "HfAds";
	
	public HfAds(Activity activity, String placement) {
		Log.d(TAG, "created for " + activity.getClass().getSimpleName());
	}
	
	public void onCreate() {
		Log.d(TAG, "onCreate");
	}
	
	public void onResume() {
		Log.d(TAG, "onResume");
	}
	
	public void onPause() {
		Log.d(TAG, "onPause");
	}
	
	public void onStop() {
		Log.d(TAG, "onStop");
	}
	
	public void showAppOfTheDay() {
		Log.d(TAG, "showAppOfTheDay");
	}
	
	public void loadAppNext() {
		Log.d(TAG, "loadAppNext");
	}
	
	public boolean onBackPressed(AppRater appRater) {
		return appRater.doRate();
	}
}
