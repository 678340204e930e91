/*
 * Relays now-playing broadcasts to a listener. init registers a new receiver on the given context
 * for the metachanged action. Each matching broadcast then calls the listener with the intent's
 * artist and track extras.
 */
package hf.paperworks.sketchyspeakerbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SongInfoReceiver extends BroadcastReceiver {
	public final static String ACTION_META_CHANGED = "com.android.music.metachanged";
	private OnMetaChanged listener;
	
	public SongInfoReceiver(OnMetaChanged listener) {
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// getStringExtra gives null for a missing extra, and the listener receives that null
		// unchanged.
		listener.onMetaChanged(intent.getStringExtra("artist"), intent.getStringExtra("track"));
	}
	
	public static void init(Context context, OnMetaChanged listener) {
		context.registerReceiver(new SongInfoReceiver(listener), new IntentFilter(ACTION_META_CHANGED));
	}
	
	public interface OnMetaChanged {
		public void onMetaChanged(String artist, String track);
	}
}
