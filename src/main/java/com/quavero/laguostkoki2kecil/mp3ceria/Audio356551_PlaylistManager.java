/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. Callers send action intents whose extras
 * carry a filename, an age limit or string-array resource ids. onHandleIntent dispatches on the
 * action and drives a PlaylistFileTask for file reads and writes, or a PlaylistBuilder for
 * expansion. Progress is stored as a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report it from outside the service. The resulting
 * playlist goes into a static slot read through getCurrentPlaylist, and a cancel intent takes
 * effect at once from onStartCommand instead of waiting in the queue.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavero.laguostkoki2kecil.mp3ceria.Playlist.PlaylistBuilder;
import com.quavero.laguostkoki2kecil.mp3ceria.Playlist.PlaylistFileTask;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles each queued intent in onHandleIntent on one worker thread, so a load,
 * expand and save never overlap inside one instance.
 */
public class Audio356551_PlaylistManager extends IntentService {
	/**
	 * Request actions: LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is
	 * acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.CANCEL";
	/**
	 * Outcome actions, sent only through LocalBroadcastManager, so only receivers registered in
	 * this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries the status name that explains the failure, plus the filename or playlist id when the
	 * failing path knows one.
	 */
	private static final String ACTION_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.broadcast.ERROR"; 
	
	private static final String EXTRA_FILENAME = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Added to outgoing broadcasts, not read from requests.
	 */
	private static final String EXTRA_STATUS = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.PLAYLIST_ID";	
	
	/**
	 * The preferences file holds a single entry, the last status name under PREFS_STATUS, which
	 * readStatus turns back into an enum.
	 */
	private static final String PREFS_NAME = "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager";	
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so the last loaded or expanded playlist outlives each service instance and can be
	 * read by callers that never bind to the service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so cancel handling and onDestroy, running on the main thread, can reach the
	 * task the worker is currently running.
	 */
	private volatile PlaylistFileTask fileTask;
	private volatile PlaylistBuilder expandTask;
    
	// WARNING: Constructor must be defined. Called by reflection
	public Audio356551_PlaylistManager() {
		// The string names the worker thread that IntentService creates.
		super("Audio356551_PlaylistManager");
	}
	
