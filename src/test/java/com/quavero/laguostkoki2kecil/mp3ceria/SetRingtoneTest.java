/*
 * Sets tracks of the Audio356551 screen as ringtone, notification or alarm sound, both from a
 * row's context menu and by starting SetRingtoneService directly. Before each test, openScreen
 * mounts external storage, grants storage writes, collects the service's RINGTONE_SET and ERROR
 * broadcasts in results and opens the screen once its list has rows. The tests follow the
 * permission dialogs and requests, the refusals shown as toasts, and the default sound as the
 * media store records it: title, folder, file length and type flag.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Prefix of the service's action and extra names.
	 */
	private static final String SERVICE = "com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.";

	private final Application app = Host.app();
	private final List<Intent> results = new ArrayList<>();
	private Audio356551 screen;
	private AudioListAdapter rows;

	@Before
	public void openScreen() {
		// Mounted storage and a granted permission are the defaults; tests that need a refusal
		// undo them before acting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		// Binds are served before the screen is built, so its binds to the services are answered.
		Host.serveBinds();
		screen = Robolectric.buildActivity(Audio356551.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		Host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));
		rows = (AudioListAdapter) list.getAdapter();
	}

	/** Picks "set as" in a row's context menu: group 1 ringtone, 2 notification, 3 alarm. */
	private void choose(int group, int row) {
		// The row index travels as the menu item's id.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private void confirm(int message) {
		// Asserts the latest dialog's message is the given string, presses its positive button and
		// idles the main looper so the click's work runs before the next step.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void allowWriteSettings(boolean allowed) {
		// Write settings access is set as the app-ops mode for this process's uid and package;
		// MODE_ERRORED means denied.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Title, folder, length and type flag of the default sound of the type, as the media store has it. */
	private String defaultSound(int type, String flag) {
		// The query starts from the actual default uri of the type; for title "A" and a 100-byte
		// file in a folder "Alarms" with the flag set, the result is "A Alarms 100 1".
		try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[]{AudioColumns.TITLE, AudioColumns.DATA, flag}, null, null, null)) {
			// A query that returns no row would make getString throw here.
			c.moveToFirst();
			File file = new File(c.getString(1));
			return c.getString(0) + " " + file.getParentFile().getName() + " " + file.length() + " " + c.getInt(2);
		}
	}

	@Test
	public void setsEachTypeFromTheContextMenu() throws Exception {
		// The three arrays are aligned with menu group i + 1: index 0 is ringtone, its folder
		// Ringtones and its flag IS_RINGTONE.
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
		for (int i = 0; i < 3; i++) {
			AudioItem track = (AudioItem) rows.getItem(i);
			// Row i is set as type i + 1, so each type gets a different track.
			choose(i + 1, i);
			int done = i + 1;
			Host.runUntil(() -> results.size() == done);
			assertEquals(SERVICE + "RINGTONE_SET", results.get(i).getAction());
			// The expected length is the asset's own size, so the stored copy must be as long as
			// its source.
			long length = app.getAssets().openFd("Audio356551/" + track.uri).getLength();
			assertEquals(track.title + " " + dirs[i] + " " + length + " 1", defaultSound(types[i], flags[i]));
		}
	}

	@Test
	public void asksForWriteSettingsThenChecksStorage() {
		ShadowActivity shadow = shadowOf(screen);
		// With both permissions withheld, the write settings request comes first.
		allowWriteSettings(false);
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		choose(2, 0);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		// The settings screen is started with request code 50.
		assertEquals(50, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// A second request cancelled while the settings screen is open drops the pending one.
		choose(3, 1);
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		// The pending request was dropped by the cancel, so coming back from settings requests no
		// storage permission.
		allowWriteSettings(true);
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertNull(shadow.getLastRequestedPermission());

		allowWriteSettings(false);
		choose(2, 0);
		confirm(R.string.write_settings_permission_request);
		settings = shadow.getNextStartedActivityForResult();
		allowWriteSettings(true);
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Without a cancel in between, returning from settings goes on to the storage request,
		// coded 2 for the notification group chosen above, just as the alarm group gives 3 in the
		// next test.
		assertEquals(2, shadow.getLastRequestedPermission().requestCode);
	}

	/** The system's answer to the storage permission request, back in the screen. */
	private void answerStorageRequest(int result) {
		// The permission request shows up as an activity started for result; answering it with
		// these extras returns the result the system's permission dialog would.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
	}

	@Test
	public void asksForStorageAndSetsOnlyOnGrant() {
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		// With a rationale to show, the screen explains in a dialog before requesting.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(3, 0);
		confirm(R.string.file_save_permission_request);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		// A denial starts no service.
		assertNull(shadowOf(app).peekNextStartedService());

		// Without a rationale the request goes out directly, with no dialog to confirm.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		choose(2, 1);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The grant is also made in the shadow, so the screen's own permission check passes
		// afterwards.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		Host.runUntil(() -> results.size() == 1);
		// split(" ")[0] keeps only the first word, so the row's title must be one word for this to
		// hold.
		assertEquals(((AudioItem) rows.getItem(1)).title, defaultSound(TYPE_NOTIFICATION, AudioColumns.IS_NOTIFICATION).split(" ")[0]);
	}

	@Test
	public void refusesWithoutStorageForAStreamAndForARingtoneWithoutTelephony() {
		// Three refusals in turn: unmounted storage, a live stream, and a ringtone on a device
		// without telephony each show a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(3, 0);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int stream = 0;
		// The first live stream row; getItem would run past the end if the list held none.
		while (!((AudioItem) rows.getItem(stream)).type.isLiveStream()) {
			stream++;
		}
		choose(2, stream);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// A phone type of none refuses only the ringtone group, 1.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// None of the refusals started the service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** The service as the screen starts it, for a web file, a local file and a web file that is gone. */
	@Test
	public void setsAWebOrLocalFileAndReportsAFailedFetch() throws Exception {
		byte[] track;
		try (InputStream in = app.getAssets().open("Audio356551/morning.wav")) {
			track = in.readAllBytes();
		}
		File local = new File(app.getFilesDir(), "local.wav");
		java.nio.file.Files.write(local.toPath(), track);
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the asset's bytes with their exact length; gone.wav has no context, so the server
		// answers it with 404.
		server.createContext("/web.wav", exchange -> {
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		// A web fetch, a local file and a failed fetch in that order, so results index i answers
		// uri i.
		String[] uris = {site + "/web.wav", "file://" + local, site + "/gone.wav"};
		try {
			for (int i = 0; i < 3; i++) {
				// All three items are of type FILE; only the uri scheme tells web from local.
				AudioItem item = new AudioItem(uris[i], "Track" + i, null, AudioItem.Type.FILE);
				app.startService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
					.putExtra(SERVICE + "RINGTONE_TYPE", TYPE_ALARM));
				int done = i + 1;
				Host.runUntil(() -> results.size() == done);
				if (i < 2) {
					assertEquals(SERVICE + "RINGTONE_SET", results.get(i).getAction());
					// Both copies land in Alarms with the source's length and the alarm flag set.
					assertEquals("Track" + i + " Alarms " + track.length + " 1", defaultSound(TYPE_ALARM, AudioColumns.IS_ALARM));
				}
			}
		} finally {
			// Stopped in finally, so a failed wait never leaves the port bound.
			server.stop(0);
		}
		assertEquals(SERVICE + "ERROR", results.get(2).getAction());
		// The error's REASON names the uri that could not be fetched.
		assertTrue(results.get(2).getStringExtra(SERVICE + "REASON").contains("gone.wav"));
	}
}
