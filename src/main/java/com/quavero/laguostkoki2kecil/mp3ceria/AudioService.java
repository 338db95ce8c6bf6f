package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer, started with the play, pause, stop, previous and next
 * actions and bound by the screens, which read its state. It tells them of every change by local
 * broadcasts and runs in the foreground while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.quavero.laguostkoki2kecil.mp3ceria.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.quavero.laguostkoki2kecil.mp3ceria.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.quavero.laguostkoki2kecil.mp3ceria.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.quavero.laguostkoki2kecil.mp3ceria.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quavero.laguostkoki2kecil.mp3ceria.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.quavero.laguostkoki2kecil.mp3ceria.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.quavero.laguostkoki2kecil.mp3ceria.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.quavero.laguostkoki2kecil.mp3ceria.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.quavero.laguostkoki2kecil.mp3ceria.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.quavero.laguostkoki2kecil.mp3ceria.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	/** The cache index that the screens set on the audio cache service. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running service, set and cleared on the main thread, where the playlist hooks read it. */
	private static AudioService instance;

	/** Playback errors in a row; the screens reset it when they hand over a playlist. */
	public int errorCount;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean stopRequested;
	/** A play request for a list that is being loaded: its id and the track to play then. */
	private String waitingPlaylistId;
	private int waitingIndex = -1;

	/** Called by a playlist manager's worker thread once it has read a playlist file. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** Called by a playlist manager's worker thread once it has expanded a playlist. */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Worker threads post here, so instance and the playlist fields are only touched on the main
	 * thread. A list that arrives after onDestroy is dropped.
	 */
	private static void handOver(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.takePlaylist(playlist);
				}
			}
		});
	}

	private void takePlaylist(Playlist newPlaylist) {
		// A list that was waited for replaces the held one and plays. Any other list only fills an
		// empty slot, so it never replaces the list that is playing.
		if ((waitingPlaylistId != null) && waitingPlaylistId.equals(newPlaylist.id)) {
			waitingPlaylistId = null;
			setPlaylist(newPlaylist);
			// waitingIndex may be -1; play then takes the current track or the first.
			play(waitingIndex);
		} else if (playlist == null) {
			setPlaylist(newPlaylist);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		player.release();
		player = null;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// A play request without an id or load intent, or one for the list already held, plays
			// at once.
			if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				// The list is not the one held here: it is loaded again and handed over by
				// onPlaylistLoaded, which then plays the track.
				waitingPlaylistId = playlistId;
				// A second play before the load finishes replaces the wait, so only the last
				// request plays.
				waitingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load could not be sent: the wait is dropped and nothing plays.
					waitingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause during Preparing is ignored, so the track still starts once it is prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// Previous always restarts playback. Next only does so when next returns true, so
				// at the end of the list the track keeps playing.
				playlist.previous();
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		// The service is not restarted after being killed, so it is never handed a null intent
		// from a restart.
		return START_NOT_STICKY;
	}

	/** Plays the track of that index; an invalid index means the current track, or else the first. */
	private void play(int index) {
		if ((playlist == null) || (playlist.size() == 0)) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// With current index 3 valid, index -1 plays track 3; with no valid current index it
			// plays track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		// The track that is loaded goes on: a paused one resumes where it was.
		if (!AudioItem.same(playlist.getItem(index), currentItem)) {
			playCurrent();
		} else if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void playCurrent() {
		currentItem = playlist.getCurrentItem();
		// MediaPlayer accepts a data source only after reset, in its idle state.
		player.reset();
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		setState(PlaybackState.Preparing);
		// This is called for every track, so the notification shows the new title.
		startForeground(R.id.audio_playback_notification, buildNotification());
		// A web track that the cache holds plays from its file.
		String cachedPath = currentItem.isCacheable() ? cachedPath(currentItem.uri) : null;
		// True only for a web track with no cached file; isStreaming reports it.
		streaming = currentItem.isWebUri() && (cachedPath == null);
		try {
			if (currentItem.isAsset()) {
				// Closing the descriptor as soon as setDataSource returns is allowed.
				try (AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist.assetFolder, currentItem.uri))) {
					player.setDataSource(asset);
				}
			} else {
				player.setDataSource((cachedPath != null) ? cachedPath : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened is treated like a playback error: the next track
			// plays, or playback stops.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/** The file of a web track that the cache holds as cached, or null. */
	private static String cachedPath(String uri) {
		AudioCacheMap cache = AudioCacheService.cacheFor(CACHE_FILENAME);
		// A missing map, an uncached uri, or a recorded file that no longer exists all give null.
		String path = ((cache != null) && cache.isCached(uri)) ? cache.getFilePath(uri) : "";
		return new File(path).isFile() ? path : null;
	}

	private Notification buildNotification() {
		// playlist must be set here; ownerClassName names the activity the notification reopens.
		Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
			.putExtra("fromNotification", true)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with UPDATE_CURRENT means one PendingIntent is shared, and its extras are
		// replaced each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getNowPlayingText())
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	private void stop() {
		player.reset();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
		stopForeground(true);
		// A screen that is still bound keeps the service alive past this call.
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A track that finishes ends the run of errors.
		errorCount = 0;
		if (stopRequested || !playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			stopRequested = false;
			stop();
		} else {
			playCurrent();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		errorCount++;
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play)));
		// A track that fails is left behind even when repeating one track, and a list that fails
		// throughout is tried only once.
		if (stopRequested || (errorCount >= playlist.size()) || !playlist.next(Playlist.AdvanceReason.MANUAL)) {
			stopRequested = false;
			stop();
		} else {
			playCurrent();
		}
		// Returning true means OnCompletionListener is not called for this error, so the list is
		// not advanced twice.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state as well; setPlaylist copies it into a newly given
			// list.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** The track that is loaded in the player, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	/** Stops at the end of the current track, or at its failure, instead of going on. */
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** The playing position in milliseconds, -1 when no track is ready. */
	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when no track is ready. */
	public int getDuration() {
		return isReady() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek before the track is ready is dropped, with no broadcast.
		if (isReady()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// streaming keeps its value from the last track after stop, so currentItem decides.
		return (currentItem != null) && streaming;
	}

	/** A track is prepared: playing or paused. */
	public boolean isReady() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	/** The current track's title, its uri when it has none, "" when there is no track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// A null or empty title falls back to the uri.
		return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
	}
}
