/*
 * Drives one launch through Host and prints what the main screen holds: the info text, the slider
 * position, the image each toggle shows, any open dialog, and the notification title and text. It
 * then draws the decor view into a bitmap and saves it as a PNG.
 */
package hf.paperworks.sketchyspeakerbooster;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would, under Robolectric, and shows its screen: prints what it shows
 * and writes a picture of the window to target/main_screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity main = host.launch();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		System.out.println("Info line: " + ((TextView)main.findViewById(R.id.infoTextView)).getText());
		System.out.println("Slider: " + ((SeekBar)main.findViewById(R.id.volumeBar)).getProgress() + " of 1000");
		int[] toggles = { R.id.mediaCheckBox, R.id.ringCheckBox, R.id.alarmCheckBox, R.id.boostImageView };
		for(int id : toggles) {
			// The shadow records which drawable resource the image was built from, so the printed
			// value is a resource entry name such as button_on.
			int image = shadowOf(((ImageView)main.findViewById(id)).getDrawable()).getCreatedFromResId();
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + main.getResources().getResourceEntryName(image));
		}
		// getLatestDialog is null when no dialog was ever shown, and a dismissed dialog is still
		// returned, hence both checks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + ((TextView)dialog.findViewById(R.id.textView1)).getText());
		}
		// notification() returns null when nothing is posted, so this line expects the launch to
		// have posted one.
		System.out.println("Notification: " + host.notification().extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + host.notificationText());
		View window = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
		// height is zero.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		File file = new File("target/main_screen.png");
		try(FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: " + file.getAbsolutePath());
	}
}
