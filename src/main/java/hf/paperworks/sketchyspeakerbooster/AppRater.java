/*
 * Asks the user at most once per instance to rate the app, counting launches and a first-launch
 * stamp in the "MTPVolAds" preferences before showing a custom dialog. doRate gates the prompt and
 * returns false only on the call that shows the dialog. showRateDialog builds that dialog; its
 * "love it" button sets the "dontshowagain" flag, which makes every later doRate return true at
 * once.
 */
package hf.paperworks.sketchyspeakerbooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	private Context context;
    private SharedPreferences prefs = null;
    /**
     * Per-instance latch: after one prompt, this object never prompts again, even if the user only
     * chose "maybe later".
     */
    private Boolean showDialog = true;
 
    public AppRater(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("MTPVolAds", Context.MODE_PRIVATE);
    }
 
    public Boolean doRate() {
    	// True means no dialog was shown by this call.
    	if(!showDialog || prefs.getBoolean("dontshowagain", false)) {
    		return true;
    	}
 		final Editor edit = prefs.edit();
 		// Increment launch counter
 		long launch_count = prefs.getLong("launch_count", 0) + 1;
 		edit.putLong("launch_count", launch_count);
 		// Committed before the gates, so the count grows on every call that gets past the early
 		// return.
 		edit.commit();
 		// Get date of first launch
 		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
 		// With both constants at 0 and launch_count at least 1, this early exit is not taken.
 		if(DAYS_UNTIL_PROMPT >launch_count) {
 			return false;
 		}
 		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
 			// With DAYS_UNTIL_PROMPT at 0 the added span is 0 ms. The stored stamp defaults to 0,
 			// so this passes whenever the stamp is not in the future.
 			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
 				showRateDialog(edit);
 				// The stamp is reset to now after the dialog is shown, so any later time gate
 				// counts from the last prompt.
 				edit.putLong("date_firstlaunch", System.currentTimeMillis());
 				edit.commit();
 				showDialog = false;
	 			return false;
	 		}
 		}
 		return true;		
    }
    
    public void showRateDialog(final Editor edit) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);
 
        Button iloveitButton = (Button) dialog.findViewById(R.id.i_love_it);
        iloveitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing for this package via the market: scheme.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
            }
        });
 
        Button laterButton = (Button) dialog.findViewById(R.id.maybe_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        Button btn = (Button)dialog.findViewById(R.id.another_cool_app_btn);
        // The shared rate_dialog layout has a third button, which this dialog hides.
        btn.setVisibility(View.GONE);
        dialog.show();
    }
}
