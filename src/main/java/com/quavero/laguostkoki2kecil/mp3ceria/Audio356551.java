/*
 * Runs a music screen that shows one playlist in a RecyclerView and controls playback through a
 * bound audio service, a bound cache service and a playlist manager service. At startup the
 * playlist is either built directly from resource arrays or, when it is expandable, requested from
 * the manager, whose broadcasts then install the list, pass it to the audio service and refresh
 * the rows. Playback, position and now-playing broadcasts update the seek bar, the play and pause
 * buttons, the blinking time and the title, but only while the service holds this same list.
 * Shuffle and repeat choices are stored in shared preferences and copied into both the local
 * playlist and the service's playlist. Ringtone actions pass through write-settings and storage
 * permission checks, with the request held in pendingRequestCode and pendingItemIndex until a
 * result arrives; track info passes through progress dialog 3 and then info dialog 2.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio356551 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Passed to parentChecker.isReachable by isParentReachable.
	 */
	private static final String THEME_NAME = "material";

	private static boolean firstRun = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with THEME_NAME.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the colour is not resolved yet. onCreate fills it from the app theme helper, and
	 * both share paths pass it when they build the fallback app-title text.
	 */
	int themeColor = -1;
	/**
	 * Ringtone request code that is waiting on a permission or write-settings prompt: 1 ringtone,
	 * 2 notification, 3 alarm, and -1 when nothing is pending. Every completion, denial and cancel
	 * path resets it together with pendingItemIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that the pending ringtone request applies to. onActivityResult and
	 * onRequestPermissionsResult read it back, because neither system callback carries the row.
	 */
	private int pendingItemIndex = -1;

	/**
	 * The list this screen shows. Manager broadcasts replace it wholesale. In onServiceConnected
	 * it can also be replaced by the service's own instance when that instance is the same list,
	 * after which screen and service share one object.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart, before the connection callback runs. It
	 * therefore means a bind is in place, not that cacheService is usable yet.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. Clicks and broadcasts
	 * can arrive before the bind completes, which is why every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Latest cache sync run, which onStop cancels. startCacheSync replaces this reference without
	 * cancelling a run that is still going.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private AudioCacheApi cacheApi;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null before the menu exists and whenever
	 * needRefresh is false; in that case startRefresh defers its work through startProgress.
	 */
	private MenuItem refreshItem;
	/**
	 * True when refresh progress should show but the menu item does not exist yet.
	 * onCreateOptionsMenu replays startRefresh when it finds this set. The value is saved across
	 * recreation.
	 */
	private boolean startProgress;
	/**
	 * Set only for expandable playlists. It decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefresh;

	/**
	 * Whether the playlist comes from the manager service. It controls the save in onStop and the
	 * reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks refreshAdapter or onServiceConnected to start track 0 once. It is cleared after the
	 * start fires.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean restarting;

	/**
	 * Feature switches for the context menu entries. Each is checked when the menu is built and
	 * again when the chosen entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether share is a toolbar icon or is removed.
	 */
	private boolean showShareAction = true;

    /**
     * Builds share text for one item. It takes the title, then whichever of artist, album and year
     * are non-empty, comma separated inside parentheses, then the URI when it is a web address.
     * For title "Song", artist "A", no album and year "1999" the insert is "Song (A, 1999)". An
     * item with no title falls back to its URI. A null item gives an empty insert. The result is
     * always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The opening parenthesis is added only when at least one detail exists, so a bare
                // title never gets an empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                        title += year;

                    title += ")";
                }

                // A web URI is appended after any details, separated by a single space.
                if (item.isWebUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemText = title;
            }
            else
            {
                // An untitled item shows its URI instead. A null or empty URI leaves the insert
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Continues a ringtone request once write-settings access is available. It records the
     * request, then either calls setRingtone at once when storage write permission is already
     * held, or asks for that permission. When the system says a rationale is due, a confirm dialog
     * explains first and only its OK button sends the request; Cancel, back or dismiss clear the
     * pending pair. The request code also selects the ringtone type, so onRequestPermissionsResult
     * can resume the same action.
     */
    private void checkStoragePermission(final int requestCode, int itemIndex)
	{
		// Stored first so the dialog callback and the later permission result can still find the
		// request after this method returns.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Check if we have write permission.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, not the parameter, so the code sent is whatever
								// is pending at the moment OK is tapped.
								ActivityCompat.requestPermissions(Audio356551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, dialogClickListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Permission is already held, so the code is mapped straight to its RingtoneManager
			// type. Codes other than 1 to 3 do nothing.
			switch (requestCode)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because the request finished synchronously and no callback will clear
			// it later.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAgeMilliSecs as the
	 * maximum-age extra. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		// Start loading the playlist from the file.
		Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.LOAD", null, this, Audio356551_PlaylistManager.class);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILENAME", "Audio356551_playlist.json");
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * State of track info dialog 2. It lives in fields so onPrepareDialog can refill the view and
	 * onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a lookup is running or about to start in
	 * onPrepareDialog for dialog 3. It is saved so the lookup can start again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task. Both the progress dialog's cancel and onDestroy cancel it.
	 */
	LoadTask loadTask;
	/**
	 * True while dialog 2 should show. The dialog's OK and cancel listeners clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose metadata fetch returned nothing. isNewHtml compares
	 * against it so that stream is not fetched again. Declared volatile so a write from the task
	 * callback is visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Called from the task callbacks with the fetched info. It clears the in-flight markers at
	 * once, then posts to the handler to drop progress dialog 3, fill the info fields and open
	 * dialog 2. A null or empty info shows only the item title. Otherwise the stream's song title
	 * goes under the item title after a blank line, and a five-line online, listener, peak,
	 * maximum and bitrate summary is built. Artist, album and year are always reset to empty here.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		loadTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					// Compares by reference with StreamInfo.empty(), the value onPrepareDialog
					// passes for a stream already known to have failed.
					if ((info == null) || (info == StreamInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;
						// online is a number, and any non-zero value counts as online.
						String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = status + newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Dialog 2 is opened at the top for fresh info. Only a restored dialog keeps
					// its saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Colours the shuffle button: the active colour for SHUFFLE and the dimmed inactive colour
	 * otherwise. Called after the mode changes and whenever the service or a playlist arrives.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies one shuffle mode everywhere it is kept: the local playlist, the service's playlist,
	 * the icon and the PLAYLIST_MODE preference, then shows msg when it is non-empty. The local
	 * list is shuffled first. The service list is reshuffled only when its order then differs from
	 * the local one, so a service holding the same object is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needToShuffle = true;
				if (playlist != null)
					needToShuffle = !serviceList.hasSameOrder(playlist);

				if (needToShuffle)
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

		// Stored by enum name; getShuffleMode parses it back with valueOf.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * Uses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise.
	 * ONE_TRACK and ALL_TRACKS get the active colour; OFF gets the dimmed one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeat)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next call replaces this filter, so the colour that remains is
					// activeColor.
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat counterpart of setShuffleMode. The service is told through its setRepeatMode, the
	 * local playlist field is set, and REPEAT_MODE is stored by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * Created during construction on the main thread. Task callbacks post their dialog and UI work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Shows exactly one of play or pause. Playing counts only when this screen's list is the one
	 * in the service, so a different list playing elsewhere leaves the play button showing.
	 */
	private void updateControls(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the URI differs from the last stream whose metadata fetch failed. A null URI
	 * returns false.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null)
			return !html.equals(lastBadHtml);
		else
			return false;
	}

	// True when the cached file for this name exists on storage.
	private boolean isCacheFilePresent(String fileName)
	{
		// False while the cache service is unbound or the name is null or empty. Otherwise the
		// service supplies the path and the file is checked on disk on every call.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * First step of a ringtone request when the app cannot change system settings. It records the
	 * pending pair and, on OK, opens the system write-settings screen for this package with
	 * request code 50. onActivityResult then continues with checkStoragePermission if access was
	 * granted.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Uri uri = Uri.parse("package:com.quavero.laguostkoki2kecil.mp3ceria");
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(uri);
						// Request code 50 is the value onActivityResult matches to resume the
						// pending ringtone request.
						Audio356551.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, dialogClickListener, cancelListener);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newList)
	{
		// Nothing can be synced until the service is bound and a list exists.
		if ((audioService == null) || (newList == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.validateState();
			// When the service list already matches the current playlist, the index is left alone.
			// Otherwise the sync continues only for the same logical list; a different list
			// returns early and the service keeps it.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameList(newList))
					return;

				// Prefers the service list's own index. If that index is unset or no longer points
				// at the item actually playing, the playing item is looked up in the new list,
				// first with indexOf and then by URI. Example: the service plays URI u, which sits
				// at row 4 in newList; if indexOf fails because reloading created new objects,
				// indexOfUri finds 4 and newList's current index becomes 4.
				int itemIndex = servicePlaylist.getCurrentIndex();
				if ((itemIndex == -1) || !AudioItem.same(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						itemIndex = newList.indexOf(item);
						if (itemIndex == -1)
							itemIndex = newList.indexOfUri(item.uri);
					}
					else
						itemIndex = -1;
				}
				// An index of -1, or one out of range, leaves newList's current index unchanged.
				if (newList.isValidIndex(itemIndex))
					newList.setCurrentIndex(itemIndex);
			}
			// Copies the service's playback state into the new list.
			newList.playerState = audioService.getState();
		}
		// Reached when the service had no list and after the matching checks above; in both cases
		// the error count is reset.
		audioService.setPlaylist(newList);
		audioService.errorCount = 0;
	}

	/**
	 * A single toast is reused, so rapid messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Default colours used until applyThemeColors overwrites both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Recolours the player controls. A colour of -1 means use the toolbar theme's text colour; any
	 * other value is used as it is. A dimmed variant derived from the same theme becomes
	 * inactiveColor for the shuffle and repeat indicators. With no toolbar theme and -1,
	 * activeColor keeps its previous value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, theme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		// Starts equal to activeColor, so without a toolbar theme the indicators are not dimmed.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainAttributes(this, theme), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// The indicators start dimmed here; updateShuffleIcon and updateRepeatIcon switch them to
		// active when a mode is on.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Final step of a ringtone request, run once permissions are in place. It stops with a long
	 * toast when external storage is not mounted, when there is no playlist, when the item is a
	 * live stream, or when a ringtone is asked for on a device with no phone radio. Otherwise it
	 * sends the item, the playlist's asset folder and the RingtoneManager type to
	 * SetRingtoneService. An invalid index ends at the could-not-get-item toast.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// getTypeName throws for anything except the three RingtoneManager types, so type must
			// be one of them.
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
				item = playlist.getItem(itemIndex);
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			// isCellular is false only when the device reports no phone type.
			if ((!isCellular()) && (type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
			ringtoneIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.RINGTONE_TYPE", type);
			startService(ringtoneIntent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each run toggles the current-time view between visible and invisible, which makes the paused
	 * time blink. stopBlink halts the controller and forces the view visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private TextView totalTimeView;

	/**
	 * Looks the view up on first use and caches it; a missing view is ignored.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * Refreshed from the podcast preferences in onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * Starts one list position. It makes the position current locally, hands the whole playlist to
	 * the service, clears the error count and the stop flag, then sends the play action with the
	 * index. If the service is not bound yet, it also binds with the same intent and the
	 * connection callback refreshes the UI; otherwise the UI is refreshed now. Nothing is sent
	 * without a service, or when the adapter has no item at that position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Reads the item through the adapter, so the adapter must already hold the playlist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item == null) || (audioService == null))
			return;

		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setStopRequested(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TRACK_INDEX", position);
		startService(intent);

		// Forces the title view to be looked up again on the next setTrackTitle.
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * Polls the service position once a second while it plays, moving the seek bar and the time
	 * label. It stops rescheduling itself as soon as the service is not playing. A position of -1
	 * is still passed to the seek bar but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private SeekBar seekBar;

	private TextView currentTimeView;

	/**
	 * Looks the view up on first use and caches it. The same cached view is what the blink
	 * controller toggles.
	 */
	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the name used in toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int messageResource = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageResource);
	}

	private String statusText;
	private TextView trackTitleView;

	/**
	 * statusText keeps the last title even when the view is missing, so the title survives
	 * recreation and the no_track comparisons elsewhere still work.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	/**
	 * Negative IDs are ignored; any other row position is played directly.
	 */
	@Override
	public final void onItemClick(int itemID)
	{
		if (itemID < 0)
			return;

		playTrack(itemID);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group ID of each entry carries the action and the item ID carries the row position,
	 * which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * Track info is offered only when the item exists, and the ringtone entry only on devices with
	 * phone radio.
	 */
	@Override
	public final void onContextMenuShow(final ContextMenu menu, final int itemID)
	{
		if (playlist == null)
			return;

		if (playlist.isValidIndex(itemID))
		{
			AudioItem item = playlist.getItem(itemID);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemID, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isCellular())
				menu.add(1, itemID, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, itemID, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, itemID, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, itemID, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the manager service. A fresh list with
	 * the current shuffle and repeat modes is registered as the manager's current playlist, and
	 * the service is asked to expand it from the file, title, description and type arrays and then
	 * save it to the JSON file. The PLAYLIST_EXPANDED or ERROR reply later stops the refresh
	 * indicator started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio356551_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio356551/playlist_825835_714185_356551";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist serviceList = builder.build();
		Audio356551_PlaylistManager.setCurrentPlaylist(serviceList);

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356551_track_files);

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356551_track_titles);

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356551_track_descriptions);

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356551_track_types);

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILENAME", "Audio356551_playlist.json");

		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefresh();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, and scrolls back to
	 * the saved row. It then handles a pending auto-play: the requested track, or else track 0,
	 * starts only when the service is stopped, or paused on a different list. A service already
	 * playing, or paused on this same list, is left alone.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356551));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Reads the row that savePosition wrote; 0 when none is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.isSameList(serviceList);
				if (audioService.isStopped() || ((audioService.isPaused()) && !sameList))
					playTrack(autoPlayTrack);
				// Cleared even when nothing was started, so the request runs at most once.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.isSameList(serviceList);
				if (audioService.isStopped() || ((audioService.isPaused()) && !sameList))
					playTrack(0);
			}
			else
				return;

			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes. The scroll row and player state use the
	 * activity's own getPreferences store instead.
	 */
	private static final String PREFS_NAME = "com.quavero.laguostkoki2kecil.mp3ceria.AudioActivity";

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The fallback to the playlist, then the service,
	 * then OFF applies only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. The fallback to the playlist, then the
	 * service, then SEQUENTIAL applies only when no preferences object comes back.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, and when a playlist exists its player state and current
	 * index, in the activity's preferences. refreshAdapter scrolls back to the stored row later.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1)
				firstIndex = 0;  // -1 means no item is completely visible.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Handles the return from the write-settings screen, request code 50. If access is now granted
	 * and a ringtone request is pending, it continues with the storage permission check; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
						checkStoragePermission(pendingRequestCode, pendingItemIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * On connect it takes the service from the binder, refreshes the UI and restarts the blink
	 * when this list is paused. It then reconciles the playlists: if the service already holds a
	 * non-empty copy of the same list, the screen adopts the service's instance and shows it; if
	 * the service holds none or an empty one, the screen's list is handed over. A pending
	 * auto-play then starts without the stopped-or-paused test that refreshAdapter applies.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					boolean sameList = playlist.isSameList(servicePlaylist);
					if (sameList)
					{
						// From here on, the screen and the service share one playlist object, so
						// the current index and state are the same on both sides.
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setStopRequested(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setStopRequested(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// audioService is left as it was; only the bound flag is cleared.
			serviceBound = false;
		}
	};
	/**
	 * Row to start once both playlist and service are ready, read from the launch intent's
	 * AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, and cleared with serviceBound in onStop. onStart binds only
	 * when both flags are false.
	 */
	private boolean serviceBinding = false;

	/**
	 * Applies the audio service's local broadcasts to the player controls. Every event is ignored
	 * unless the service holds this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String eventName = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.STATE_CHANGED".equals(eventName))
			{
				String stateName = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.STATE");
				intent.getIntExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYER_TYPE", 0);
				// The state extra holds the enum constant's name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Stopped: the bar and time go back to zero, play shows, blinking ends, and
					// the title is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) Audio356551.this.findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlink();
						break;
					// Paused keeps the position where it is and starts the time blink.
					case Paused:
						updateControls(false);
						if (blinkController != null)
							blinkController.start();
						break;
					// Preparing shows the new now-playing text and the pause button and resets the
					// position to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Redraws the rows after every state change so each row reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.POSITION_CHANGED".equals(eventName))
			{
				// Ignored until updatePlaybackUi has looked up the seek bar.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName))
			{
				String playingText = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, any other text is
				// replaced by an empty title unless the current title is already no_track.
				if ((playingText == null) || (playingText.length() == 0))
					playingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						playingText = "";
				}
				setTrackTitle(playingText);
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.TRACK_CHANGED".equals(eventName))
			{
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.ERROR".equals(eventName))
			{
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Background pass that brings each cached playlist entry's stored state in line with what is
	 * on disk and what the service is playing. A downloaded entry stays in the cache only while
	 * wifi is up and its file exists. A finished download is marked in the cache or reset to
	 * READY. Queued downloads start while cellular data is up, and a PLAYING or STREAMING mark on
	 * a row that is not current is set to STOPPED. The service's current item gets PLAYING,
	 * STREAMING or PAUSED. doInBackground returns whether anything changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The task reads the screen's fields through it from
		 * the background thread.
		 */
		Audio356551 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns Boolean false, which onPostExecute unboxes.
			if ((activity.playlist == null) || (activity.cacheService == null))
				return false;

			boolean changed = false;
			boolean wifiUp = NetworkCheck.isWifiUp();
			boolean cellUp = NetworkCheck.isCellUp();
			if (activity.audioService != null)
			{
				boolean samePlayList = activity.playlist.isSameList(activity.audioService.getPlaylist());
				// When the service holds another list, AudioItem.empty() stands in for the current
				// item, so no row matches it.
				AudioItem currentItem = (samePlayList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int cnt = activity.playlist.size();
				for (int index = 0; (index < cnt) && !isCancelled(); index++)
				{
					AudioItem item = activity.playlist.getItem(index);
					if (item == null)
						continue;

					String uri = item.uri;

					boolean same = item.isSameAs(currentItem);

					boolean isCached = activity.cacheService.hasItem(uri);
					if (isCached)
					{
						boolean playable = false;
						CacheItem cached = activity.cacheService.getItem(uri);
						// Entries already marked as downloaded are taken out of the cache when
						// they are not playable.
						if (cached.downloaded)
						{
							playable = (wifiUp && activity.isCacheFilePresent(cached.fileName));
							if (!playable)
							{
								activity.cacheService.setInCache(uri, false);
								changed = true;
							}
						}
						else if (cached.state == CacheItem.CacheState.DOWNLOADED)
						{
							playable = (wifiUp && activity.isCacheFilePresent(cached.fileName));
							if (playable)
							{
								activity.cacheService.setInCache(uri, true);
							}
							else
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
							}
							changed = true;
						}

						CacheItem.CacheState cacheState = cached.state;
						// Queued downloads start here only while cellular data is up, and never
						// for live streams or items that cannot be cached.
						if (cellUp && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (item.isCacheable() && !item.type.isLiveStream())
								activity.cacheService.download(item.uri);
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
						{
							// A PLAYING or STREAMING row that is not the service's current item is
							// reset to STOPPED.
							if (!samePlayList || !same)
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Runs for cached and uncached items alike, so the current item gets a
					// play-state mark either way.
					if (samePlayList && same)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}

				}
			}
			else
			{
				// Can't tell what's playing (just don't stop anything).
				int cnt = activity.playlist.size();
				// On this path only the file checks run; queued downloads are not started and play
				// marks are not changed.
				for (int index = 0; (index < cnt) && !isCancelled(); index++)
				{
					AudioItem item = activity.playlist.getItem(index);
					if (item == null)
						continue;

					String uri = item.uri;

					boolean isCached = activity.cacheService.hasItem(uri);
					if (isCached)
					{
						boolean playable = false;
						CacheItem cached = activity.cacheService.getItem(uri);
						if (cached.downloaded)
						{
							playable = (wifiUp && activity.isCacheFilePresent(cached.fileName));
							if (!playable)
							{
								activity.cacheService.setInCache(uri, false);
								changed = true;
							}
						}
						else if (cached.state == CacheItem.CacheState.DOWNLOADED)
						{
							playable = (wifiUp && activity.isCacheFilePresent(cached.fileName));
							if (playable)
							{
								activity.cacheService.setInCache(uri, true);
							}
							else
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			if (!isCancelled())
			{
				// The cast relies on doInBackground returning a Boolean, which each of its return
				// statements does.
				Boolean changed = (Boolean) result;
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect it points the cache service at the shared cache file name, calls mergeCacheFile
	 * with this screen's own cache file, then starts a sync so the rows show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.setCacheFilename("audio_cache.dat");
			cacheService.mergeCacheFile("Audio356551_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	/** Runs a CacheSyncTask on the playlist; the screen does so when the cache service or a playlist arrives. */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio356551.this;
		cacheSyncTask.execute();
	}

	/**
	 * Acts only once the time view has been looked up. It then halts the blink and leaves the time
	 * visible.
	 */
	private void stopBlink()
	{
		if (blinkController != null)
		{
			if (currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles the manager service's replies. LOADED and EXPANDED both install the manager's
	 * current playlist with the stored shuffle and repeat modes, sync it to the service, rebuild
	 * the rows and restart the cache sync; LOADED also saves state and refreshes the player UI.
	 * NOT_LOADED falls back to a full expand. An expand error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String eventName = intent.getAction();
			if ("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventName))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous playlist. It is also true when the service holds no list at all.
				boolean samePlayList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist serviceList = Audio356551_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null)
				{
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (cacheBound)
						startCacheSync();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving through the manager also makes this list its current playlist again.
					savePlaylistState();

					// When the service held the previous list or none, it now takes the new list
					// outright, after the index sync above.
					if (samePlayList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventName))
			{
				expandPlaylist();
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventName))
			{
				boolean samePlayList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist serviceList = Audio356551_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null)
				{
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					if (cacheBound)
						startCacheSync();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlayList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs whether or not the manager had a playlist, so this event always ends the
				// refresh indicator.
				stopRefresh();
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventName))
			{
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.ERROR".equals(eventName))
			{
				// The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING changes
				// anything here.
				String statusName = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The check behind every UI update: true only when the service exists and holds the same
	 * logical list as this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 (API 23) there is no separate write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
		return true;
	}

	/**
	 * A missing telephony service counts as cellular; only a reported PHONE_TYPE_NONE makes the
	 * result false.
	 */
	private boolean isCellular()
	{
		boolean cellular = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			cellular = true;
		else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			cellular = true;
		return cellular;
	}

	/**
	 * Expands the refresh action view as a progress indicator when the menu item exists. If the
	 * item does not exist yet, onCreateOptionsMenu starts the indicator once it does.
	 */
	private void startRefresh()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;
		// Remember to start the progress once the refresh action exists.
		startProgress = pending;
	}

	/**
	 * Collapses the action view, if any, and drops any deferred start.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgress = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Wires up the controls and the list, restores the dialog and title state, reads the auto-play
	 * request and starts obtaining a playlist. An expandable playlist is loaded through the
	 * manager from its saved file. A fixed one is built directly from the resource arrays and
	 * shown at once. If the manager is already loading or expanding, nothing new starts; its
	 * broadcast will deliver the list, and an expand shows the refresh indicator meanwhile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio356551_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which keeps the id declared in the inflated layout instead of
			// assigning a new one.
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if (view == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppThemeHelper.getThemeColor(this);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved trackInfoItem means a lookup was in progress, which also counts as restoring
			// track info.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			// The extra is read but its value is not kept.
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Audio356551_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio356551_track_types, R.array.Audio356551_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. 0 is passed instead while a
				// track info dialog is showing or being restored.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio356551/playlist_825835_714185_356551";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio356551_track_files, R.array.Audio356551_track_titles, R.array.Audio356551_track_descriptions, R.array.Audio356551_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio356551_track_types, R.array.Audio356551_track_files);
			}

			if (Audio356551_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the initial screen rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a real one.
		applyThemeColors(-1);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while track info loads. Cancelling it
	 * stops the task and removes the dialog so it is built fresh next time. Dialog 2 holds the
	 * track info view, which onPrepareDialog fills; closing it by OK or by cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
			{
				// Custom Dialog.
				ProgressDialog dialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState both work on
				// this same view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				Dialog dialog = builder
					.setView(trackInfoView)
					.setNeutralButton(android.R.string.ok, neutralListener)
					.setOnCancelListener(cancelListener)
					.create();
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	private View trackInfoView;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String eventName = intent.getAction();
			if ("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.RINGTONE_SET".equals(eventName))
			{
			}
			else if ("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.ERROR".equals(eventName))
			{
			}
		}
	}

	/**
	 * Cancels any info lookup and drops references. Unbinding and receiver removal happen in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Parent screens come from the activity_000_classes string array.
	 */
	@Override // AndromoActivity
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] parents = resources.getStringArray(R.array.activity_000_classes);
		return parents;
	}

	/**
	 * Share becomes an always-visible toolbar icon when showShareAction is set and is removed
	 * otherwise. The refresh item is kept and remembered only when needRefresh is set, and a
	 * refresh that was waiting for it starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
				startRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeat)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row and expands the playlist again. Share prefers the service's
	 * now-playing text, ignoring no_track, plus a web URI when the service is ready; otherwise it
	 * uses the playlist's current item, and as a last resort only the app title. Shuffle choices
	 * are applied but not marked handled, so the base class receives them too. Repeat choices need
	 * a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				String itemText = "";
				// Only a ready service supplies the text; its current item's URI is added when it
				// is a web address.
				if ((audioService != null) && audioService.isReady())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
						itemText = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isWebUri()))
					{
						if (itemText.length() > 0)
							itemText += " ";
						itemText += currentItem.uri;
					}
				}
				else
				{
					// Without a ready service, the playlist's current item supplies the text
					// through buildNowPlayingText, but only when an index is set.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						itemText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// Empty text falls back to the app title inside listening_to.
				if (itemText.length() == 0)
					itemText = getString(R.string.listening_to, AppThemeHelper.getAppTitle(this, themeColor));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// handled stays false here, so the base class still receives the item after the mode
			// changes.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio356551_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Saves the list position every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();

		restarting = false;
	}

	/**
	 * Sets restarting just before the base class returns its retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		restarting = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For dialog 2 it fills the title, artist, album, year, stream stats and description from the
	 * fields, hides each section's heading, divider and text when its value is empty, and restores
	 * the saved scroll offset. For dialog 3 it starts the lookup for trackInfoItem: metadata for a
	 * live stream not known to fail, asset info for a bundled file, stream info otherwise, each
	 * ending in showTrackInfo. With no item the progress dialog is just removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the view has laid out the new
							// text.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;  // So that item will be consistent if trackInfoItem changes.
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream that failed before skips the fetch and shows only its title through
					// StreamInfo.empty().
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new AsyncTaskCallback()
						{
							@Override
							public void onResponse(LoadTask task, int msgType, Object obj)
							{
								StreamInfo info = (obj instanceof StreamInfo) ? (StreamInfo) obj : null;
								// A null result records this URI, so the next request for the same
								// stream skips the fetch.
								if (info == null)
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}
						});
						loadTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					AsyncTaskCallback infoCallback = new AsyncTaskCallback()
					{
						@Override
						public void onResponse(LoadTask task, int msgType, Object obj)
						{
							// A result that is not a StreamInfo is passed on as null, which shows
							// only the title.
							showTrackInfo(item, (obj instanceof StreamInfo) ? (StreamInfo) obj : null);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						loadTask = assetTask;
						try
						{
							String assetUri = item.uri;
							String assetFolder = playlist.assetFolder;
							// An asset URI is relative to the playlist's asset folder when one is
							// set; for example, folder "music" and URI "a.mp3" open "music/a.mp3".
							if ((assetFolder != null) && (!"".equals(assetFolder)))
								assetUri = assetFolder + "/" + assetUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the info dialog still opens with the
							// item's title and description only.
							ioe.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
						loadTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item to look up; just close the progress dialog.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Makes this playlist the manager's current one and asks the manager to save it to the JSON
	 * file; PLAYLIST_SAVED is the reply.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.SAVE", null, this, Audio356551_PlaylistManager.class);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILENAME", "Audio356551_playlist.json");
		Audio356551_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, THEME_NAME);
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
	 * and clears cached views. Clearing seekBar makes position broadcasts ignored until
	 * updatePlaybackUi looks it up again.
	 */
	@Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio356551_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind is undone as well as a connected one. serviceBinding is cleared too, so
        // the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

	/**
	 * The controls bar takes the toolbar colour when one is known. The controls are then
	 * recoloured with the swatch text colour, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Play restarts the playlist's current index on the service. Pause and stop send the service's
	 * matching actions. Previous and next go to the service when it holds this list, and otherwise
	 * only move the local current item and redraw. The shuffle button toggles, and the repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			// The service is given this playlist first, so play always applies to this screen's
			// list.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Index 0 is used when there is no playlist.
			int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TRACK_INDEX", position);
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();

			return;
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

			return;
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

			return;
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode current = getRepeatMode();
			switch (current)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the group ID as the action and the item ID as the playlist position set by the
	 * context menu. Ringtone-type actions pass through write-settings and then storage permission.
	 * Track info opens progress dialog 3, and share builds its text with buildNowPlayingText.
	 * Groups 11 to 19 act on the cache and on playback. Handled actions return true; ID -1 and
	 * unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemID = item.getItemId();
		if (itemID == -1)
			return super.onContextItemSelected(item);

		AudioItem infoItem = null;
		switch (item.getGroupId())
		{
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
			{
				playTrack(itemID);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 6:  // Track info.
			{
				if (playlist != null)
				{
					infoItem = playlist.getItem(itemID);
					if (infoItem != null)
					{
						infoItem.type.isLiveStream();
						trackInfoItem = infoItem;
						// onPrepareDialog for id 3 reads trackInfoItem, so it must be set before
						// showDialog.
						showDialog(3);
					}
				}
				break;
			}
			case 4:  // Share.
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null)
						{
                            String itemText = buildNowPlayingText(audioItem);

							if (itemText.length() == 0)
								itemText = getString(R.string.listening_to, AppThemeHelper.getAppTitle(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 1:  // Ringtone.
			{
				if (ringtoneEnabled)
				{
					// Without write-settings access the system screen comes first, and
					// onActivityResult resumes with the storage check.
					if (canWriteSettings())
						checkStoragePermission(1, itemID);
					else
						requestWriteSettings(1, itemID);

					return true;
				}
				break;
			}
			case 2:  // Notification sound.
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(2, itemID);
					else
						requestWriteSettings(2, itemID);

					return true;
				}
				break;
			}
			case 3:  // Alarm sound.
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(3, itemID);
					else
						requestWriteSettings(3, itemID);

					return true;
				}
				break;
			}
			case 16:  // Pause the current track.
			{
				if ((audioService != null) && (playlist != null))
				{
					// Pauses only when the row is the current item of the list the service holds.
					boolean shouldPause = playlist.isSameList(audioService.getPlaylist());
					shouldPause = shouldPause && playlist.isCurrent(itemID);
					if (shouldPause)
					{
						audioService.errorCount = 0;
						audioService.setStopRequested(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17:  // Stop the current track.
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean shouldStop = playlist.isSameList(audioService.getPlaylist());
					shouldStop = shouldStop && playlist.isCurrent(itemID);
					if (shouldStop)
					{
						audioService.errorCount = 0;
						audioService.setStopRequested(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18:  // Rewind to the start.
			{
				if ((audioService != null) && (playlist != null))
				{
					// On the service's current row it seeks to zero and resets the cached
					// position. On any other row only the cached position is reset, which needs
					// the cache service.
					boolean refresh = false;
					boolean shouldPlay = playlist.isSameList(audioService.getPlaylist());
					shouldPlay = shouldPlay && playlist.isCurrent(itemID);
					if (shouldPlay)
					{
						audioService.errorCount = 0;
						audioService.setStopRequested(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setPosition(playlist.getTrackUri(itemID), 0);
						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getTrackUri(itemID), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 12:  // Download to the cache.
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// When the cache service is not bound yet, a DOWNLOAD intent is sent to it
						// instead.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:  // Cancel the download.
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 19:  // Delete from the cache.
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null)
					{
						// When the cache service is not bound yet, a DELETE intent is sent to it
						// instead.
						if (cacheService != null)
						{
							cacheService.deleteFromCache(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case 11:  // Download, then play.
			{
				// Builds a pending play intent for this row, carrying the playlist id, the
				// manager's action prefix, the title and a pending reload of the playlist file. It
				// then hands that intent to the cache download as its autoplay intent. Each
				// PendingIntent gets its own request code from UniqueIds, so the two do not
				// replace each other.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = UniqueIds.next();

						String title = audioItem.title;
						Intent playIntent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TRACK_INDEX", itemID);
						playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYLIST_MANAGER_PREFIX", Audio356551_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
							playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TITLE", title);

						Intent loadIntent = Audio356551_PlaylistManager.createLoadIntent(this, "Audio356551_playlist.json");
						PendingIntent refreshPlaylistIntent = PendingIntent.getService(this, UniqueIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
						playIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYLIST_LOAD_INTENT", refreshPlaylistIntent);

						// FLAG_IMMUTABLE keeps the stored extras from being changed by whoever
						// fires the intent.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", true);
								intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the track info dialog state, including the live scroll offset when the dialog is open,
	 * plus the title, refresh and expandability flags. onCreate reads them back under the same
	 * keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Binds the audio service when no bind is pending or in place, binds the cache service,
	 * registers each of the three local receivers once, and refreshes the player UI. The bind uses
	 * the START action with BIND_AUTO_CREATE, and onServiceConnected completes the setup.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlaybackSource(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.STATE_CHANGED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Only user drags act. They seek the service when it holds this list, and the time label
	 * follows the thumb either way.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if ((fromUser) && (audioService != null))
			{
				if (isPlayingThisPlaylist())
					audioService.seekTo(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * Looks up the seek bar again and brings every control in line with the service. When the
	 * service is absent or holds another list, the bar is disabled and zeroed and the title shows
	 * no_track. When the service is ready, the bar's maximum becomes the duration, the title is
	 * filled only if it was unset or no_track, position and total time are shown with -1 as 0:00,
	 * and polling starts while it plays.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) Audio356551.this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isReady())
				{
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);

					// An existing real title stays; only a missing view, missing text or no_track
					// is replaced.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						String playingText = audioService.getNowPlayingText();
						setTrackTitle(playingText);
					}

					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
						seekBar.setProgress(0);
					setCurrentTime(currentTime);

					totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					if (totalTime != -1)
						totalTimeText = TimeFormatter.format(totalTime);
					setTotalTime(totalTimeText);

					if (audioService.isPlaying())
					{
						// Queues one poll, after which progressUpdater reschedules itself while
						// the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener is attached only on this path; with no service or another list the
				// bar stays disabled.
				seekBar.setOnSeekBarChangeListener(seekListener);

				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * For an expandable playlist, calls AdManager.reload and then acts on the manager's last
	 * status: EXPANDED expands again, and SAVED loads the file with a one-day maximum age. Any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reload();

			PlaylistStatus status = Audio356551_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resumes a ringtone request once storage permission is granted, using the saved
	 * pendingItemIndex because the result carries only the request code. A denial or an empty
	 * result does nothing further. Codes other than 1 to 3 go to the base class.
	 */
	@Override  // ActivityCompat.OnRequestPermissionsResultCallback
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			case 2:
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					switch (requestCode)
					{
						case 1:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared on every path, so a finished or refused request cannot be resumed later.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
}
