/*
 * Shared start-up for the Robolectric tests: launch resolves and builds the activity for an
 * intent, answers its last permission request as granted, then calls settle. The other test
 * classes build on launch, settle and settleUntil; start runs alone to render the decor view to a
 * PNG.
 */
package jp.garbetia.halnablue.halnamind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part, as Android would, and no more. It launches the manifest's
 * launcher activity with external storage mounted, answers the storage permission request as a
 * user tapping Allow, opens the map file named by -Dmap through the app's VIEW intent, and leaves
 * a picture of the window in target/screen.png.
 * Run: mvn -q test -Dtest=Launch [-Dmap=/path/to/map.hol]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		// Optional; without -Dmap the launcher activity starts with no file.
		String map = System.getProperty("map");
		Activity activity = launch(map == null ? null
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(map).getAbsoluteFile())));
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's size after launch has settled; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; the mkdirs result is ignored and the stream below
		// fails if the folder is missing.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Launches the activity the manifest names for the intent (the launcher when null). */
	static Activity launch(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built so the app sees mounted storage from its first
		// onCreate.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageManager pm = app.getPackageManager();
		if (intent == null) intent = pm.getLaunchIntentForPackage(app.getPackageName());
		// Limiting the intent to this package resolves it only among the app's own activities; an
		// intent with no match gives null and the next line throws.
		ResolveInfo info = pm.resolveActivity(intent.setPackage(app.getPackageName()), 0);
		intent.setClassName(app, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			// A new int array is all zeros, which is PERMISSION_GRANTED, so every asked permission
			// is reported granted.
			int[] granted = new int[asked.requestedPermissions.length];
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		}
		settle();
		return activity;
	}

	/** Lets the app's timers and posted work run, as time passes on a device. */
	static void settle() throws InterruptedException {
		// Fifteen rounds of idling with 50 ms real sleeps, about 750 ms of wall time, let
		// background threads post results that the next idle runs; the last idle runs what the
		// final sleep let in.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass until the work of a timer or background thread has shown its result. */
	static void settleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 20 settle rounds, stopping once done is true; it returns silently if done never
		// holds, so callers must assert afterwards.
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) settle();
	}
}
