package hf.paperworks.sketchyspeakerbooster;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone's part under Robolectric: opens the launcher activity and the activities it
 * starts, and runs the services the app starts, one running instance per service as Android keeps.
 */
class Host {
	/**
	 * Robolectric gives each test a fresh application, so every Host starts with empty settings
	 * and no services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a second start of a running service reaches the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	
	/** Opens the launcher activity found through the PackageManager, then the one it starts. */
	Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Gives null when no activity is declared as launcher, and the next line then throws.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// buildActivity needs the class, which the resolved launcher supplies.
		Activity start = open(main.setClassName(app, launcher.activityInfo.name));
		// The launcher only starts another activity; taking it here also removes it from the
		// started queue.
		Activity activity = open(shadowOf(start).getNextStartedActivity());
		// Robolectric only records service starts, so the ones asked for during setup run here.
		runServices();
		return activity;
	}
	
	Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
	
	/** Runs every service start the app asked for, until none is left. */
	void runServices() throws Exception {
		Intent intent;
		// Starts that a service asks for while running are queued too and picked up by this same
		// loop.
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if(service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			// The start id is always 1; the service shown never reads it.
			service.withIntent(intent).startCommand(0, 1);
			// A service that stopped itself is destroyed and dropped, so the next start creates a
			// fresh instance.
			if(shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				services.remove(name);
			}
		}
	}
	
	/** The running instance of a service, or null when none runs. */
	<T extends Service> T running(Class<T> type) {
		ServiceController<? extends Service> service = services.get(type.getName());
		return service == null ? null : type.cast(service.get());
	}
	
	/** The app's one posted notification, or null. */
	Notification notification() {
		List<Notification> posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first posted notification is returned.
		return posted.isEmpty() ? null : posted.get(0);
	}
	
	String notificationText() {
		// Throws when nothing is posted or the notification has no text.
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
