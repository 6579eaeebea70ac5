package com.garmera.sabyangambus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its Playlist with a MediaPlayer. The screens bind it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them what happens
 * through local broadcasts.
 */
public class AudioService extends Service
{
	public enum State
	{
		/**
		 * Preparing lasts from prepareAsync until onPrepared or an error.
		 */
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * The download cache the screens make current. A track found in it plays from its file.
	 */
	static final String CACHE_FILE_NAME = "audio_cache.dat";

	private static final String ACTION_PLAY = "com.garmera.sabyangambus.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.garmera.sabyangambus.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.garmera.sabyangambus.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.garmera.sabyangambus.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.garmera.sabyangambus.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.garmera.sabyangambus.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.garmera.sabyangambus.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
		"com.garmera.sabyangambus.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.garmera.sabyangambus.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.garmera.sabyangambus.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
		"com.garmera.sabyangambus.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.garmera.sabyangambus.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.garmera.sabyangambus.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.garmera.sabyangambus.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.garmera.sabyangambus.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.garmera.sabyangambus.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.garmera.sabyangambus.extra.ERROR_MESSAGE";

	/**
	 * How often a stream that fails is tried again before the service gives up and stops.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * The running service, for the playlist managers' static calls. Set in onCreate, cleared in
	 * onDestroy.
	 */
	private static volatile AudioService instance;

	/**
	 * Retries used on the current track. The screens set it back to 0 whenever they hand over a
	 * list or a track.
	 */
	public int retryCount;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The track in the player; null exactly while the state is Stopped.
	 */
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean streaming;

