/*
 * Runs playlist work on a background queue: loading a saved playlist, expanding the current one
 * from string-array resources, and saving it, with a cancel request that is acted on as soon as it
 * arrives. A caller starts the service with an action intent, and onHandleIntent handles one
 * intent at a time on the worker thread. Results go out as local broadcasts that carry
 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS. The current playlist lives in a static field
 * that LOAD and EXPAND replace, EXPAND reads and SAVE writes out. Each status change is also
 * committed to shared preferences, so other components can read it through getStatus and the is*
 * helpers.
 */
package com.garmera.sabyangambus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557473_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND fails with ERROR_EXPANDING while it is
     * null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class sets it back to false, so once it is set, later LOAD and EXPAND intents in the same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also writes to preferences; the error and
     * not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * getActionPrefix exposes this prefix, which begins both the request actions and the broadcast
     * actions below.
     */
    final static String ACTION_PREFIX_PLAYLIST_MANAGER = "com.garmera.sabyangambus.Audio557473.PlaylistManager.";

    public final static String ACTION_BROADCAST_ERROR = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";
    public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String EXTRA_PREFIX_PLAYLIST_MANAGER = "com.garmera.sabyangambus.PlaylistManager.extra.";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "FILES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "STATUS";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER + "SAVE_AFTER_EXPANDING";

    final static String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    public Audio557473_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio557473_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a running load or expansion unless a save is in progress.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, without a status change or broadcast.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so a missing name moves the status
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the maximum age is 24*60*60*1000 = 86,400,000 ms (one day);
            // createLoadIntent passes 0, which turns the age check off.
            final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, max_age_millisecs);
            // Checked after the load returns, so a cancel that arrives during the load throws the
            // result away even if a playlist was built. The expander test also covers an expander
            // left over from an earlier EXPAND.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Takes a snapshot of the static field, so a setCurrentPlaylist call during the
            // expansion does not change which playlist gets expanded.
            final Playlist nonExpandedPlaylist = currentPlaylist;
            if (nonExpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String nonExpandedPlaylistId = nonExpandedPlaylist.id;

            // Each id defaults to 0 when its extra is missing. Resources.getStringArray throws
            // NotFoundException for an id that does not exist, so callers must supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null one does not, and savePlaylist then
            // rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nonExpandedPlaylist.id);
                return;
            } else if (nonExpandedPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
                    if (playlistExpander != null) {

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(typesResId);

                        // The expander takes the settings, options, track data and extras of the
                        // source playlist, so the built playlist keeps them; the four arrays
                        // supply the tracks.
                        playlistExpander.settings = nonExpandedPlaylist.settings;
                        playlistExpander.options = nonExpandedPlaylist.options;
                        playlistExpander.trackData = nonExpandedPlaylist.trackData;
                        playlistExpander.extras = nonExpandedPlaylist.extras;

                        playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel during expand() throws away a playlist that was already built, and
            // currentPlaylist keeps the unexpanded one.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nonExpandedPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the unexpanded playlist, and this happens before
                // currentPlaylist is replaced by the expanded one.
                AudioService.onPlaylistExpanded(nonExpandedPlaylist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Runs on the same worker thread after the expanded broadcast, so the status
                    // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, nonExpandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds when this intent is reached; a null playlist or
            // a missing filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing here
            // the cancel flag has already been set in onStartCommand below
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request is handled here at once,
        // without waiting for onHandleIntent above to be called.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf without a start id stops the service whatever is still queued, which leads
            // to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which makes onDestroy leave it
            // uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or on any IOException; FileNotFoundException is a subclass
        // and is caught first, but it ends the same way.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist = null;

        // A fresh loader replaces any earlier one, so onStartCommand and onDestroy always cancel
        // the latest.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before loading, so a slow load does not count toward the age.
                final long current_millis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null and leaves the status as LOADING;
                // onHandleIntent then tells the two cases apart.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                } else {
                    final long age = current_millis - playlistLoader.timestampMillis;
                    // Example: loaded at time T with a saved timestamp of T−90,000,000 ms and a
                    // maximum of 86,400,000 gives age 90,000,000, which is STALE. A timestamp
                    // later than T gives a negative age and is also STALE. A maximum of 0 or less
                    // accepts any age.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh load is passed to AudioService; stale, missing and failed
                        // loads are not.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously before returning, so a getStatus call from another component
        // right after this sees the new value.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences p = getSharedPreferences("com.garmera.sabyangambus.Audio557473.PlaylistManager", MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = c.getSharedPreferences("com.garmera.sabyangambus.Audio557473.PlaylistManager", MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            // Returns UNKNOWN when the key has never been written; it reads the same preferences
            // file and "STATUS" key that saveStatus writes.
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        // EXPANDING counts as saving here, whether or not that expansion was asked to save
        // afterwards.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        // EXPANDING counts as loading as well, so isLoading and isSaving are both true during an
        // expansion.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so every caller sets the error status before calling this
        // method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Audio557473_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context c, String filename) {

        final Intent i = new Intent(ACTION_LOAD, null, c, Audio557473_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, so a saved playlist is
        // accepted whatever its timestamp.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX_PLAYLIST_MANAGER;
    }

}