	/**
	 * The result is the leading part shared by every action and broadcast string above, so
	 * receivers can match them by prefix; the EXTRA_ keys do not start with it.
	 */
	public static String getActionPrefix() {
		String packageName = "com.quavero.laguostkoki2kecil.mp3ceria";
		String activityName = "Audio356551";
    	
		return packageName + "." + activityName + ".PlaylistManager.";
	}
    
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio356551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when maxAge is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				String statusName = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this instance, so it must be set before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so a playlist file being written is allowed to
		// finish; loads and expansions are marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = PlaylistFileTask.State.CANCELLED;
		}

		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so a cancel
	        // reaches a load or expansion that is already running instead of waiting behind it.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (fileTask != null) {
	    			fileTask.state = PlaylistFileTask.State.CANCELLED;
	    		}
	    		if (expandTask != null) {
	    			expandTask.cancel();
	    		}
    			// The intent is still passed to super below and gets queued, but onHandleIntent
    			// does nothing for CANCEL.
    			stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
    }
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is written before the filename is checked, so isLoadingOrExpanding is
	        	// true from the moment the request starts.
	        	setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// With the extra absent the limit is 86400000 ms, one day; intents built by
	        	// createLoadIntent always send 0.
	        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	if ((filename == null) || ("".equals(filename))) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} else {
	        		Playlist playlist = loadPlaylist(filename, maxAge);
	        		// Cancellation is checked after the load returns, so a cancelled request
	        		// reports CANCELLED_LOADING and does not make its playlist current even if a
	        		// playlist was read.
	        		if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);		        		
	        		} else if (playlist != null) {
		        		broadcastPlaylistLoaded(playlist, filename);
	        		} else {
		        	    // Reached with whatever status loadPlaylist left, for example STALE,
		        	    // NOT_FOUND or ERROR_LOADING, which receivers read from EXTRA_STATUS.
		        	    final Intent broadcastIntent = new Intent();
		        	    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	    broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	final Playlist sourcePlaylist = Audio356551_PlaylistManager.getCurrentPlaylist();
	        	if (sourcePlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	} else {
	        		// Captured early so cancel and error broadcasts can still name the source
	        		// playlist when expansion produced nothing.
	        		String playlistId = sourcePlaylist.id;
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes this test, so with the flag set savePlaylist is
		        	// reached and reports ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
	        	    	// Reported once, with the results below.
	        		} else {
		        		if (sourcePlaylist != null) {
		        			Resources resources = getResources();
		        			if (resources != null) {
					        	// The builder keeps the source id and name and copies its
					        	// metadata, then receives the four string arrays read from the
					        	// given resource ids.
					        	expandTask = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					        	if (expandTask != null) {
				        			String[] resourceFiles = resources.getStringArray(filesResId);
				        			String[] resourceTitles = resources.getStringArray(titlesResId);
				        			String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
				        			String[] resourceTypes = resources.getStringArray(trackTypesResId);
				        			expandTask.author = sourcePlaylist.author;
				        			expandTask.artwork = sourcePlaylist.artwork;
				        			expandTask.description = sourcePlaylist.description;
				        			expandTask.genre = sourcePlaylist.genre;
				        			expandTask.ownerClassName = sourcePlaylist.ownerClassName;
				        			playlist = expandTask.addTracks(resourceFiles, resourceTitles, resourceDescriptions, resourceTypes).build();
				    	        }	
		        			}
		        		}
	        		}
	        		// Cancellation outranks a built playlist: if cancel arrived during building,
	        		// the result is dropped and CANCELLED_EXPANDING is reported.
	        		if (cancelled || (expandTask != null && expandTask.isCancelled())) {
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, playlistId);
	        		} else if (playlist != null) {
	        	    	setStatus(PlaylistStatus.EXPANDED);
	        	    	// The service is told first, with the expanded playlist that
	        	    	// broadcastPlaylistExpanded makes the current one.
	        	    	AudioService.onPlaylistExpanded(playlist);
	        	    	broadcastPlaylistExpanded(playlist);
	        	    	if (saveAfterExpanding) {
			        		// Runs only after the expanded broadcast, so the status moves on from
			        		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			        		savePlaylist(playlist, filename);
	        	    	}
	        		} else {
	        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    	broadcastError(null, playlistId);
	        		}
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever playlist is current at this point; with none, savePlaylist
	    		// reports ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Handled by onStartCommand
	        }	
		}
	}

	/**
	 * Returns the read playlist only when the file opens, is neither cancelled nor failed, and
	 * passes the age check; in every other case it returns null and leaves a status explaining
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
		fileTask = new PlaylistFileTask();
		if (fileTask != null) {
			try {
				// Taken before open, so the time spent opening the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					final long age = now - fileTask.timestamp;
					// With now 1000, timestamp 400 and maxAge 500, age is 600 and the file is
					// STALE; a timestamp later than now gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);		    			
					} else {
						result = fileTask.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told here, before onHandleIntent checks for
		    			// cancellation.
		    			AudioService.onPlaylistLoaded(result);
					}
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts SAVED; a null playlist, a null or empty
	 * filename, or a write failure all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new PlaylistFileTask(playlist);
			if (fileTask != null) {
				try {
					fileTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error reporting below, which every other path
					// reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}		
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());				
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status set just before the call, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (playlist != null) {
		    // The playlist becomes current before the broadcast goes out, so receivers that call
		    // getCurrentPlaylist get the new one.
		    currentPlaylist = playlist;
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
	    }
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (playlist != null) {
		    currentPlaylist = playlist;
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
	    }
	}
	
	/**
	 * The filename is always added here, since savePlaylist calls this only after checking it is
	 * non-empty.
	 */
	private void broadcastPlaylistSaved(String filename) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
}
