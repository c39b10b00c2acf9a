package com.telberia.tamiaulia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled in turn on one worker thread, while onStartCommand runs on the main
 * thread. So the fields a cancel touches are volatile, and the status is mirrored into shared
 * preferences so other components can read it through readStatus.
 */
public class Audioplayer_1612364724_64560a0169_PlaylistManager extends IntentService {
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in step with the stored copy only through setStatus. Broadcasts read this in-memory
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used as a flag to indicate whether this service has been requested to stop.
     */
    private volatile boolean cancelled;
    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Also names the shared preferences file used by readStatus and storeStatus. Changing it
     * orphans any previously stored status.
     */
    private static final String ACTION_PREFIX = "com.telberia.tamiaulia.Audioplayer_1612364724_64560a0169";
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".PlaylistManager.";
    }
    public static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".PlaylistManager.broadcast." ;
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    /**
     * This broadcast intent is sent when loading, expanding or saving a playlist fails or is cancelled.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;

    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders must use these
     * constants rather than building keys from getActionPrefix().
     */
    public static final String EXTRA_PREFIX = "com.telberia.tamiaulia.PlaylistManager.extra." ;
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * optional max age in millisecs of a saved playlist for it to be considered fresh enough
     * for re-use. A value of zero or less accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public Audioplayer_1612364724_64560a0169_PlaylistManager() {
        super("Audioplayer_1612364724_64560a0169_PlaylistManager");
    }

    /**
     * Convenience method for creating an Intent to load a playlist, accepting a saved playlist
     * of any age. The result is sent as a local broadcast; on success it carries the playlist ID
     * in the {@code EXTRA_PLAYLIST_ID} field.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null,
                context, Audioplayer_1612364724_64560a0169_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero accepts any age. Without this extra, onHandleIntent falls back to
        // AlarmManager.INTERVAL_DAY (86,400,000 ms).
        loadIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Get the current status of this service. It may be currently saving a playlist,
     * or in the process of loading one that isn't necessarily the current playlist,
     * or we may have just performed a playlist operation but be idle now.
     *
     * @param contextWrapper from which we can get the preferences repo
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the last-saved status from the shared prefs
        SharedPreferences repo = contextWrapper.getSharedPreferences(
                ACTION_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
        if (repo != null) {
            // Without a stored status the result stays UNKNOWN. The stored string is always
            // written from an enum name by storeStatus.
            if (repo.contains("STATUS")) {
                String statusStr = repo.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Set the current playlist
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it outlives each service instance and is shared by later LOAD, EXPAND and
        // SAVE requests in the same process.
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method that returns true if the current status is EXPANDING
     * @param contextWrapper from which we can get the preferences repo
     * @return true if the current status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method that returns true if the current status is one that we'd interpret as
     * meaning "can't load a new playlist".
     * @param contextWrapper from which we can get the preferences repo
     * @return true if the current status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method that returns true if the current status is SAVING or EXPANDING.
     * @param contextWrapper from which we can get the preferences repo
     * @return true if the current status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here too, since an expand request can end in savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Load the playlist from the specified file; returns null if it could not be loaded,
     * is too old, or loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before the load, so a slow read doesn't add to the file's age.
                long currentTimeInMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()) {
                    // On FAILED the status stays LOADING, as set by onHandleIntent, and that is
                    // what the NOT_LOADED broadcast then carries.
                    if (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                        // Example: now 1,000,000 and timestamp 400,000 give an age of 600,000,
                        // which is fresh under a one-day max. A timestamp in the future gives a
                        // negative age, which is rejected unless the max is zero or less.
                        long ageInMilliseconds = currentTimeInMillis - playlistFile.timestamp;
                        // a max age of zero or less accepts a file of any age
                        if (maxAgeInMillisecs <= 0L || (ageInMilliseconds >= 0L && ageInMilliseconds <= maxAgeInMillisecs)) {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller stores this as the current
                            // playlist.
                            AudioService.playlistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } // else: leave the prevailing status in place
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist as the specified filename, and broadcast the result to any registered
     * listeners.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case the error broadcast carries no filename
            // extra.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel in onStartCommand and onDestroy can reach it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                boolean saved = false;
                try {
                    playlistFile.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // saved stays false only when save threw.
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Encapsulate calls to store the current status, so that we don't miss any updates.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory value is set first so a broadcast built right after reads it. commit
        // writes synchronously on this worker thread, so the stored value is in place before any
        // broadcast goes out.
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // local broadcasts stay inside this app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day max age.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // A cancel can show up as the flag, the file's state, or an expander still set
                    // on this instance. Any of these reports CANCELLED_LOADING instead of
                    // NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the file failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        setCurrentPlaylist(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // send a local broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the same playlist is used throughout even though the static field
                // is replaced below.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // All four resource IDs must be supplied. A missing one defaults to 0, which is
                // not a valid resource ID for getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. When saving is requested, savePlaylist then
                // ends in ERROR_SAVING.
                boolean saveAfterwards = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // The flag is checked only once, before expanding. After that, cancellation is
                // seen through the expander.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            String[] fileStrings = resources.getStringArray(filesResId);
                            String[] titleStrings = resources.getStringArray(titlesResId);
                            String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                            String[] suffixStrings = resources.getStringArray(trackTypesResId);
                            expander.title = original.title;
                            expander.artist = original.artist;
                            expander.album = original.album;
                            expander.genre = original.genre;
                            playlist = expander.expand(fileStrings, titleStrings, descriptionStrings, suffixStrings).build();
                        }
                    }
                }
                // Cancellation wins even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which then becomes current.
                    AudioService.playlistExpanded(playlist);
                    setCurrentPlaylist(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterwards) {
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED and then
                        // SAVED or ERROR.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // take no action here - instead, onStartCommand will set cancelled to true
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start ID stops the service even with intents still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Store the given status in the preferences under the given key.
     */
    private void storeStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences repo = this.getSharedPreferences(
                ACTION_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
        if (repo != null) {
            SharedPreferences.Editor edit = repo.edit();
            if (edit != null) {
                edit.putString(prefKey, value.name());
                // commit rather than apply, so readStatus in another component sees the new value
                // at once.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast that the playlist was saved under the given filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the current status as an error, with the filename and playlist ID where known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so every caller must call setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; only a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                        || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
}
