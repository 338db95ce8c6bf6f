package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen: its playlist through Audio361878_PlaylistManager, a tapped row played by
 * AudioService, and a row's track info in the progress dialog (3) and then the info dialog (2).
 */
public class Audio361878 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static final String ASSET_FOLDER = "Audio361878";
	private static final String PLAYLIST_NAME = ASSET_FOLDER + "/playlist_361878";
	private static final String PLAYLIST_FILE = "Audio361878_playlist.json";
	private static final String MANAGER_PREFIX = Audio361878_PlaylistManager.getActionPrefix();
	/**
	 * Extras are named with this prefix plus a key, e.g. "FILENAME".
	 */
	private static final String EXTRA_PREFIX = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.";

	/**
	 * Compared with a stream item's uri in lookUpTrackInfo; a match skips the network lookup.
	 */
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 shows; only then is the scroll offset saved.
	 */
	boolean showingTrackInfo;
	private int trackInfoScrollY;
	/** The item whose info is being looked up. */
	private AudioItem trackInfoItem;
	private LoadTask loadTask;
	private View trackInfoView;
	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stays null until the bind completes, so taps made before that are ignored.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED rebuilds the list from the resource arrays. Any other action replaces the
			// adapter's playlist.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				// Loaded or expanded.
				playlist = Audio361878_PlaylistManager.getCurrentPlaylist();
				((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio361878_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// No playlist yet; a broadcast delivers one.
		recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio356551));
		if (savedInstanceState != null) {
			// Read before the dialogs are restored: dialog 3 looks the item up again, dialog 2 shows the info.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// onSaveInstanceState always writes six entries in this order: title, artist, album,
			// year, shoutcast, description.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
			// The scroll offset is saved only while the info dialog shows.
			showingTrackInfo = savedInstanceState.containsKey("TrackInfoScrollY");
			// getInt gives 0 when the key is absent.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop.
		bindService(new Intent("com.quavero.laguostkoki2kecil.mp3ceria.audio.action.START", null, this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered only while started, so a broadcast sent while the screen is stopped is
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Also when the screen comes back without the list that was made while it was stopped.
		if (playlist == null) {
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			startService(managerIntent("LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlist != null) {
			// The current list is handed to the manager before SAVE is requested.
			Audio361878_PlaylistManager.setCurrentPlaylist(playlist);
			startService(managerIntent("SAVE"));
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		// onServiceDisconnected is not called for an unbind, so the reference is cleared here.
		audioService = null;
	}

	@Override
	protected void onDestroy() {
		// A lookup of a closed screen shows nothing.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	private Intent managerIntent(String action) {
		// The action is the prefix plus "action." plus the name, e.g. "action.LOAD". Every request
		// names the same playlist file.
		Intent intent = new Intent(MANAGER_PREFIX + "action." + action, null, this, Audio361878_PlaylistManager.class);
		return intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
	}

	/** Builds the playlist again from the resource arrays, and saves it. */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		// The new, empty playlist becomes current before the EXPAND request is sent.
		Audio361878_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(managerIntent("EXPAND")
			.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio361878_track_files)
			.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio361878_track_titles)
			.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio361878_track_descriptions)
			.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio361878_track_types)
			.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
	}

	@Override
	public void onItemClick(int itemID) {
		// Negative ids are ignored, and so is a tap made while the service is not bound.
		if ((audioService == null) || (itemID < 0)) {
			return;
		}
		audioService.setPlaylist(playlist);
		// A play started by a tap begins with no errors counted and no stop pending.
		audioService.errorCount = 0;
		audioService.setStopRequested(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		startService(intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TRACK_INDEX", itemID));
	}

	@Override
	public void onContextMenuShow(ContextMenu menu, int itemID) {
		// When the index has no item, the menu gets no entry.
		AudioItem item = playlist.getItem(itemID);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The menu item's id carries the playlist index, which onContextItemSelected reads
			// back.
			menu.add(0, itemID, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		trackInfoItem = playlist.getItem(item.getItemId());
		// Dialog 3's onPrepareDialog starts the lookup.
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the progress dialog; dialog 2 is the info dialog.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled lookup opens no info dialog.
					if (loadTask != null) {
						loadTask.cancel(true);
					}
					loadTask = null;
					trackInfoItem = null;
					removeDialog(3);
				}
			});
			return dialog;
		} else if (id == 2) {
			// Kept so that onPrepareDialog can fill it and onSaveInstanceState can read its scroll
			// offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setNeutralButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Once the dialog is dismissed, no scroll offset is saved.
						showingTrackInfo = false;
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 3) {
			lookUpTrackInfo();
		} else if (id == 2) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows the "no title" string instead.
			titleText.setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// Posted, so that it scrolls once the text is laid out.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	/** An empty field is hidden with its heading and its line. */
	private void showField(int headingId, int lineId, int textId, String value) {
		int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Starts the lookup of trackInfoItem as dialog 3 opens. What ends while dialog 3 is being
	 * prepared is posted, so that it closes dialog 3 once that is shown.
	 */
	private void lookUpTrackInfo() {
		// Null when a restored dialog 3 had no saved item; the failure toast is then posted.
		AudioItem item = trackInfoItem;
		if (item == null) {
			handler.post(new ShowLookupFailed(this));
		} else if (item.type.isLiveStream()) {
			StreamInfoCallback callback = new StreamInfoCallback(this, item);
			// A stream whose last lookup failed is not looked up again: its info shows without metadata.
			if (item.uri.equals(lastBadHtml)) {
				callback.onStreamInfo(StreamInfo.empty());
			} else {
				// Kept so that a cancel of dialog 3, or onDestroy, can stop it.
				loadTask = TrackInfoFetchTask.fetchStreamInfo(item.uri, callback);
			}
		} else if (item.isAsset()) {
			try {
				AssetFileDescriptor file = getAssets().openFd(Playlist.assetPath(ASSET_FOLDER, item.uri));
				loadTask = TrackInfoFetchTask.fetchTrackInfo(file, new FileInfoListener(this, item));
			} catch (IOException e) {
				// When the asset can't be opened as a descriptor, only the item's title and
				// description are shown.
				handler.post(new ShowBasicInfo(this, item));
			}
		} else {
			loadTask = TrackInfoFetchTask.fetchTrackInfo(item.uri, new FileInfoListener(this, item));
		}
	}

	/** Shows a live stream's info, or only its title and description when info is null or empty. */
	private void showStreamInfo(final AudioItem item, final StreamInfo info) {
		// Cleared at once, so a restart before the post runs does not look the item up again.
		loadTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by identity with the shared empty instance.
				if ((info != null) && (info != StreamInfo.empty())) {
					if (info.getSongTitle().length() > 0) {
						String newline = System.getProperty("line.separator");
						// The song title goes after a blank line, e.g. "Title", newline, newline,
						// "Song".
						trackInfoTitle += newline + newline + info.getSongTitle();
					}
					trackInfoShoutcast = info.describe(Audio361878.this);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when null; dialog 3 then reports a failed lookup after a restore.
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
		if (showingTrackInfo) {
			// trackInfoView exists only once dialog 2 has been created, which the flag assures
			// here.
			outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
		}
	}

	// The steps of showing a track's info that StreamInfoCallback, FileInfoListener and ShowBasicInfo take.

	/** The new info dialog shows from its top. */
	static void resetTrackInfoScroll(Audio361878 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** The lookup is over: no task is left to cancel. */
	static void clearLoadTask(Audio361878 activity) {
		activity.loadTask = null;
	}

	/** No item is left to look up again after a restart. */
	static void clearTrackInfoItem(Audio361878 activity) {
		activity.trackInfoItem = null;
	}

	/** A live stream's info, or its failed lookup, for the info dialog. */
	static final class StreamInfoCallback implements TrackInfoFetchTask.TrackInfoCallback {
		final Audio361878 activity;
		final AudioItem item;

		StreamInfoCallback(Audio361878 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			activity.showStreamInfo(item, streamInfo);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only a parse or fetch error keeps the returned HTML; a timeout is ignored.
			if (errorCode != LoadTask.ERROR_PARSE && errorCode != LoadTask.ERROR_FETCH) {
				return;
			}
			// Kept for the next lookup, which compares it with the item's uri.
			activity.lastBadHtml = html;
		}
	}

	/** A file's tags for the info dialog. */
	static final class FileInfoListener implements TrackInfoListener {
		final Audio361878 activity;
		final AudioItem item;

		FileInfoListener(Audio361878 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Closes dialog 3 before dialog 2 opens with the fetched details.
			activity.removeDialog(3);
			// Cleared as soon as the result arrives, so a later cancel or destroy has no task to
			// stop.
			clearLoadTask(activity);
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// Without track info the fields are cleared so the dialog does not show the previous track's
				// values.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Always cleared; this path never fills a shoutcast value.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			// Cleared before dialog 2 shows, so a restart does not reopen the progress dialog.
			clearTrackInfoItem(activity);
			activity.showDialog(2);
		}
	}

	/** Opens the info dialog for an asset that could not be opened. */
	static final class ShowBasicInfo implements Runnable {
		final Audio361878 activity;
		final AudioItem item;

		ShowBasicInfo(Audio361878 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same result as a null track info: dialog 2 opens with only the item's title and description.
			activity.removeDialog(3);
			clearLoadTask(activity);
			clearTrackInfoItem(activity);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/** With no item to look up: closes the progress dialog and says that no info could be had. */
	static final class ShowLookupFailed implements Runnable {
		final Audio361878 activity;

		ShowLookupFailed(Audio361878 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is closed before the toast, so it does not stay open over it.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
