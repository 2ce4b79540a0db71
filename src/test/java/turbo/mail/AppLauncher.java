/*
 * Launches the app's launcher activity under Robolectric from a plain main method and records what
 * it shows. main starts the StandInServer, runs this class's single test through JUnitCore, prints
 * each failure's trace and exits with 0 on success or 1 otherwise. The test calls launch, which
 * mounts external storage, finds the launcher activity through the package manager and drives it
 * through setup. It then draws the decor view and any showing dialog into one bitmap, writes it as
 * a PNG and walks the view trees printing the visible texts.
 */
package turbo.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The start: runs the app as Android would, in Robolectric (its host here), outside the test run.
 * Starts the stand-in server from stubs/, then the activity the manifest's launcher intent names, with external storage mounted as on a
 * phone, saves a screenshot to target/screenshot.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// The server is started here, in the launcher's own process, before runClasses, so that it
		// is already listening when the activity comes up.
		StandInServer.start();
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher activity through the manifest's launcher intent and lets it settle. */
	public static Activity launch() throws Exception {
		// Mounted state is set before the activity is built, so code that checks external storage
		// during creation sees it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class named by the launch intent's component is loaded by reflection, and asSubclass
		// throws ClassCastException if it is not an Activity; a manifest without a launcher entry
		// gives a null intent and a NullPointerException here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs the tasks already queued on the main looper during setup, so the returned activity
		// has handled its posted work.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		List<View> roots = new ArrayList<View>();
		roots.add(activity.getWindow().getDecorView());
		// Only the most recent dialog is drawn and printed, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		View main = roots.get(0);
		// The bitmap takes the decor view's size; a view with zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : roots) {
			canvas.save();
			// Each root is centred on the main view: a 480x800 window with a 400x300 dialog gives
			// an offset of (40, 250). The save and restore pair keeps one root's translation from
			// adding to the next.
			canvas.translate((main.getWidth() - root.getWidth()) / 2f, (main.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream fails to open.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
		for (View root : roots) {
			printTexts(root);
		}
	}

	/**
	 * Depth-first walk; an invisible or gone view returns before its children are visited, so its
	 * whole subtree stays unprinted.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty EditText prints its hint instead, so blank input fields still show what
			// they ask for; an empty plain TextView prints nothing.
			CharSequence text = tv.getText().length() == 0 && view instanceof EditText ? tv.getHint() : tv.getText();
			if (text != null && text.length() > 0) {
				System.out.println(view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
