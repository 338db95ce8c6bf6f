/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts, also notifying AudioService
 * after a successful load or expand. onHandleIntent dispatches on the intent action: loading goes
 * through loadPlaylist, expanding builds a new playlist from string-array resources with
 * Playlist.PlaylistBuilder and may then call savePlaylist, and saving goes through savePlaylist.
 * Each step records a PlaylistStatus with setStatus, both in the status field and in a private
 * SharedPreferences file, so other components can poll it through readStatus and the isX helpers.
 * The static currentPlaylist is shared with callers and replaced after a successful load or
 * expand. A cancel intent is handled in onStartCommand, on the main thread, by setting the
 * volatile cancelled flag and marking the current file task or builder cancelled.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361878_PlaylistManager extends IntentService {
    /**
     * Used only by getActionPrefix.
     */
    private static final String ACTION_BASE = "com.quavero.laguostkoki2kecil.mp3ceria.";

    /**
     * Actions are matched with equals in onStartCommand and onHandleIntent, so a caller's intent
     * must carry exactly these strings.
     */
    private static final String ACTION_LOAD =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio361878 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by setStatus and readStatus; keeping the status here as well as in
     * the field lets another component read it without a reference to this service instance.
     */
    private static final String PREFS_PLAYLIST_MANAGER =
            "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, read by broadcastError and by the PLAYLIST_NOT_LOADED
     * broadcast; starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent file task, replaced by each load or save; onStartCommand and onDestroy mark it
     * cancelled from outside the worker thread.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    /**
     * Builder of the latest expansion, kept in a field so a cancel can reach it while addTracks is
     * running.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Current active playlist
    private static Playlist currentPlaylist;

    // Broadcast manager obtained in onCreate
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio361878_PlaylistManager() {
        super("Audio361878_PlaylistManager");
    }

    //***************************************** Static functions *************************************

    /**
     * Creates an Intent for loading a playlist using this IntentService, without a maximum age.
     * @param context An appropriate Context.
     * @param uniqueFilename The filename from which to load the playlist.
     * @return An Intent which may be used to start this IntentService
     */
    static Intent createLoadIntent(Context context, String uniqueFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uniqueFilename);
        // Zero turns the age check off, because loadPlaylist compares ages only when the maximum
        // is positive; an intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper component) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The same preferences file is used by setStatus.
        SharedPreferences settings = component.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        // The same field is replaced on the worker thread by onHandleIntent after a successful
        // load or expand, so a value set here can be overwritten by a request already queued.
        currentPlaylist = value;
    }

    /**
     * Each of these checks reads the stored status afresh from preferences, so it reflects the
     * latest setStatus call on the worker thread rather than any service instance.
     */
    static boolean isExpanding(ContextWrapper component) {
        return readStatus(component) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper component) {
        PlaylistStatus status = readStatus(component);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper component) {
        PlaylistStatus status = readStatus(component);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //****************************************** Overridden Service methods **************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from onHandleIntent and the helpers is sent through this manager, so it
        // must exist before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file task is left alone so the write in progress is not marked
        // cancelled; otherwise a pending or running load task is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
            }
        }

        // The builder is cancelled regardless of status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued for the worker, so a
        // cancel takes effect at once even while another request is inside onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    // Setting the state lets loadPlaylist's isCancelled check and the cancellation
                    // test in the LOAD branch see it.
                    fileTask.state = Playlist.PlaylistFileTask.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued too; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // opened and read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age falls back to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename ends as ERROR_LOADING; broadcastError adds the
                // filename extra only when it is non-null, so an empty string is sent but null is
                // not.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even when a playlist was read, and currentPlaylist is
                    // then left unchanged.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is read once so a later setCurrentPlaylist cannot change
                // the source partway through expansion.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist;
                    String playlistId = oldPlaylist.id;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the caller asked for it and the filename is not
                    // empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Reported once, with the results below.
                        newPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            newPlaylist = null;
                        } else {
                            // The builder takes the old id and name, so the expanded playlist
                            // keeps the same id, which is also the id sent in the broadcasts.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback state is copied from the old playlist so expansion
                                // keeps the current index, position, repeat mode, shuffle mode and
                                // owner.
                                expander.currentIndex = oldPlaylist.currentIndex;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.currentPosition = oldPlaylist.currentPosition;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.ownerClassName = oldPlaylist.ownerClassName;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        }
                    }

                    // The cancelled check comes first, so a cancelled request, or an expander
                    // cancelled during addTracks, is reported as CANCELLED_EXPANDING even if it
                    // produced a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs within this same call, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED broadcast
                            // follows the PLAYLIST_EXPANDED one.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static currentPlaylist, so a SAVE request with no current playlist
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    //****************************************** Helper methods **************************************

    /**
     * Returns the base name of all actions for this IntentService.
     */
    public static String getActionPrefix() {
        // This gives "com.quavero.laguostkoki2kecil.mp3ceria.Audio361878.PlaylistManager.",
        // which is the prefix of the ACTION and BROADCAST strings but not of the EXTRA keys.
        return ACTION_BASE + "Audio361878.PlaylistManager.";
    }

    // Loads the playlist from the given file. Returns null if the file is missing, older than the
    // allowed maximum age (when that is positive) or cannot be read; the status is set accordingly.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The new task replaces the field so a cancel arriving during this load reaches it.
        fileTask = new Playlist.PlaylistFileTask();
        if (fileTask != null) {
            PlaylistStatus failure;
            try {
                // The start time is taken before opening, so the age is measured from when the
                // request began.
                final long startTimeMillisecs = System.currentTimeMillis();
                fileTask.open(this, filename);

                if (fileTask.isCancelled()) {
                    // Loading was cancelled; do nothing.
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the one-day maximum of 86,400,000 ms, a timestamp 90,000,000
                    // ms before the start gives an age above the maximum and the result is STALE;
                    // a timestamp after the start gives a negative age and is also STALE.
                    long ageMillisecs = startTimeMillisecs - fileTask.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The file is read only after the age check passes; AudioService receives the
                    // playlist here, before the caller replaces currentPlaylist.
                    playlist = fileTask.read(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // If the load was cancelled, this returns null and leaves the status as LOADING for
                // the caller to set.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND and any other read failure to ERROR_LOADING;
                // either status is stored after the catch and null is returned.
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The task built from the playlist replaces the field, and onDestroy leaves it running
            // while the status is SAVING.
            fileTask = new Playlist.PlaylistFileTask(playlist);
            if (fileTask == null) {
                // Nothing to save
            } else {
                try {
                    fileTask.write(this, filename);
                    // SAVED is stored before the broadcast so a receiver reading the status sees
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and preferences; commit writes synchronously, so readStatus in
     * another component sees the new value once this returns. Callers set the status before
     * calling broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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
}
