/*
 * Loads a cached audio map from a named file on a worker thread and registers it with
 * AudioCacheService. The outcome goes out as one local broadcast, LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, which mostly carries the extras of the request. A cancel request and
 * onDestroy both stop the running load through the shared LoadCanceller field. onHandleIntent
 * reads that field's value only through a local copy.
 */
package com.garmera.sabyangambus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private final static String EXTRA_FILENAME = "com.garmera.sabyangambus.extra.FILENAME";
    private final static String ACTION_CANCEL = "com.garmera.sabyangambus.AudioCacheLoader.action.CANCEL";
    private final static String ACTION_BROADCAST_CANCELLED = "com.garmera.sabyangambus.AudioCacheLoader.broadcast.CANCELLED";
    private final static String ACTION_BROADCAST_LOADED = "com.garmera.sabyangambus.AudioCacheLoader.broadcast.LOADED";
    private final static String ACTION_BROADCAST_FILE_NOT_FOUND = "com.garmera.sabyangambus.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String ACTION_BROADCAST_ERROR = "com.garmera.sabyangambus.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread, hence volatile. It still holds the
     * last load's canceller after that load ends, until onDestroy clears it.
     */
    private volatile LoadCanceller loadCanceller;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still in progress when the service is torn down; the worker's local
        // copy still sees the cancel.
        if (loadCanceller != null) {
            loadCanceller.cancel();
            loadCanceller = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Check argument.

        if (filename == null || filename.length() <= 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction(ACTION_BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errorIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(errorIntent);
            return;
        }

        // Stored in a field so onStartCommand or onDestroy can cancel this load from another
        // thread; this thread keeps its own reference, as onDestroy clears the field.
        final LoadCanceller canceller = new BasicLoadCanceller();
        loadCanceller = canceller;
        try {
            // Each request builds a new map at the default cache size; nothing reaches
            // AudioCacheService unless the load finishes without a cancel.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, filename, canceller);
            // A cancelled load is dropped without being registered. The cancel broadcast adds the
            // filename on top of the copied extras.
            if (canceller.isCancelled()) {
                final Intent cancelIntent = new Intent();
                cancelIntent.setAction(ACTION_BROADCAST_CANCELLED);
                cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    cancelIntent.putExtras(intent.getExtras());
                }
                cancelIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(cancelIntent);
                return;
            }
            // Registered before LOADED is sent, so receivers can find the cache as soon as they
            // get the broadcast.
            AudioCacheService.registerCache(filename, cache);
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_BROADCAST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                loadedIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(loadedIntent);
        } catch (FileNotFoundException e) {
            final Intent fileNotFoundIntent = new Intent();
            fileNotFoundIntent.setAction(ACTION_BROADCAST_FILE_NOT_FOUND);
            fileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                fileNotFoundIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(fileNotFoundIntent);
                return;
            }
            broadcastManager.sendBroadcast(fileNotFoundIntent);
        } catch (IOException e) {
            e.printStackTrace();

            final Intent errorIntent = new Intent();
            errorIntent.setAction(ACTION_BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errorIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(errorIntent);
        }
    }

    /**
     * A cancel is acted on here, on arrival, rather than waiting in the queue behind the load it
     * is meant to stop. It is still queued, where onHandleIntent skips it, so the service stops
     * only once the loads queued before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Null before the first load; after a load has ended, this cancels a canceller
                    // whose load is already finished.
                    if (loadCanceller != null) {
                        loadCanceller.cancel();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
