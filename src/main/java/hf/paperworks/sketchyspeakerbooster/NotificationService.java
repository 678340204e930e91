/*
 * Keeps a single status notification for the boost flag and handles taps on its toggle. Each
 * command updates the shared "boosted" preference and the static serviceOn and notifyText fields,
 * reposts the notification, starts VolumeBoosterService, and stops itself. The notification's
 * action intent targets this service with the opposite action, so each tap flips the state. After
 * START or STOP, the static notificationUpdate callback, when set, tells the open activity to
 * re-read the flag.
 */
package hf.paperworks.sketchyspeakerbooster;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotificationService extends Service {
	public final static String ACTION_START = "action_start";
	public final static String ACTION_STOP = "action_stop";
	public final static String ACTION_INIT = "action_init";
	private SharedPreferences mySettings;
	/**
	 * Set by MainActivity while it is resumed; null otherwise.
	 */
	public static NotificationUpdate notificationUpdate;
	/**
	 * Static, so it survives stopSelf between commands. sendNotification reads it to choose the
	 * next action.
	 */
	private static boolean serviceOn = false;
	
	@Override
	public void onCreate() {
		mySettings = getSharedPreferences("PaperSpk", Context.MODE_PRIVATE);
	}
	
	private void saveBoost(boolean value) {
		SharedPreferences.Editor editor = mySettings.edit();
		editor.putBoolean("boosted", value);
		editor.commit();
	}
	
	private static String notifyText;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips all state changes and VolumeBoosterService, and only stops the
		// service.
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				// Read before the branches; only the INIT branch uses it.
				boolean boostActive = mySettings.getBoolean("boosted", true);
				if(action.equalsIgnoreCase(ACTION_START)) {
					serviceOn = true;
					saveBoost(true);
					notifyText = "Boost: ON";
					sendNotification();
		        	if(notificationUpdate != null) {
		        		notificationUpdate.onNotificationUpdate();
		        	}
				} else if(action.equalsIgnoreCase(ACTION_STOP)) {
					serviceOn = false;
					saveBoost(false);
					notifyText = "Boost: OFF";
					sendNotification();
		        	if(notificationUpdate != null) {
		        		notificationUpdate.onNotificationUpdate();
		        	}
				} else if(action.equalsIgnoreCase(ACTION_INIT)) {
					serviceOn = boostActive;
					notifyText = "Boost: "+(boostActive ? "ON" : "OFF");
					sendNotification();
				}
			}
			// Started for every non-null intent, including one with an unknown or missing action.
			Intent service = new Intent(this, VolumeBoosterService.class);
			startService(service);
		}
		// Stops after each command, so the service never stays running between taps.
		stopSelf();
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
	}
	
	@SuppressLint("InlinedApi")
	private void sendNotification() {	
		Intent intent = new Intent(this, NotificationService.class);
		// When the boost is on, a tap sends STOP, and the other way round.
		intent.setAction(serviceOn ? ACTION_STOP : ACTION_START);
        PendingIntent pi = PendingIntent.getService(this, 0,intent, 0);
		NotificationCompat.Action wearableAction;
		// The wearable action label shows the current state.
		if(serviceOn) {
			wearableAction = new NotificationCompat.Action(R.drawable.watch_on, "ON",pi);
		} else {
			wearableAction = new NotificationCompat.Action(R.drawable.watch_off, "OFF",pi);
		}
		
		
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(wearableAction);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bgr);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setLargeIcon(bm)
		.setContentTitle("Sketchy Speaker Booster")
		.setContentText(notifyText)
		.extend(wearableExtender.setBackground(bg))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText))
		.setDefaults(Notification.DEFAULT_LIGHTS);
		NotificationCompat.Action action;
		// Below Android N the phone action shows its icon only. From N on, its label names the
		// state a tap switches to: "OFF" while on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			action = new NotificationCompat.Action.Builder(serviceOn ? R.drawable.on : R.drawable.off,"", pi).build();
		} else {
			action = new NotificationCompat.Action.Builder(serviceOn ? R.drawable.on : R.drawable.off,serviceOn ? "OFF" : "ON", pi).build();
		}
		builder.addAction(action);
		Intent resultIntent = new Intent(this, StartActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Tapping the notification body opens StartActivity in a fresh task.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A fixed notification id, so each post replaces the previous notification.
		notificationManager.notify(710927,builder.build());
 	}
	
	/**
	 * Entry point used by the activity, for example with ACTION_INIT after it saves the flag.
	 */
	public static void start(Context context,String action) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(action);
    	context.startService(intent);
	}
	
	public interface NotificationUpdate {
		public void onNotificationUpdate();
	}
}
