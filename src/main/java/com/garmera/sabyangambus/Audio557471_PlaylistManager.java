/*
 * IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can query progress
 * through getStatus without a service instance. The latest loaded or expanded Playlist sits in a
 * static cache: LOAD fills it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes it to a file. A CANCEL intent is acted on in onStartCommand on the main thread, marking
 * the current loader or expander, and onHandleIntent then reports a cancelled status.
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

/**
 * Manages playlists off the main thread.
 */
public class Audio557471_PlaylistManager extends IntentService {

    /*
     * Members.
     */
    private static Playlist cachedPlaylist;
    /*
     * Notification members.
     */
    private volatile boolean cancelled;
    /**
     * Latest status; volatile because onHandleIntent writes it on the worker thread while
     * onDestroy reads it on the main thread. broadcastError and the not-loaded broadcast send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the current request, kept so onStartCommand and onDestroy can mark
     * them cancelled from the main thread; each new request replaces them and nothing here clears
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /*
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * Constructor.
     */
    public Audio557471_PlaylistManager() {

        // IntentService has no default constructor.
        super("Audio557471_PlaylistManager");
    }

    /*
     * Helper methods.
     */
    static Intent createLoadIntent(Context context, final String filename) {

        // Load playlist.
        Intent loadIntent = new Intent(
                "com.garmera.sabyangambus.Audio557471.PlaylistManager.action.LOAD",
                null,
                context,
                Audio557471_PlaylistManager.class);
        loadIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", filename);

        /*
         * A max age of zero disables the staleness check in loadPlaylist().
         */
        loadIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }


    /*
     * Methods.
     */

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

        /*
         * Load, cancel or fail.
         */
        Playlist playlist = null;