	/**
	 * A PLAY for a list the service does not hold waits here until a playlist manager hands that
	 * list over. setAutoStart(false) drops the wait.
	 */
	private boolean autoStart;
	private String pendingListId;
	private int pendingIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Main looper: handed-over lists are posted here, so pending play state is only touched on
		// the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only if still this service, so a newer instance is not erased.
		if(instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * START only brings the service up; the other actions drive the player.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(ACTION_PLAY.equals(action))
		{
			handlePlay(intent);
		}
		else if(ACTION_PAUSE.equals(action))
		{
			// A PAUSE while Preparing, Paused or Stopped is ignored.
			if(state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if(ACTION_STOP.equals(action))
		{
			stopPlayer();
			// stopSelf ends the service only once no screen is bound to it.
			stopSelf();
		}
		else if(ACTION_PREVIOUS.equals(action))
		{
			if(playlist != null)
			{
				playIndex(playlist.previous());
			}
		}
		else if(ACTION_NEXT.equals(action))
		{
			if(playlist != null)
			{
				playIndex(playlist.next(Playlist.AdvanceMode.MANUAL));
			}
		}
		// Not restarted after being killed, so onStartCommand never sees a redelivered null
		// intent.
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * True when the current track comes from the web rather than from a cached file or the assets.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * Returns AudioItem.empty() when no track is in the player.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem != null? currentItem: AudioItem.empty();
	}

	/**
	 * The current track's title, or its URI when it has none; "" with no track.
	 */
	public String getNowPlayingText()
	{
		if(currentItem == null)
		{
			return "";
		}
		if(currentItem.title != null && currentItem.title.length() > 0)
		{
			return currentItem.title;
		}
		return currentItem.uri;
	}

	/**
	 * Milliseconds into the track, or -1 while no track is playing or paused.
	 */
	public int getCurrentPosition()
	{
		// Stopped and Preparing give -1 without asking the player.
		return isPlaying() || isPaused()? player.getCurrentPosition(): -1;
	}

	/**
	 * The track's length in milliseconds, or -1 while it is not known.
	 */
	public int getDuration()
	{
		return isPlaying() || isPaused()? player.getDuration(): -1;
	}

	/**
	 * Seeks a playing or paused track and broadcasts the new position.
	 */
	public void seekTo(int millis)
	{
		if(isPlaying() || isPaused())
		{
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			// The broadcast carries the requested position, not one read back from the player.
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The list the service plays carries the service's state in playerState, so its rows can
	 * show it; a list the service lets go of is marked Stopped.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// Handing over the same list again keeps its state.
		if(this.playlist != null && this.playlist != playlist)
		{
			this.playlist.playerState = State.Stopped;
		}
		this.playlist = playlist;
		if(playlist != null)
		{
			playlist.playerState = state;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null? playlist.repeatMode: Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null? playlist.shuffleMode: Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	/**
	 * A playlist manager has loaded a list. If a PLAY waits for it, it is played.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	/**
	 * A playlist manager has expanded a list. If a PLAY waits for it, it is played.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	/**
	 * The managers call from their worker thread, so the list is handed to the main thread.
	 */
	private static void deliverPlaylist(final Playlist playlist)
	{
		final AudioService service = instance;
		if(service == null || playlist == null)
		{
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run()
			{
				// Checked again on the main thread: a destroyed service, a dropped wait or another
				// list leaves the list unplayed.
				if(instance == service &&
				   service.autoStart &&
				   playlist.id != null &&
				   playlist.id.equals(service.pendingListId) &&
				   playlist.isValidIndex(service.pendingIndex))
				{
					// The wait is cleared before playing, so a second delivery of the same list
					// does not start it again.
					service.autoStart = false;
					service.pendingListId = null;
					service.retryCount = 0;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * A PLAY that names a list the service does not hold (a finished download-and-play, whose
	 * screen may be gone) sends the list's load intent and waits for the list.
	 */
	private void handlePlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Without a list id, PLAY uses the list already held.
		if(listId != null && (playlist == null || !listId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if(loadIntent != null)
			{
				pendingListId = listId;
				pendingIndex = index;
				autoStart = true;
				try
				{
					loadIntent.send();
				}
				catch(PendingIntent.CanceledException e)
				{
					// A cancelled load intent drops the wait; nothing is broadcast.
					autoStart = false;
				}
			}
			// This PLAY never plays directly; deliverPlaylist takes it up when the list arrives.
			return;
		}
		play(index);
	}

	/**
	 * Plays the list's track at index, or its current track (the first when none) for an index
	 * that is not in the list. The track already in the player is not started over: a paused one
	 * resumes, a playing one goes on.
	 */
	private void play(int index)
	{
		if(playlist == null || playlist.size() == 0)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if(!playlist.isValidIndex(index))
		{
			// Example: index -1 with current index 4 plays track 4; with no valid current index,
			// track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex())? playlist.getCurrentIndex(): 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Matching is by uri: a track Preparing or Playing is left as it is.
		if(currentItem != null && AudioItem.areSame(item, currentItem))
		{
			if(state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
			return;
		}
		if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		{
			// A track chosen by hand starts a new shuffled order, so every track still plays once.
			playlist.shuffle();
		}
		startTrack(item);
	}

	/**
	 * Plays the track that previous or next moved to; -1 (the end of the list) changes nothing.
	 */
	private void playIndex(int index)
	{
		if(index != -1)
		{
			startTrack(playlist.getItem(index));
		}
	}

	/**
	 * Loads the item into a new player and prepares it; it starts once prepared. An asset plays
	 * from the list's asset folder, a cached item from its file, anything else from its URI.
	 */
	private void startTrack(AudioItem item)
	{
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try
		{
			String cachedPath = getCachedFilePath(item.uri);
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
				String assetPath = folder != null && folder.length() > 0?
					folder + "/" + item.uri: item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				player.setDataSource(descriptor.getFileDescriptor(),
									 descriptor.getStartOffset(),
									 descriptor.getLength());
				// Closed once setDataSource has returned.
				descriptor.close();
			}
			else if(cachedPath != null)
			{
				player.setDataSource(cachedPath);
			}
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}
		}
		catch(IOException | RuntimeException e)
		{
			// streaming is still false for an asset or cached file at this point, so handleError
			// retries only streams.
			handleError();
			return;
		}

		// The track broadcasts go out after the data source is set, and before Preparing.
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		setState(State.Preparing);
		// Returns at once; onPrepared or onError follows later.
		player.prepareAsync();
	}

	/**
	 * The path of the item's file in the current download cache, or null when it has none.
	 */
	private static String getCachedFilePath(String uri)
	{
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE_NAME);
		if(cache == null || !cache.contains(uri) || !cache.getItem(uri).available)
		{
			return null;
		}
		String path = cache.getFilePath(uri);
		// A file deleted behind the cache's back makes the track stream instead.
		return path != null && new File(path).exists()? path: null;
	}

	/**
	 * A stream that fails is tried again up to MAX_RETRIES times. Otherwise the player stops and
	 * the error is broadcast after the Stopped state, so the screens keep showing it.
	 */
	private void handleError()
	{
		AudioItem item = currentItem;
		// retryCount is reset only by the screens, by a delivered list and on completion, so
		// failures of one track add up.
		if(streaming && retryCount < MAX_RETRIES)
		{
			retryCount++;
			// A failing retry calls handleError again from inside startTrack; MAX_RETRIES bounds
			// the depth.
			startTrack(item);
			return;
		}
		stopPlayer();
		// The item was taken before stopPlayer cleared currentItem.
		String name = item.title != null && item.title.length() > 0? item.title: item.uri;
		broadcastError(getString(R.string.unable_to_play, name));
	}

	private void stopPlayer()
	{
		releasePlayer();
		currentItem = null;
		streaming = false;
		// Stopped is broadcast before the error, so the error message arrives last.
		setState(State.Stopped);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * The new state goes into the list's playerState and out as a STATE_CHANGED broadcast.
	 */
	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
		{
			// Keeps the list's playerState equal to the service's state.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private final MediaPlayer.OnPreparedListener preparedListener =
			new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			mp.start();
			setState(State.Playing);
		}
	};

	/**
	 * A finished track is followed by the one the list's repeat and shuffle modes give; at the
	 * end of the list the player stops.
	 */
	private final MediaPlayer.OnCompletionListener completionListener =
			new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// AUTOMATIC here, against MANUAL for the NEXT action, so the list can choose
			// differently when a track ends by itself.
			int index = playlist != null? playlist.next(Playlist.AdvanceMode.AUTOMATIC): -1;
			if(index == -1)
			{
				stopPlayer();
				return;
			}
			// The next track starts with fresh retries.
			retryCount = 0;
			startTrack(playlist.getItem(index));
		}
	};

	/**
	 * Returning true keeps the player from calling onCompletion after the error.
	 */
	private final MediaPlayer.OnErrorListener errorListener =
			new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			handleError();
			return true;
		}
	};
}
