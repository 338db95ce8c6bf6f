/*
 * Finds the app's launcher activities through the package manager and opens each one as a launcher
 * would. For each screen it serves the service binds, registers the screen's asset tracks as
 * decodable, builds the activity and waits for its list to fill. It then checks the action bar
 * title against the manifest label and saves a PNG of the whole window.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app: opens each launcher screen of the manifest, as a device's launcher does, and
 * writes a screenshot of it to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
	@Test
	public void opensEachLauncherScreenWithItsTitleAndPlaylist() throws Exception {
		// setPackage limits resolution to this app, so launcher activities of other packages are
		// never counted.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly two launcher entries are expected, so adding or removing one in the manifest
		// fails here first.
		assertEquals(2, screens.size());
		for (ResolveInfo screen : screens) {
			Class<? extends Activity> screenClass = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			Host.serveBinds();
			// Tracks come from the asset folder named after the screen's simple class name.
			Host.registerTracks(screenClass.getSimpleName());
			// The launcher intent is copied and made explicit, so the screen receives the same
			// action and category that a launcher sends.
			Activity activity = Robolectric.buildActivity(screenClass, new Intent(launcher).setClass(RuntimeEnvironment.getApplication(), screenClass)).setup().get();
			RecyclerView rows = activity.findViewById(R.id.recycler);
			// The adapter is attached asynchronously, so it is checked for null before its rows
			// are counted.
			Host.runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() > 0));
			assertEquals(activity.getString(screen.activityInfo.labelRes), String.valueOf(activity.getActionBar().getTitle()));

			View root = activity.getWindow().getDecorView();
			// The decor view already has its size from setup's layout pass; a zero width or height
			// would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screenshots/" + screenClass.getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// compress returns false when the image cannot be written; PNG is lossless and
				// ignores the quality of 100.
				assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
		}
	}
}