        // Ready a PlaylistLoader.

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            // Only FileNotFoundException and other IOExceptions are caught; a failed or cancelled
            // load that throws nothing leaves the status as it was and returns null.
            try {

                // The time is read before load(), so the age is measured from the start of the
                // request rather than from the end of a slow read.
                long currentMillis = System.currentTimeMillis();

                // Load playlist data ...
                loader.load(this, filename);
                // ... and wrap it in a Playlist.
                if (loader.isCancelled() || loader.isFailed()) {
                    /*
                     * Cancelled or error: do not proceed.
                     */
                } else {

                    long millisElapsed = currentMillis - loader.timestampMillis;

                    // Staleness applies only when maxAgeMillis is positive. Example: with the
                    // 86,400,000 ms default and a timestamp 90,000,000 ms old, the status becomes
                    // STALE and null is returned; a timestamp in the future gives a negative
                    // elapsed time and is also STALE.
                    if (maxAgeMillis > 0 && (millisElapsed < 0 || millisElapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Load data into a Playlist.
                        playlist = loader.createPlaylist(this);

                        // FRESH is set only after createPlaylist returns; if it throws an
                        // IOException, the catch below sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so callers need only a ContextWrapper;
     * gives UNKNOWN when nothing has been stored. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = cw.getSharedPreferences("com.garmera.sabyangambus.Audio557471.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Matches the start of this class's action and broadcast names; the extra keys use a different
     * prefix without the Audio557471 part.
     */
    public static String getPrefix() {
        return "com.garmera.sabyangambus.Audio557471.PlaylistManager.";
    }

    /**
     * Replaces the static cache that EXPAND reads and SAVE writes out; being static, it outlives
     * any one service instance in the process.
     */
    static void setCachedPlaylist(Playlist toCache) {
        Audio557471_PlaylistManager.cachedPlaylist = toCache;
    }

    /**
     * Success gives SAVED plus a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
     * filename, or an IOException from save() gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist p, final String filename) {

        /*
         * Save or fail.
         */
        boolean error = (p == null || filename == null || "".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is replaced by one wrapping p, and the SAVING status set above keeps
            // onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }

            } else {
                return;
            }

        }
        if (error) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the volatile field and the persisted copy in step, so getStatus and the checks inside
     * this instance agree after each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent completedIntent = new Intent();
        completedIntent.setAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_SAVED");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(completedIntent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast, and a getStatus call made on receipt sees it.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.garmera.sabyangambus.Audio557471.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so one ERROR action covers loading, expanding and saving
     * failures; filename and playlist id are added only when non-null, as EXPAND errors pass no
     * filename.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent completedIntent = new Intent();
        completedIntent.setAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.ERROR");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(completedIntent);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report whatever was last stored, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (Audio557471_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /*
     * Overridden IntentService methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancellation depends on whether we are saving, and whether the
        // loader has been instantiated. A save is never cancelled.

        boolean cancellable;
        // A save in progress is left to finish; otherwise a loader that has started or is running
        // is marked CANCELLED by setting its state directly.
        if (status == PlaylistStatus.SAVING) {
            cancellable = false;
        } else if (loader == null) {
            cancellable = false;
        } else {
            cancellable = (loader.isStarted() || loader.isRunning());
        }
        if (cancellable) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        /*
         * Actions: load, expand, save or cancel.
         */

        if (intent != null) {

            final String action = intent.getAction();

            // LOAD sets LOADING, checks the filename, loads, then sends exactly one of a cancelled
            // error, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get extras.

                final String filename = intent.getStringExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sends 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra("com.garmera.sabyangambus.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {

                    // Load playlist data into a Playlist.

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // cancelled is only ever set to true, so once a CANCEL reaches this instance
                    // every later LOAD or EXPAND takes its cancelled branch; an expander left
                    // cancelled by an earlier EXPAND also makes this LOAD report cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            // Broadcast the Playlist's availability.

                            Intent completedIntent = new Intent();
                            completedIntent.setAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache Playlist.
                            cachedPlaylist = playlist;

                            // Handed on only once no cancel has dropped it.
                            AudioService.onPlaylistLoaded(playlist);

                            completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", filename);

                            // The broadcast carries only the id; the Playlist itself is in the
                            // static cache set above.
                            completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(completedIntent);
                        }

                    } else {
                        Intent completedIntent = new Intent();
                        completedIntent.setAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The STATUS extra tells receivers why no playlist came back, for example
                        // STALE or NOT_FOUND.
                        completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.STATUS", status.name());

                        completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(completedIntent);
                    }
                }
            } else if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get current Playlist for expansion.
                Playlist p = getCachedPlaylist();

                // EXPAND works on the cached playlist; with none cached it fails with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (p != null) {
                    final String playlistId = p.id;

                    // Each resource ID defaults to 0 when absent; Resources.getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garmera.sabyangambus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garmera.sabyangambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garmera.sabyangambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the SAVE_AFTER_EXPANDING flag is true and the
                    // filename is not the empty string; savePlaylist still rejects a null filename
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.garmera.sabyangambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    /*
                     * Expand or fail.
                     */
                    Playlist playlistExp;
                    // Returns straight away, so no expansion runs and the cache keeps the
                    // unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, p.id);

                        playlistExp = null;
                        return;
                    } else if (p == null) {
                        playlistExp = null;
                    } else {

                        Resources res = this.getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {

                                // Read the files, titles, descriptions and track types from the resource arrays.

                                String[] files;

                                files = res.getStringArray(filesResId);

                                String[] titles;
                                titles = res.getStringArray(titlesResId);

                                String[] descriptions;
                                descriptions = res.getStringArray(descriptionsResId);

                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                /*
                                * Carry settings over from the cached Playlist.
                                */
                                expander.settings = p.settings;
                                expander.options = p.options;

                                expander.trackData = p.trackData;
                                expander.extras = p.extras;

                                // expand() takes the arrays in files, titles, descriptions, track
                                // types order on top of the carried-over fields, and build()
                                // produces the Playlist that replaces the cache below.
                                playlistExp = expander.expand(files, titles, descriptions, trackTypes).build();

                            } else {
                                playlistExp = null;
                            }
                        } else {
                            playlistExp = null;
                        }
                    }

                    // A CANCEL that arrived during expand() is seen here through the expander,
                    // after the work has run, and the result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (playlistExp != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService with the Playlist that was expanded.
                        AudioService.onPlaylistExpanded(p);

                        if (playlistExp != null) {

                            // The expanded playlist replaces the cache before any save, so a later
                            // SAVE intent writes the expanded version too.
                            Intent completedIntent = new Intent();
                            completedIntent.setAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache Playlist.
                            cachedPlaylist = playlistExp;

                            completedIntent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.PLAYLIST_ID", playlistExp.id);

                            broadcastManager.sendBroadcast(completedIntent);
                        }

                        // At this point, if save is enabled ...
                        if (save) {
                            // ... then cachedPlaylist has been updated.
                            savePlaylist(playlistExp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is in the static cache; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME"));
            } else if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.CANCEL".equals(action)) {

                /*
                 * Cancellation is handled in onStartCommand().
                 */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would see it only
            // after the current request finishes; the volatile fields let the worker thread see
            // the marks.
            if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes to super.onStartCommand below, which queues it, but
                // onHandleIntent has no work for CANCEL.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
