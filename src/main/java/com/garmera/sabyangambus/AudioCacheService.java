/*
 * Keeps an in-memory map of cached audio items for the current cache file, keyed by source URI,
 * and hands the surrounding work to other services: AudioCacheLoader and AudioCacheSaver read and
 * write named cache files, FileDownloader fetches items, and AudioCacheUpdater records downloads
 * in a cache file that is not current. Requests arrive as start-command actions or controller
 * calls. Results come back as local broadcasts to four receivers registered in onCreate, which
 * update the map and rebroadcast AudioCache events. A static registry keeps maps by file name
 * beyond the service's life, and a load can merge the previous current map into the loaded one.
 * Status changes stamp lastChangeTime and completed saves stamp lastSaveTime, so saves run only
 * when changes are newer, and downloads this service starts raise a counter that holds one
 * foreground notification until it falls back to zero.
 */
package com.garmera.sabyangambus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the controller methods through the binder returned by onBind, and other components
 * reach the same paths by starting the service with an action.
 */
public class AudioCacheService extends Service implements
											AudioCacheController
{
	/**
	 * Returns 1024, and every AudioCacheMap this service creates gets that value as its size
	 * argument.
	 */
	static int getDefaultCacheSize()
	{
		return 1 * 1024;
	}

	/**
	 * Name of the cache file the current map belongs to, or "" before any setCurrentCache. It is
	 * sent as AUDIO_CACHE_FILENAME with downloads and cancels, and receivers compare it with that
	 * extra to decide whether an event belongs to the current cache.
	 */
	private String currentFileName = "";
	/**
	 * Name of a load waiting on the running save; the saver receiver starts it once the save ends,
	 * and loadCache clears it when that name is loaded.
	 */
	private String queuedFileName = "";

	/**
	 * File name of the save in flight, or "" when none; startSaver will not start a second save of
	 * the same name, and only saver broadcasts carrying this name are acted on.
	 */
	private String savingFileName;
	/**
	 * File name of the plain load in flight; loadCache skips a repeat of it, and loader CANCELLED,
	 * FILE_NOT_FOUND and ERROR broadcasts are matched against it.
	 */
	private String loadingFileName;

	/**
	 * Starts at 0, so any recorded change counts as pending until the first save is reported
	 * SAVED.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by itemListener on each status change and after an applied load; hasChangesPending
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Needs a non-empty name and a non-null map, and does nothing while a save of the same name is
	 * in flight. The map goes into the static registry under the name first, and the start time
	 * travels as TIMESTAMP so the SAVED reply can stamp lastSaveTime. savingFileName is set before
	 * the start, so a second call for "a.cache" before SAVED arrives does nothing.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if((fileName != null && fileName.length() > 0) &&
		   (map != null) &&
		   (!fileName.equals(savingFileName)))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, map);
			saveIntent.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName);
			saveIntent.putExtra("com.garmera.sabyangambus.extra.TIMESTAMP", System.currentTimeMillis());
			savingFileName = fileName;
			// ContextCompat calls startForegroundService on Android O and later and startService
			// before that.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name that is not already loading, and the result
	 * arrives at AudioCacheLoaderReceiver. Clearing a matching queuedFileName keeps the saver
	 * receiver from loading the same name again after a save.
	 */
	final void loadCache(String fileName)
	{
		if((fileName != null && fileName.length() > 0) &&
		   (!fileName.equals(loadingFileName)))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if(fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	/**
	 * Makes the map for fileName current. With no registered map, a new empty one is registered
	 * and a load is started, and the LOADED reply calls back in here with merge true. With a
	 * registered map, both listeners are reattached, because onDestroy detaches them from maps
	 * that stay in the registry. currentFileName is set only after the map has been switched.
	 */
	private void selectCache(String fileName, boolean merge)
	{
		AudioCacheMap map = getRegisteredCache(fileName);
		if(map == null)
		{
			// Registered before the load starts, so the LOADED reply's selectCache takes the
			// registered branch instead of creating and loading again.
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			cacheMap.statusListener = itemListener;
			registerCache(fileName, cacheMap);
			loadCache(fileName);
		}
		else
		{
			map.evictionListener = mapListener;
			map.statusListener = itemListener;
			// Example: current map A holds downloads made before any name was set;
			// selectCache("a", true) with registered map B calls B.merge(A), and then B becomes
			// current. If the registered map is A itself, nothing is merged.
			if(merge && 
			   (cacheMap != null) && 
			   (map != cacheMap))
			{
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Re-registers cacheMap under currentFileName before saving, so the registry holds the object
	 * being saved. With an empty currentFileName, both steps do nothing.
	 */
	private void saveCurrentCache()
	{
		registerCache(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	/**
	 * True when the last change is newer than the start of the last completed save. Example: a
	 * save starts at 100, a status changes at 150 and SAVED stamps lastSaveTime 100, so 150 > 100
	 * stays pending; with no change after 100 it is false.
	 */
	private boolean hasChangesPending()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves under currentFileName only when hasChangesPending; used when the download counter
	 * reaches zero and in onDestroy.
	 */
	private void saveIfChanged()
	{
		if(hasChangesPending())
		{
			saveCache(currentFileName);
		}
	}

	/**
	 * Static, so it is shared by every instance in the process and keeps maps after the service is
	 * destroyed. It is created on the first registerCache, so lookups before that return null;
	 * ConcurrentHashMap allows access from more than one thread.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * Maps a non-empty file name to a map and replaces any earlier entry, while a null map removes
	 * the name. A null or empty name is ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if(cacheRegistry != null)
			{
				if(map != null)
				{
					cacheRegistry.put(fileName, map);
				}
				else
				{
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns the map registered for the name, or null for an empty name, before any registration,
	 * or for an unknown name.
	 */
	public static AudioCacheMap getRegisteredCache(String fileName)
	{
		AudioCacheMap map = null;
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheRegistry != null)
			{
				map = cacheRegistry.get(fileName);
			}
		}
		return map;
	}

	/**
	 * Attached to each map this service makes current. A successful eviction is announced as
	 * DELETED with the key and path, a failed one as ERROR with the localized
	 * unable_to_delete_file message naming the path.
	 */
	private AudioCacheMap.EvictionListener mapListener =
			new AudioCacheMap.EvictionListener() {
		@Override
		public void onEvicted(
				String key, 
				String path,
				boolean success)
		{
    		if(success)
    		{
    			broadcastDeleted(key, path);
    		}
    		else
    		{
    			broadcastErrorMessage(
    					key,
    					getString(R.string.unable_to_delete_file,
    								path));
    		}
		}
	};
	/**
	 * The current map. Field initializers run in textual order, so mapListener above is already
	 * set here but itemListener, declared at the end, is still null; onCreate therefore attaches
	 * itemListener. selectCache and the merge path replace this map, and onDestroy sets it to
	 * null, after which the controller methods fall back to their defaults.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	
	/**
	 * URIs whose downloads this service is waiting on. The set goes back to null once the last URI
	 * is removed, so null means none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Foreground-notification starts not yet matched by an end event. Raised only in
	 * startForegroundNotification, lowered by end events for pending or current-cache downloads,
	 * and clamped at zero.
	 */
	private int activeDownloadCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	private static final String PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Flags are stored as booleans under this prefix plus the file name, e.g. "notfound_b.cache".
	 */
	private static final String PREF_NOTFOUND_KEY = "notfound_";
	
	/**
	 * Records that a cache file should not be loaded for merging again; apply writes in the
	 * background, and a null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = 
				context.getSharedPreferences(PREFERENCES_NAME, 
											 Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean(PREF_NOTFOUND_KEY + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound, giving false for an empty name or when no flag was
	 * stored; loadAndMerge skips marked names.
	 */
	private static boolean isMarkedNotFound(Context context, 
										    String fileName)
	{
		boolean notFound = false;
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = 
				context.getSharedPreferences(PREFERENCES_NAME, 
											 Context.MODE_PRIVATE);
			if(prefs != null)
			{
				notFound = prefs.getBoolean(PREF_NOTFOUND_KEY + fileName, 
									  false);
			}
		}
		return notFound;
	}

	/**
	 * Creates the set on first use, and adding the same URI twice leaves one entry.
	 */
	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT through
	 * broadcastManager, so none may run before onCreate. This one reports a download request whose
	 * file already exists, with the URI and that path.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", fromUri);
		intent.putExtra("com.garmera.sabyangambus.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", fromUri);
		intent.putExtra("com.garmera.sabyangambus.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", fromUri);
		intent.putExtra("com.garmera.sabyangambus.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error carrying an empty FILE and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error for one item: FILE carries the key and ERROR_MESSAGE carries the text.
	 */
	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.garmera.sabyangambus.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmera.sabyangambus.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garmera.sabyangambus.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * False while the set is null, which means nothing is pending, or for a null URI.
	 */
	final boolean isDownloadPending(String fromUri)
	{
		return ((pendingDownloads != null) &&
				(fromUri != null) &&
				(pendingDownloads.contains(fromUri)));
	}
	
	/**
	 * Each call raises activeDownloadCount and posts under the same notification id, so repeated
	 * starts replace one notification. The counter makes stopForeground wait for the last matching
	 * end event.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification,
							notification);
	}
	
	/**
	 * Built once and reused, so progress updates and later download starts change the same
	 * builder. Its channel id "audio_cache" is the one onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder=
	                new NotificationCompat.Builder(getApplicationContext(),
	                                               "audio_cache")
	                        .setContentTitle(getString(R.string.status_downloading))
	                        .setCategory(Notification.CATEGORY_SERVICE)
	                        .setSmallIcon(android.R.drawable.stat_sys_download)
	                        .setTicker("")
	                        .setOnlyAlertOnce(true)
	                        .setOngoing(true)
	                        .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Ends the save started by startSaver, ignoring broadcasts for any name other than
	 * savingFileName. SAVED, CANCELLED and ERROR each clear savingFileName, rebroadcast the
	 * outcome as an AudioCache event, and then start any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    	public AudioCacheSaverReceiver()
    	{
    	}

    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if("com.garmera.sabyangambus.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
        		// Receive the saved file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                if((fileName != null) && 
                   fileName.equals(savingFileName))
                {
                	// Set only on SAVED, to the time the save started, so a change made while it
                	// ran is still pending. A save that is cancelled or fails leaves
                	// hasChangesPending true, so the next saveIfChanged tries again.
                	lastSaveTime = intent.getLongExtra("com.garmera.sabyangambus.extra.TIMESTAMP", 0);
        			broadcastManager.sendBroadcast(new Intent()
		                .setAction("com.garmera.sabyangambus.AudioCache.broadcast.SAVED")
		                        .addCategory(Intent.CATEGORY_DEFAULT)
		                        .putExtra(
		                            "com.garmera.sabyangambus.extra.FILENAME",
		                            fileName));
                    // Cleared so a new save of the same name is accepted again by startSaver.
                    savingFileName = "";
                    if((queuedFileName != null) &&
                       (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                	
                }
        	}
        	else if("com.garmera.sabyangambus.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{
        		// Receive the saved file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                if((fileName != null) && 
                   fileName.equals(savingFileName))
                {
        			broadcastCancelled(fileName);
                    savingFileName = "";
                    if((queuedFileName != null) &&
                       (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                	
                }
        	}
        	else if("com.garmera.sabyangambus.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
        		// Receive the saved file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                if((fileName != null) && 
                   fileName.equals(savingFileName))
                {
        			broadcastError();
                    savingFileName = "";
                    if((queuedFileName != null) &&
                       (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                	
                }
        	}
        }
    }

    /**
     * Applies results from AudioCacheLoader. The MERGE_AND_DELETE extra separates loads started by
     * loadAndMerge, which fold another file into the current cache, from plain loads started by
     * loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    	public AudioCacheLoaderReceiver()
    	{
    	}

    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if("com.garmera.sabyangambus.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
        		// Receive the loaded file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                if(fileName != null && fileName.length() > 0)
                {
	                final boolean mergeAndDelete =
	                	intent.getBooleanExtra("com.garmera.sabyangambus.extra.MERGE_AND_DELETE",
	                						   false);
	                // Example: current file "a" with map A, and loadAndMerge("b") finishes with
	                // map B registered under "b". B.merge(A) runs, B becomes current and is
	                // registered under "a", and "b" is deleted in the background, marked not found
	                // and dropped from the registry. The next save of "a" then writes the combined
	                // items, and "b" is not merged again.
	                if(mergeAndDelete)
	                {
	                	boolean success = false;
	                	// Only a registered cache that is NOT the current
	                	// cache is merged.
	                	if(!fileName.equals(currentFileName))
	                	{
			        		AudioCacheMap mergeMap = 
			        			getRegisteredCache(fileName);
	        				if(mergeMap != null)
	        				{
	        					// The loaded map absorbs the current map
	        					// and becomes the current map.
	        					if(mergeMap != null)
	        					{
			                		// Listeners are attached before the map becomes current, so
			                		// its status and eviction events reach this service.
			                		mergeMap.evictionListener = mapListener;
			                		mergeMap.statusListener = itemListener;
			                		if((mergeMap != cacheMap) &&
			                		   (cacheMap != null))
			                		{
		                				mergeMap.merge(cacheMap);
			                		}
		                			cacheMap = mergeMap;
		                			
		                			registerCache(currentFileName, cacheMap);
	        					}
	        					
	        					// After the merge, delete the cache file.
	        					File file = getFileStreamPath(fileName);
			        			final String filePath = file.getAbsolutePath();
			        			if(file.exists())
			                    {
			                        FileDeleteTask deleteTask = 
			                            new FileDeleteTask(
			                                new FileDeleteTask.DeleteCallback() {
			                                    @Override
			                                    public void onComplete(boolean deleted)
			                                    {
			                                    }
			                                });
			                        deleteTask.execute(new String[]{filePath});
			                    }
			                    // Marked whether or not the file still existed, so loadAndMerge
			                    // will not request this name again.
			                    markNotFound(AudioCacheService.this, fileName);
			                    
			                    if((fileName != null) && 
			                       (fileName.length() > 0) && 
			                       (cacheRegistry != null))
			                    {
			                        cacheRegistry.remove(fileName);
			                    }
			        			
			        			success = true;
			                }
	                	}
	                	// Nothing is broadcast when the name was current or had no registered map.
	                	if(success)
	                	{
	                		// Stamping the change time makes hasChangesPending true, so the merged
	                		// content is written at the next saveIfChanged.
	                		lastChangeTime = System.currentTimeMillis();
	                		broadcastLoaded(fileName);
	                	}
	                }
	        		else if(fileName.equals(currentFileName))
	                {
	                	// Merge true folds items gathered in the current map during the load into
	                	// the registered map for this name.
	                	selectCache(fileName, true);
	                    if(fileName.equals(queuedFileName))
	                    {
	                        queuedFileName = "";
	                    }
	                	lastChangeTime = System.currentTimeMillis();
        				broadcastLoaded(fileName);
	                    loadingFileName = "";
	                }
				}
        	}
        	else if("com.garmera.sabyangambus.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{
        		// Receive the loaded file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                // Only the load in flight is reported, and its name is cleared so the same file
                // can be loaded again.
                if((fileName != null) && 
                   fileName.equals(loadingFileName))
                {
        			broadcastCancelled(fileName);
                    loadingFileName = "";
                }
        	}
        	else if("com.garmera.sabyangambus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        	{
        		final String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                
                final boolean mergeAndDelete =
	                	intent
	                	.getBooleanExtra("com.garmera.sabyangambus.extra.MERGE_AND_DELETE",
	                						   false);
                // For a merge load, a missing file is only remembered, with no broadcast. For the
                // plain load in flight, it is reported as a generic error.
                if(mergeAndDelete)
                {
                	// Just mark the file as not found to save a
                	// load attempt later.
                	markNotFound(AudioCacheService.this, fileName);
                }
                else if((fileName != null) && 
				   fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
        	}
        	else if("com.garmera.sabyangambus.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
        		// Receive the loaded file that we're waiting for.
        		String fileName = 
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
                final boolean mergeAndDelete =
	                	intent
	                	.getBooleanExtra("com.garmera.sabyangambus.extra.MERGE_AND_DELETE",
	                						   false);
                // Errors in merge loads are dropped without a broadcast.
                if(!mergeAndDelete)	
                {
	                if((fileName != null) &&
	                   fileName.equals(loadingFileName))
	                {
	        			broadcastError();
	                    loadingFileName = "";
	                }
                }
        	}
        }
    }

    /**
     * Tracks FileDownloader events for any cache. AUDIO_CACHE_FILENAME names the cache that
     * started the download. An event is applied to the current map when that name is current or
     * when cacheMap.isReady reports the URI, so a URI shared with another cache's download is
     * updated here too.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // An extra, attached by the FileDownloader, which indicates
            // which audio cache initiated the download.
            String fileName = 
                intent.getStringExtra(
                    "com.garmera.sabyangambus.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = (fileName != null) &&
            						(fileName.equals(currentFileName));
        	// Marks the item DOWNLOADING, records the URI as pending, and rebroadcasts the event
        	// with its target path.
        	if("com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADING".equals(action))
        	{
        		String fromUri = 
        			intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
        		if((fromUri != null) &&
        		   (fromUri.length() > 0) &&
        		   (currentCache || 
        		    cacheMap.isReady(fromUri)))
        		{
                    String toPath = 
                    	intent.getStringExtra("com.garmera.sabyangambus.extra.TO_PATH");
        			cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
        			addPendingDownload(fromUri);
        			Intent broadcast = new Intent();
        			broadcast.setAction(
        			    "com.garmera.sabyangambus.AudioCache.broadcast.DOWNLOADING");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        "com.garmera.sabyangambus.extra.FROM_URI", fromUri);
                    broadcast.putExtra(
                        "com.garmera.sabyangambus.extra.TO_PATH", toPath);
            		broadcastManager.sendBroadcast(broadcast);
        		}
        	}
        	// DOWNLOADED may run both blocks below. The first updates the current map and releases
        	// the notification, and the second forwards the result to AudioCacheUpdater when the
        	// download began in another cache.
        	if("com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
        		String fromUri = 
        			intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
        		if((fromUri != null) &&
        		   (fromUri.length() > 0)) 
        		{
        			if(currentCache || cacheMap.isReady(fromUri))
        			{
	        			String toPath = 
		        			intent.getStringExtra("com.garmera.sabyangambus.extra.TO_PATH");
	                    // Set the cache flag for this item to true, since
	                	// we now have it in cache.
	                	cacheMap.setCached(fromUri, true);
	                	cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
	                	
	                	final boolean autoplay = intent.getBooleanExtra(
	        			    "com.garmera.sabyangambus.extra.AUTOPLAY",
	        			    /* defaultValue */ false);
	                	if(autoplay)
	                	{
	                	    PendingIntent autoplayIntent =
    		                	intent.getParcelableExtra(
	        			            "com.garmera.sabyangambus.extra.AUTOPLAY_INTENT");
	                	    if(autoplayIntent != null)
	                	    {
	                	        try
	                	        {
                	                autoplayIntent.send();
	                	        }
	                	        catch(PendingIntent.CanceledException cex)
	                	        {
	                	            // swallow the exception if the pending
	                	            // intent is cancelled
	                	        }
	                	    }
	                	}
	                    
	                	// Read before the URI leaves pendingDownloads, because removing it first
	                	// would make isDownloadPending false.
	                	boolean pending = currentCache || isDownloadPending(fromUri);
            		    if(pendingDownloads != null)
            		    {
	                	    pendingDownloads.remove(fromUri);
	                	    if(pendingDownloads.isEmpty())
	                	    {
	                		    pendingDownloads = null;
	                	    }
            		    }
	                	// We continue broadcasting the message, even if
	                	// this is for another cache.
            			broadcastDownloaded(fromUri, toPath);
	                	// Example: two started downloads give a count of 2. The first DOWNLOADED
	                	// drops it to 1 and keeps the notification; the second drops it to 0,
	                	// saves if changed and removes the notification.
	                	if(pending)
	                	{
                			activeDownloadCount--;
		                	if(activeDownloadCount <= 0)
		                	{
		                		activeDownloadCount = 0;
		                		saveIfChanged();
		                		stopForeground(
		                				/* removeNotification */ true);
		                	}
	                	}
        			}
                	
                	if(!currentCache)
                	{
                		// Let the updater record the download in the
                		// cache file that initiated it.
                		String toPath = 
		        			intent.getStringExtra("com.garmera.sabyangambus.extra.TO_PATH");
                		// The cache name, URI and path must all be non-empty, or nothing is
                		// forwarded.
                		if((fileName != null) &&
                		   (!fileName.isEmpty()) &&
                		   (fromUri != null) &&
                		   (!fromUri.isEmpty()) &&
                		   (toPath != null) &&
                		   (!toPath.isEmpty()))
                		{
                			Intent setItemIntent = 
                				new Intent(
                					"com.garmera.sabyangambus.AudioCacheUpdater.action.SET_DOWNLOADED",
                					/* uri */ null,
                					getApplicationContext(),
                                    AudioCacheUpdater.class);
                			if(intent != null)
                			{
                				// Forwards every downloader extra, including AUTOPLAY and
                				// AUTOPLAY_INTENT, which the updater receiver reads back; AUTOPLAY
                				// off when the current map took the download above and sent it.
                				setItemIntent.putExtras(intent.getExtras());
                				if(cacheMap.isReady(fromUri))
                				{
                					setItemIntent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY", false);
                				}
                			}
                			setItemIntent.putExtra(
                				"com.garmera.sabyangambus.extra.AUDIO_CACHE_FILENAME",
                				fileName);
                			setItemIntent.putExtra(
		        			    "com.garmera.sabyangambus.extra.KEY", fromUri);
                			setItemIntent.putExtra(
		        			    "com.garmera.sabyangambus.extra.PATH", toPath);
                            // Started through ContextCompat as a foreground service, the same way
                            // startSaver starts the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, setItemIntent);
                		}
                	}
        		}
        	}
        	else if("com.garmera.sabyangambus.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            	// Show progress in a notification.
        		String fromUri = 
        			intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
        		// Updates the foreground notification in place, since notify uses the same id that
        		// startForeground posted.
        		if((fromUri != null) &&
        		   (fromUri.length() > 0) &&
        		   (currentCache || 
        			cacheMap.isReady(fromUri)))
        		{
	        		// Both sizes default to 0 when the extras are missing.
	        		long progressSize = 
	        			intent.getLongExtra("com.garmera.sabyangambus.extra.PROGRESS_BYTES", 0);
	        		long totalSize = 
	        			intent.getLongExtra("com.garmera.sabyangambus.extra.TOTAL_BYTES", 0);
	        		String toPath = 
	                    intent.getStringExtra("com.garmera.sabyangambus.extra.TO_PATH");
	        		String displayName = "";
	        		if(toPath != null)
	        		{
	        			// The display name is the text after the last '/' or, if there is none,
	        			// after the last backslash. For example, "/files/audio/x.mp3" gives
	        			// "x.mp3", and a path with neither separator is shown whole.
	        			int lastIndex = toPath.lastIndexOf('/');
	        			if(lastIndex < 0)
	        			{
	        				lastIndex = toPath.lastIndexOf('\\');
	        			}
	        			if(lastIndex >= 0)
	        			{
	        				displayName = toPath.substring(++lastIndex);
	        			}
	        			else
	        			{
	        				displayName = toPath;
	        			}
	        		}
	        		Notification notification =
	        			getNotificationBuilder()
	                        .setContentText(displayName)
	                        .setProgress((int)totalSize, (int)progressSize, false)
	                        .build();
	        		notificationManager.notify(R.id.audio_download_notification,
	        								   notification);
        		}
            }
            else if("com.garmera.sabyangambus.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = 
        			intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
        		if((fromUri != null) &&
        		   (fromUri.length() > 0) &&
        		   (currentCache || 
        		    cacheMap.isReady(fromUri)))
        		{
	            	// The status changes for any applied event, but the pending set and counter
	            	// are released only for the current cache or a pending URI.
	            	cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
	            	boolean pending = isDownloadPending(fromUri);
	            	if(currentCache || pending)
	            	{
	            	    if(pendingDownloads != null)
	            	    {
		            	    pendingDownloads.remove(fromUri);
		            	    if(pendingDownloads.isEmpty())
		            	    {
		            		    pendingDownloads = null;
		            	    }
	            	    }
	                	activeDownloadCount--;
	                	if(activeDownloadCount <= 0)
	                	{
	                		activeDownloadCount = 0;
	                		saveIfChanged();
	                		stopForeground(
	                				/* removeNotification */ true);
	                	}
	            	}
        		}
            }
            else if("com.garmera.sabyangambus.FileDownloader.broadcast.ERROR".equals(action))
            {
            	String fromUri = 
        			intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
        		if((fromUri != null) &&
        		   (fromUri.length() > 0) &&
        		   (currentCache || 
        		    cacheMap.isReady(fromUri)))
        		{
        			cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
        			String errorMessage =
        					intent.getStringExtra("com.garmera.sabyangambus.extra.ERROR_MESSAGE");
        			// A non-empty message is sent in the ERROR_MESSAGE extra, with the key in FILE.
        			// Without one, the generic ERROR with an empty FILE is sent.
        			if((errorMessage != null) &&
        					(errorMessage.length() > 0))
        			{
        				broadcastErrorMessage(fromUri, errorMessage);
        			}
        			else
        			{
        				broadcastError();
        			}
        			
	            	// Releases the pending entry and counter the same way as the CANCELLED branch.
	            	boolean pending = isDownloadPending(fromUri);
	            	if(currentCache || pending)
	            	{
	            	    if(pendingDownloads != null)
	            	    {
		            	    pendingDownloads.remove(fromUri);
		            	    if(pendingDownloads.isEmpty())
		            	    {
		            		    pendingDownloads = null;
		            	    }
	            	    }
	                	activeDownloadCount--;
	                	if(activeDownloadCount <= 0)
	                	{
	                		activeDownloadCount = 0;
	                		saveIfChanged();
	                		stopForeground(
	                				/* removeNotification */ true);
	                	}
	            	}
        		}
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads forwarded to it, keyed by the KEY
     * extra. SAVED rebroadcasts DOWNLOADED with PATH and fires any autoplay intent still enabled.
     * Each reply for a pending URI removes it and lowers the counter, and at zero the cache is
     * saved if changed and the notification removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.SAVED".
            	equals(action))
        	{
        		String fromUri =
        			intent.getStringExtra("com.garmera.sabyangambus.extra.KEY");
                if((fromUri != null) && (fromUri.length() > 0))
                {
                	String toPath =
                		intent.getStringExtra("com.garmera.sabyangambus.extra.PATH");
                	boolean autoplay =
                		intent.getBooleanExtra("com.garmera.sabyangambus.extra.AUTOPLAY",
		        				false);
                	// AUTOPLAY arrives false when the current map already took the download and
                	// sent autoplay itself, so the item is not started twice.
                	if(autoplay)
                	{
                		PendingIntent autoplayIntent =
	                		intent.getParcelableExtra(
		        				"com.garmera.sabyangambus.extra.AUTOPLAY_INTENT");
                		if(autoplayIntent != null)
	                	{
	                	    try
	                	    {
		                		autoplayIntent.send();
	                	    }
	                	    catch(PendingIntent.CanceledException cex)
	                	    {
	                	    	// Swallow the exception if the pending
	                	    	// intent is cancelled.
	                	    }
	                	}
                	}
                	boolean pending = isDownloadPending(fromUri);
                	if(pending)
                	{
            		    if(pendingDownloads != null)
            		    {
	                	    pendingDownloads.remove(fromUri);
	                	    if(pendingDownloads.isEmpty())
	                	    {
	                		    pendingDownloads = null;
	                	    }
            		    }
                		broadcastDownloaded(fromUri, toPath);
                		activeDownloadCount--;
	                	if(activeDownloadCount <= 0)
	                	{
	                		activeDownloadCount = 0;
	                		saveIfChanged();
	                		stopForeground(
	                				/* removeNotification */ true);
	                	}
                	}
                	else
                	{
            			// A URI that is not pending is still announced, without touching the
            			// counter.
            			broadcastDownloaded(fromUri, toPath);
                	}
                }
        	}
            else if("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.CANCELLED".
                	equals(action))
            {
            	String fromUri =
            		intent.getStringExtra("com.garmera.sabyangambus.extra.KEY");
            	if((fromUri != null) && (fromUri.length() > 0))
            	{
                	boolean pending = isDownloadPending(fromUri);
                	if(pending)
                	{
            		    if(pendingDownloads != null)
            		    {
	                	    pendingDownloads.remove(fromUri);
	                	    if(pendingDownloads.isEmpty())
	                	    {
	                		    pendingDownloads = null;
	                	    }
            		    }
                		activeDownloadCount--;
	                	if(activeDownloadCount <= 0)
	                	{
	                		activeDownloadCount = 0;
	                		saveIfChanged();
	                		stopForeground(
	                				/* removeNotification */ true);
	                	}
                	}
            	}
            }
            else if("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.ERROR".
                	equals(action))
            {
            	String fromUri =
            		intent.getStringExtra("com.garmera.sabyangambus.extra.KEY");
            	if((fromUri != null) && (fromUri.length() > 0))
            	{
                	boolean pending = isDownloadPending(fromUri);
                	if(pending)
                	{
            		    if(pendingDownloads != null)
            		    {
	                	    pendingDownloads.remove(fromUri);
	                	    if(pendingDownloads.isEmpty())
	                	    {
	                		    pendingDownloads = null;
	                	    }
            		    }
                		activeDownloadCount--;
	                	if(activeDownloadCount <= 0)
	                	{
	                		activeDownloadCount = 0;
	                		saveIfChanged();
	                		stopForeground(
	                				/* removeNotification */ true);
	                	}
                	}
            	}
            }
        }
    }

    /**
     * Non-null while registered; onCreate registers each receiver only when it is null, and
     * onDestroy unregisters and clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder constructed with this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			 (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist from Android O. This one is created with low importance, no
		// badge, lights or vibration, and hidden on the lock screen, and its id matches the
		// builder's.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel ch =
				new NotificationChannel(
						"audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
			notificationManager.createNotificationChannel(ch);
		}
		
		// Replaces a null or EMPTY map with a new default one. It then attaches itemListener,
		// which was still null when the field initializer built cacheMap.
		if(cacheMap == null ||
		   cacheMap == AudioCacheMap.EMPTY)
		{
	        cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
        cacheMap.statusListener = itemListener;
        
        if(downloaderReceiver == null)
        {
            // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
            // category too, so each filter adds it.
            IntentFilter downloadFilter =
                new IntentFilter("com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.garmera.sabyangambus.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.garmera.sabyangambus.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.garmera.sabyangambus.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if(saverReceiver == null)
        {
            IntentFilter saveFilter =
                new IntentFilter("com.garmera.sabyangambus.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.garmera.sabyangambus.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.garmera.sabyangambus.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Starts with no save in flight, so the first save is not mistaken for a
                // duplicate.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
        	IntentFilter loadFilter =
                new IntentFilter("com.garmera.sabyangambus.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.garmera.sabyangambus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.garmera.sabyangambus.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.garmera.sabyangambus.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // Starts with no load in flight, so the first load of any name goes ahead.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
        	IntentFilter updaterFilter =
                new IntentFilter("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.SAVED");
        	updaterFilter.addAction("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.CANCELLED");
        	updaterFilter.addAction("com.garmera.sabyangambus.AudioCacheUpdater.broadcast.ERROR");
        	updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		//
		// Return true to allow this service to handle rebind.
		//
		return true;
	}

	/**
	 * Receivers are unregistered first, so no outcome arrives mid-teardown. Pending changes are
	 * then saved while cacheMap is still set, and startSaver also registers the map, so it
	 * outlives this instance. The listeners are detached because the map stays reachable through
	 * the registry, and selectCache reattaches them if the map becomes current again.
	 */
	@Override
	public void onDestroy()
	{
		// Destroy the broadcast receivers.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
		}
	    if(saverReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	savingFileName = "";
		}
	    if(loaderReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	loadingFileName = "";
		}
	    if(updaterReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

	    saveIfChanged();

	    if(cacheMap != null)
	    {
	        cacheMap.statusListener = null;
	        cacheMap.evictionListener = null;
	    }

	    cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent's action. START only keeps the service started, and SET_ITEM does
	 * nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is empty, and
	 * DOWNLOAD and DELETE pass their extras to downloadItem and deleteCacheItem.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (!action.equals("com.garmera.sabyangambus.AudioCache.action.START"))
		{
			if(action.equals("com.garmera.sabyangambus.AudioCache.action.SAVE_CACHE"))
			{
				// Save the cache.
				String fileName =
					intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
				if(((fileName == null) || (fileName.length() == 0)) &&
				   (currentFileName != null) && 
				   (currentFileName.length() > 0))
				{
					fileName = currentFileName;
				}
	            // With ONLY_IF_CHANGED true, the save is skipped unless a change is newer than the
	            // last completed save; with no status change since the last SAVED, nothing is
	            // written.
	            final boolean onlyIfChanged =
	            	intent.getBooleanExtra("com.garmera.sabyangambus.extra.ONLY_IF_CHANGED", false);
	            if(!onlyIfChanged || hasChangesPending())
	            {
	            	saveCache(/* filename */ fileName);
	            }
			}
			else if(action.equals("com.garmera.sabyangambus.AudioCache.action.LOAD_CACHE"))
			{
				// Load the cache.
				String fileName = 
					intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME");
				if(((fileName == null) || (fileName.length() == 0)) &&
				   (currentFileName != null) && 
				   (currentFileName.length() > 0))
				{
					fileName = currentFileName;
				}
				loadCache(/* fileName */ fileName);
			}
			else if(action.equals("com.garmera.sabyangambus.AudioCache.action.SET_ITEM"))
			{
				// Nothing is done for this action.
			}
			else if(action.equals("com.garmera.sabyangambus.AudioCache.action.DOWNLOAD"))
			{
                String fromUri =
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
                final boolean overwrite = 
                	intent.getBooleanExtra("com.garmera.sabyangambus.extra.OVERWRITE", 
        	    						   false);
                final boolean autoplay = 
                    intent.getBooleanExtra(
                        "com.garmera.sabyangambus.extra.AUTOPLAY",
                        /* defaultValue */ false);
                PendingIntent autoplayIntent =
                    intent.getParcelableExtra(
                        "com.garmera.sabyangambus.extra.AUTOPLAY_INTENT");
				downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
			}
			else if(action.equals("com.garmera.sabyangambus.AudioCache.action.DELETE"))
            {
                String fromUri =
                    intent.getStringExtra("com.garmera.sabyangambus.extra.FROM_URI");
                deleteCacheItem(fromUri);
            }
		}

		// The service should not be recreated if it is killed.
		return START_NOT_STICKY;
	}

	//
	// AudioCacheController implementation.
	//

	public final boolean startDownload(String fromUri)
	{
		return downloadItem(fromUri, false, false, null);
	}

    /**
     * Returns true when the URI is already pending, its cached file exists, or a download was
     * started. Returns false with no map, an empty URI, or when DownloadPolicy.isAllowed() is
     * false. The overwrite argument only skips the existing-file check, because the downloader
     * intent is given OVERWRITE false.
     */
    public final boolean downloadItem(
        String fromUri, 
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent)
    {
    	if(isDownloadPending(fromUri))
    	{
    		return true;
    	}

        if (cacheMap != null)
        {
            if ((fromUri != null) && (fromUri.length() > 0))
            {
	            // A key present in the map whose file is missing on disk falls through and is
	            // downloaded again.
	            if(!overwrite && cacheMap.contains(/* key */ fromUri))
	            {
                	String path =
                		cacheMap.getFilePath(/* key */ fromUri);
	                File file = new File(path);
	                if(file.exists())
	                {
	                	// Set the item as ready and skip further steps
	                	// as the file is already in the cache directory.
	                	cacheMap.setStatus(fromUri, CacheItem.Status.READY);
	                	broadcastAlreadyInCache(fromUri, path);
	                	return true;
	                }
	            }
            	
                if(DownloadPolicy.isAllowed())
                {
    	            cacheMap.setStatus(fromUri,
			                       CacheItem.Status.QUEUED);
		            // The directory is created before the path is chosen. The path is stored in
		            // the map and read back for TO_PATH, so the downloader is sent the path the
		            // map holds.
		            new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.createFilePath(fromUri);
            	    cacheMap.setPath(/* key */ fromUri, /* path */ path);
            	    
                    // Ask the downloader to fetch and cache this item.
		            Intent downloadIntent = 
		                new Intent(this, FileDownloader.class);
		            downloadIntent.putExtra(
		                "com.garmera.sabyangambus.extra.FROM_URI",
		                fromUri);
                    downloadIntent.putExtra(
                        "com.garmera.sabyangambus.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra(
                        "com.garmera.sabyangambus.extra.ACCEPT_HEADER",
                        "audio/*");
                    downloadIntent.putExtra(
                        "com.garmera.sabyangambus.extra.AUTOPLAY",
                        autoplay);
                    // Records which cache started the download, so the receivers can tell
                    // current-cache events from others and the forwarded update names the right
                    // file.
                    downloadIntent.putExtra(
	                    "com.garmera.sabyangambus.extra.AUDIO_CACHE_FILENAME", 
	                    currentFileName);
                    downloadIntent.putExtra(
	                    "com.garmera.sabyangambus.extra.TIMESTAMP", 
	                    System.currentTimeMillis());
                    if(autoplayIntent != null)
                    {
                    	downloadIntent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY_INTENT", 
                    							autoplayIntent);
                    }
                    downloadIntent.putExtra(
                        "com.garmera.sabyangambus.extra.OVERWRITE", 
                        false);
                    ArrayList<String> badTypes =
                        new ArrayList<String>();
                    badTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                        "com.garmera.sabyangambus.extra.UNACCEPTABLE_MIME_TYPES",
                        badTypes);
		            // The foreground notification starts only for a download whose end event
		            // releases it, and before the download service is started.
		            startForegroundNotification(
		                // Just show a download notification without a progress
		                // bar yet, to begin with.
		                getNotificationBuilder()
		                    .setContentText("")
		                    .build());
		            startService(downloadIntent);
		            // Added after the start; the pending entry is what makes a repeat call for
		            // this URI return early.
		            addPendingDownload(fromUri);
		            return true;
                }
            }
        }
    	
    	return false;
    }

	/**
	 * Sends a cancel to FileDownloader only for QUEUED or DOWNLOADING items. The map and counter
	 * change only when a CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cacheMap != null)
		{
			if((fromUri != null) && (fromUri.length() > 0))
			{
				CacheItem.Status status =
					cacheMap.getStatus(/* key */ fromUri);
				if((status == CacheItem.Status.QUEUED) ||
				   (status == CacheItem.Status.DOWNLOADING))
                {
                	Intent downloadCancelIntent =
                		new Intent("com.garmera.sabyangambus.FileDownloader.action.CANCEL",
                							  null,
                							  getApplicationContext(),
                							  FileDownloader.class);
                	downloadCancelIntent.putExtra(
                			"com.garmera.sabyangambus.extra.FROM_URI",
                			fromUri);
                	downloadCancelIntent.putExtra(
	        	            "com.garmera.sabyangambus.extra.TIMESTAMP", 
	        	            System.currentTimeMillis());
                	downloadCancelIntent.putExtra(
                        "com.garmera.sabyangambus.extra.AUDIO_CACHE_FILENAME", 
                        currentFileName);
                	startService(downloadCancelIntent);
                }
			}
		}
	}

	/**
	 * Returns true once the key is found with downloads allowed, even when the item has no path,
	 * its file is missing, or the background delete later fails. An existing file's outcome is
	 * reported by DELETED or ERROR broadcasts.
	 */
	public final boolean deleteCacheItem(final String key)
	{
		boolean started = false;
		if(cacheMap != null)
		{
			if((key != null) &&
			   (key.length() > 0))
			{
				if(DownloadPolicy.isAllowed())
                {
					if(cacheMap.contains(key))
					{
						started = true;
						
		                final String savedPath = cacheMap.getFilePath(key);
		                if((savedPath != null) && 
						   (savedPath.length() > 0))
		                {
		                    File file = new File(savedPath);
		                    if(file.exists())
		                    {
		                        final AudioCacheMap map = cacheMap;
		                        FileDeleteTask deleteTask = 
		                            new FileDeleteTask(
		                                new FileDeleteTask.DeleteCallback() {
		                                    @Override
		                                    public void onComplete(boolean success)
		                                    {
		                                        if(success)
		                                        {
		                                        	// Runs in the delete callback, when cacheMap may have
		                                        	// been replaced or cleared: the map the file was
		                                        	// deleted from is updated.
		                                        	map.setCached(
		                                                /* key */ key,
		                                                /* flag */ false);
		                                        	map.setStatus(
		                                                /* key */ key,
		                                                CacheItem.Status.READY);
		                                            broadcastDeleted(
		                                                /* fromUri */ key,
		                                                /* toPath */ savedPath);
		                                        }
		                                        else
		                                        {
	                            			        broadcastErrorMessage(
	                            			        				key,
		                            			        			getString(
			                            			        					R.string.unable_to_delete_file,
			                            			        					savedPath));
		                                        }
		                                    }
		                                });
		                        deleteTask.execute(new String[]{savedPath});
		                    }
		                    else
		                    {
		    	                // With the file already gone, the item is reset at once to not
		    	                // cached and READY, the same end state as a successful delete, and
		    	                // no broadcast is sent.
		    	                cacheMap.setCached(
		                            /* key */ key,
		                            /* flag */ false);
		    	                cacheMap.setStatus(
		                            /* key */ key,
		                            CacheItem.Status.READY);
		                    }
		                }
					}
                }
			}
		}
		return started;
	}

	/**
	 * The item setters write through to cacheMap and do nothing once onDestroy has cleared it.
	 */
	public final void setItemProgress(String key, int progress)
	{
		if(cacheMap != null)
		{
			cacheMap.setProgress(/* key */ key,
							  /* progress */ progress);
		}
	}

    public final void setItemStatus(
    	String key,
        CacheItem.Status status)
    {
    	if(cacheMap != null)
		{
			cacheMap.setStatus(/* key */ key,
							  /* status */ status);
		}
    }

    public final void setItemProgressAndStatus(
    	String key,
		int progress,
		CacheItem.Status status)
	{
		if(cacheMap != null)
		{
			cacheMap.setProgressAndStatus(/* key */ key,
							  /* progress */ progress,
							  /* status */ status);
		}
	}

	public final void setItemFlag(
    	String key,
        boolean flag)
    {
    	if(cacheMap != null)
		{
			cacheMap.setCached(/* key */ key,
							  /* flag */ flag);
		}
    }

	/**
	 * The getters return neutral values once cacheMap is null: an empty item, false or "".
	 */
	public final CacheItem getCacheItem(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getItem(fromUri);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	public final boolean isItemReady(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.isReady(fromUri);
		}
		else
		{
			return false;
		}
	}

	public final boolean containsItem(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		else
		{
			return false;
		}
	}

	public final String getCacheDirectory()
	{
		if(cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		else
		{
			return "";
		}
	}

	public final String getItemFilePath(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getFilePath(fromUri);
		}
		else
		{
			return "";
		}
	}

	public final String getItemFileName(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getFileName(fromUri);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Switches the current cache, and fileName must not be null; an empty name or the current name
	 * does nothing. With a named current cache, that cache is saved and the new one selected
	 * without merging, so the two files stay separate. With no name yet, items gathered in the
	 * unnamed map are merged in. Example: downloads made before any name carry into "a" on
	 * setCurrentCache("a"); a later setCurrentCache("b") saves "a" and starts "b" apart.
	 */
	public final void setCurrentCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if(fileName.equals(currentFileName))
				{
					return;
				}
				if((currentFileName != null) &&
				   (currentFileName.length() > 0))
				{
					saveCurrentCache();
					selectCache(fileName, false);
					return;
				}
				selectCache(fileName, true);
				return;
			}
			// Reached only when cacheMap is null after onDestroy, so there is nothing to merge.
			selectCache(fileName, false);
		}
	}

	/**
	 * Starts a merge load for another cache file, skipping the current name and names marked not
	 * found; fileName must not be null. The loader receiver's merge path folds the file in and
	 * deletes it. loadingFileName is not set, so this can run alongside a plain load.
	 */
	public final void loadAndMerge(String fileName)
	{
		if((fileName.length() > 0) && 
		   (!isMarkedNotFound(this, fileName)))
		{
			if(!fileName.equals(currentFileName))
	    	{
				// File contents will be merged in via the loaded
				// file broadcast, not here.
	        	Intent loadIntent = new Intent(this, AudioCacheLoader.class);
	    		loadIntent.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName);
	    		loadIntent.putExtra("com.garmera.sabyangambus.extra.MERGE_AND_DELETE", true);
	    		startService(loadIntent);
	    	}
		}
	}
	
    /**
     * Each reported status change stamps lastChangeTime, so hasChangesPending turns true. It then
     * broadcasts STATUS_CHANGE with the enum name in STATUS and the URI in FILE, and passes the
     * change on to statusListener when one is set.
     */
    private AudioCacheController.StatusListener itemListener = 
        new AudioCacheController.StatusListener()
    {
    	@Override
    	public void onStatusChanged(String fromUri, 
    							 CacheItem.Status status)
    	{
        	lastChangeTime = System.currentTimeMillis();
    		Intent intent = new Intent();
    		intent.setAction(
    		    "com.garmera.sabyangambus.AudioCache.broadcast.STATUS_CHANGE");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra("com.garmera.sabyangambus.extra.STATUS", 
    						status.name());
    		intent.putExtra("com.garmera.sabyangambus.extra.FILE", 
    						fromUri);
    		broadcastManager.sendBroadcast(intent);
            if(statusListener != null)
            {
                statusListener.onStatusChanged(
                    fromUri,
                    status);
            }
    	}
    };
	
	/**
	 * Optional extra receiver of the same status changes; null means none.
	 */
	private AudioCacheController.StatusListener statusListener; 

}
