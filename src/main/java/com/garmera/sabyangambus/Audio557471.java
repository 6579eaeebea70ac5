/*
 * Shows a fixed set of audio tracks and controls their playback through a bound AudioService,
 * while a second bound AudioCacheService tracks downloads and cached files. onCreate builds the
 * list in one of two ways: directly from resource arrays, or by asking the playlist manager
 * service to load or expand it, with the answer arriving as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new Playlist, syncs it into the audio service and
 * reruns the cache sync. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so each visible period has its own bindings. The Playlist field is
 * shared by the list adapter, the service and CacheSyncTask, and many control paths first check
 * through isPlayingPlaylist that the service holds this same list. Context-menu items set
 * ringtone, notification or alarm sounds after a two-step permission flow, share text, show track
 * info through managed dialogs 2 and 3, and drive downloads.
 */
package com.garmera.sabyangambus;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio557471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean initialized = true;

	/**
	 * One checker shared by all instances of this screen; isParentReachable asks it, with the
	 * fixed key "material", whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAccentColor, so -1 means not yet resolved;
	 * the value is also passed to AppInfo.getShareText when the share text falls back to the app
	 * text.
	 */
	int accentColor = -1;
	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music controls layout.
	 */
	private int toolbarColor;

	/**
	 * True when Playlist.isExpandable says the track arrays can be expanded; then the list comes
	 * from the playlist manager service, is saved in onStop and is reloaded or re-expanded in
	 * onRestart. Kept across rotation in the saved state.
	 */
	private boolean playlistExpandable;

	// Request codes for setting a ringtone, notification sound or alarm sound:
	private static final int REQUEST_RINGTONE = 0x01;
	private static final int REQUEST_NOTIFICATION = 0x02;
	private static final int REQUEST_ALARM = 0x03;
	private static final int WRITE_SETTINGS = 50; // for onActivityResult()
	/**
	 * Pending sound request, -1 when none: stored before asking for a permission and read back
	 * once the answer arrives in onActivityResult or onRequestPermissionsResult. Every outcome
	 * path, including dialog cancel and denial, resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Player type from PodcastPreferences, read again on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * True from the moment bindService is called for the audio service until onStop unbinds, so
	 * onStart does not bind a second time while the connection callback is still pending.
	 */
	private boolean bindRequested;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever of
	 * onServiceConnected and refreshList first has both the service and the list uses it, then
	 * resets it to -1 and removes the extra.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recycler;

	protected LinearLayoutManager layoutManager;

	/**
	 * When true and no auto-play index is set, the first point where service and list are both
	 * ready starts track 0; onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * Content view of the track info dialog (id 2), created in onCreateDialog, filled by
	 * populateTrackInfo and read by onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Icon and text tints: accentTint for the play controls and active shuffle/repeat states,
	 * inactiveTint for shuffle/repeat when off. applyColors recomputes both from the theme or the
	 * toolbar swatch.
	 */
	private int accentTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * True while dialog 2 is shown; saved across rotation so the recreated dialog gets its data
	 * and scroll position back.
	 */
	boolean showingTrackInfo;

	/**
	 * Data shown in the track info dialog: built by showTrackInfo, saved in onSaveInstanceState
	 * and read back in onCreate so populateTrackInfo can refill a dialog recreated after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text passed to setTrackTitle. It is saved across rotation and compared with the
	 * no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	/**
	 * List shown in the recycler, null until built from resources or delivered by the playlist
	 * manager. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and handed to the service
	 * by play actions and syncServicePlaylist.
	 */
	private Playlist playlist;

	private boolean serviceBound;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; onServiceDisconnected
	 * only clears serviceBound, so this reference can outlive the binding.
	 */
	private AudioService audioService;
	private AudioCacheController cacheController;
	/**
	 * Set while the cache service is bound; menu actions that need it fall back to started-service
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Local broadcast manager used to register the four receivers in onStart and unregister them
	 * in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Control which entries onCreateTrackContextMenu adds and whether onContextItemSelected acts
	 * on the matching groups.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * When true the share action is shown in the toolbar; otherwise onCreateOptionsMenu removes it
	 * from the menu.
	 */
	private boolean shareInMenu = true;

	/**
	 * Holds the boolean returned by bindService for the cache service, so a failed bind is tried
	 * again on the next onStart.
	 */
	private boolean cacheBound;
	/**
	 * View references are looked up lazily by the setters and updateProgressUi; onStop clears
	 * seekBar and trackTitleView so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility applied on the next blinker tick; it is flipped after each tick, so the elapsed
	 * time alternates between shown and hidden while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog changes out of onPrepareDialog and out of info-task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time view; stopBlinking stops the timer and makes the view
	 * visible again, so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(Audio557471.this.blinkVisible ?
					View.VISIBLE: View.INVISIBLE);
				Audio557471.this.blinkVisible = !Audio557471.this.blinkVisible;
			}
		}
	});
	private int displayRotation = -1;

	/**
	 * Running CacheSyncTask, or null; startCacheSync cancels it before starting a new one and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * One toast reused by showToast, so quick taps replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Refresh item from the options menu, or null before the menu exists or when refresh was
	 * removed; startRefreshIndicator falls back to startProgressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * starts it once the item is found. Saved across rotation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean isRetaining;
	InfoTask infoTask; // non-null while a track info task is running
	AudioItem gettingTrackInfo; // AudioItem that is (or will be) getting info
	/**
	 * Uri compared by hasChangedHtml: a live stream whose uri equals it is shown without fetching
	 * stream info. Saved across rotation.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to AudioService: on connect it stores the service, refreshes the progress UI,
	 * reconciles the two playlists and runs any pending auto-play or refresh.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Later steps check audioService for null before using it, so a connect without a
			// usable service does not reach the playlist code.
			Audio557471.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio557471.this.serviceBound = true;
			// Refreshes seek bar, times, title and buttons now that the service is known.
			Audio557471.this.updateProgressUi();

			// if the player is paused during startup, make sure UI blink timer is started:
			if (Audio557471.this.audioService != null && isPlayingPlaylist()) {
				if (Audio557471.this.audioService.getState() == AudioService.State.Paused) {
					if (Audio557471.this.blinker != null) Audio557471.this.blinker.start();
				}
			}

			// Reconciles the lists: an empty service list takes this screen's list; a non-empty
			// service list that is the same list replaces this screen's copy, so both share one
			// object and the adapter shows the service's current track. A different list leaves
			// both as they are.
			if (Audio557471.this.playlist != null && Audio557471.this.audioService != null) {
				Playlist servicePlaylist = Audio557471.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service playlist is empty - set activity playlist into it:
					Audio557471.this.audioService.setPlaylist(Audio557471.this.playlist);
					// Retry count back to 0 and auto-start off, as every place here that hands a
					// list to the service does.
					Audio557471.this.audioService.retryCount = 0;
					Audio557471.this.audioService.setAutoStart(false);
				} else {
					// service playlist is not empty - use it as the activity playlist:
					if (Audio557471.this.playlist.isSameList(servicePlaylist)) {
						Audio557471.this.playlist = servicePlaylist;
						Audio557471.this.audioService.retryCount = 0;
						Audio557471.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio557471.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// if needed, start playing the track given by the autoPlayTrack index:
				if (Audio557471.this.autoPlayTrack >= 0) {
					// As in refreshList: only a stopped service, or one paused on another list.
					if (Audio557471.this.audioService.isStopped() ||
						Audio557471.this.audioService.isPaused() && !isPlayingPlaylist()) {
						Audio557471.this.playTrack(Audio557471.this.autoPlayTrack);
					}
					Audio557471.this.autoPlayTrack = -1; // stop autoPlayTrack processing
					getIntent().removeExtra("AutoPlayTrack"); // a rotation must not auto-play again
					Audio557471.this.pendingRefresh = false;
				} else if (Audio557471.this.pendingRefresh) {
					Audio557471.this.playTrack(0);
					Audio557471.this.pendingRefresh = false;
				}
			}
			// Runs even without a playlist; the modes come from preferences first, see
			// getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio557471.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService: stores the service, sets up its cache files and starts the
	 * first sync against this list.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio557471.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio557471.this.cacheBound = true;
			// Both cache calls run before startCacheSync, so the sync sees the cache state they
			// set up.
			Audio557471.this.cacheService.setCurrentCache("audio_cache.dat");
			Audio557471.this.cacheService.loadAndMerge("Audio557471_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio557471.this.cacheBound = false;
			// The cache service reference is left as is; only the bound flag changes.
			Audio557471.this.cacheController = null;
		}
	};

	/**
	 * Polls the service once a second while it plays; each run re-posts itself only if the service
	 * still reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio557471.this.audioService == null) return;
			if (Audio557471.this.seekBar == null) return;
			int position = Audio557471.this.audioService.getCurrentPosition();
			if (position != -1) {
				Audio557471.this.seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				Audio557471.this.seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (Audio557471.this.audioService.isPlaying()) {
				Audio557471.this.seekBar.postDelayed(Audio557471.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the text for one track: with a title it yields "title (album, artist, year)", keeping
	 * only non-empty parts and their commas, then appends the uri if hasWebUri. Example: title
	 * Song, artist Band, year 1999, no album gives "Song (Band, 1999)". Without a title it uses
	 * the uri. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// have title, routine will create "title (album, artist, year)" string:
				nowPlaying = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying += " (";

					if (haveAlbum) {
						nowPlaying += album;
						if (haveArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
							if (haveYear) {
								nowPlaying += ", ";
								nowPlaying += year;
							}
						} else if (haveYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (haveArtist) {
						nowPlaying += artist;
						if (haveYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// add the track URI at the end of string if wanted:
				if (item.hasWebUri()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			} else {
				// no title - use the track URI:
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound, reached once WRITE_SETTINGS is present. Stores the request
	 * so a later permission answer can resume it, then checks storage write permission; if missing
	 * it either shows a rationale dialog whose OK asks for it, or asks directly. The request code
	 * 1 to 3 doubles as the permission request code so onRequestPermissionsResult knows which
	 * sound type to set.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		// check permission for WRITE_EXTERNAL_STORAGE:
		int hasStoragePermission = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio557471.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio557471.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request.
								Audio557471.this.permissionRequestCode = -1;
								Audio557471.this.permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						Audio557471.this.permissionRequestCode = -1;
						Audio557471.this.permissionTrackIndex = -1;
					}
				});
				return;
			}

			// The answer arrives in onRequestPermissionsResult with this same code.
			ActivityCompat.requestPermissions(this,
				new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}

		// already have needed permissions - proceed:
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557471_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return point from the system write-settings screen opened by requestWriteSettingsPermission.
	 * The result code is ignored; canWriteSettings is checked again, and if it now holds with a
	 * request pending, the flow moves on to the storage-permission step. Otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					// WRITE_SETTINGS was just granted - continue setting the sound:
					setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music-control buttons. Play hands this list to the service and starts it at the
	 * list's current index; pause and stop send the matching service action; prev and next go
	 * through the service when it holds this list, otherwise they only move the list's current
	 * index and redraw rows.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) return;
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// The service is driven by intents rather than direct calls; the extras carry the
			// start index (0 without a list) and player type 0.
			intent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", this.playlist != null?
				this.playlist.getCurrentIndex(): 0);
			intent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (this.audioService == null) return;
			startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService == null) return;
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// isPlayingPlaylist implies audioService is non-null, so this branch can use the
			// service directly.
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else {
				if (this.playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else {
				if (this.playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; the toast text names the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
	 * which onContextItemSelected reads back. Nothing is added without a playlist or for an
	 * invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			// A null item still gets the enabled sound and share entries, only without a title
			// header or the info entry.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				// don't offer set ringtone item when device does not support phone radio:
				if (hasPhoneRadio()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on group id; the item id is the track index stored by onCreateTrackContextMenu,
	 * and -1 marks an item that is not a track entry. Groups 11 to 19 cover download, playback and
	 * cache actions. Unknown groups go to the superclass; every handled group returns true, even
	 * when its checks did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		AudioItem trackItem;
		Intent intent;
		switch (item.getGroupId()) {
			case 1: { // set ringtone
				if (this.ringtoneEnabled) {
					// Sounds need WRITE_SETTINGS first (checked only on API 23 and later), then
					// storage permission; each step stores the request so it can resume after the
					// user answers.
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
				}
				break;
			}
			case 2: { // set notification sound
				if (this.notificationEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
				}
				break;
			}
			case 3: { // set alarm
				if (this.alarmEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_ALARM, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
				}
				break;
			}
			case 4: { // share
				if (this.shareEnabled) {
					intent = null;
					if (this.playlist != null) {
						trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							// Uses the selected row's text, not what the service is playing,
							// unlike the toolbar share action.
							String nowPlaying = getNowPlayingText(trackItem);
							if (nowPlaying.length() == 0) {
								String appText = AppInfo.getShareText(this, this.accentColor);
								nowPlaying = getString(R.string.listening_to, appText);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;
			}
			case 6: { // track info
				if (this.playlist != null) {
					trackItem = this.playlist.getItem(trackIndex);
					if (trackItem != null) {
						// Records which item to look up and shows progress dialog 3;
						// onPrepareDialog starts the actual info task for it.
						this.gettingTrackInfo = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			// Builds a PendingIntent that starts AudioService playing this row, with list id,
			// manager prefix and title, plus a nested PendingIntent that loads the saved playlist
			// file. It is handed to the cache service with the download, directly when bound,
			// otherwise as the AUTOPLAY_INTENT extra of a started DOWNLOAD intent.
			case 11: { // download and play
				if (this.playlist == null) break;
				AudioItem item1 = this.playlist.getItem(trackIndex);
				if (item1 != null && item1.isDownloadable()) {
					if (!item1.type.isLiveStream()) { // live streams can't be downloaded
						// A fresh request code per PendingIntent keeps each one distinct;
						// PendingIntents matching on request code and intent ignore extras, so a
						// shared code could reuse another track's extras.
						int requestCode = IdGenerator.nextId();
						String trackTitle = item1.title;
						Intent playIntent = new Intent(
							"com.garmera.sabyangambus.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_MANAGER_PREFIX",
							Audio557471_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.garmera.sabyangambus.extra.TITLE", trackTitle);
						}
						Intent playlistLoadIntent = Audio557471_PlaylistManager.createLoadIntent(
							this, "Audio557471_playlist.json");
						int playlistLoadRequestCode = IdGenerator.nextId();
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
							playlistLoadRequestCode, playlistLoadIntent, 0);
						playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_LOAD_INTENT",
							playlistLoadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
						if (pendingIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(item1.uri, false, true, pendingIntent);
							} else {
								// cache service is not bound - start it explicitly:
								Intent cacheServiceIntent = new Intent(
									"com.garmera.sabyangambus.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra(
									"com.garmera.sabyangambus.extra.FROM_URI", item1.uri);
								cacheServiceIntent.putExtra(
									"com.garmera.sabyangambus.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra(
									"com.garmera.sabyangambus.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same checks as group 11 but without an autoplay intent: the started-service fallback
			// sends AUTOPLAY false.
			case 12: { // download
				if (this.playlist == null) break;
				AudioItem item1 = this.playlist.getItem(trackIndex);
				if (item1 != null && item1.isDownloadable()) {
					if (!item1.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.startDownload(item1.uri);
						} else {
							// cache service is not bound - start it explicitly:
							Intent cacheServiceIntent = new Intent("com.garmera.sabyangambus.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", item1.uri);
							cacheServiceIntent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			case 13: { // cancel download
				// Cancelling needs a bound cache service; there is no started-service fallback for
				// it.
				if (this.playlist == null || this.cacheService == null) break;
				AudioItem item1 = this.playlist.getItem(trackIndex);
				if (item1 != null) {
					this.cacheService.cancelDownload(item1.uri);
				}
				break;
			}
			case 14:
			case 15: { // play
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Acts only when the service holds this list and the row is its current track; pausing
			// any other row does nothing.
			case 16: { // pause
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrentList = this.playlist.isSameList(this.audioService.getPlaylist());
					if (isCurrentList && this.playlist.isCurrent(trackIndex)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: { // stop
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrentList = this.playlist.isSameList(this.audioService.getPlaylist());
					if (isCurrentList && this.playlist.isCurrent(trackIndex)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// On the current track of the playing list, seeks the player to 0 and resets the
			// cached progress; on any other row only the cached progress is reset, which needs the
			// cache service. Rows are redrawn only when something changed.
			case 18: { // rewind to start
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrentList = this.playlist.isSameList(this.audioService.getPlaylist());
					boolean changedCacheStatus = false;
					if (isCurrentList && this.playlist.isCurrent(trackIndex)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
						}
						changedCacheStatus = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
						changedCacheStatus = true;
					}
					if (changedCacheStatus) {
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Falls back to a started-service DELETE intent when the cache service is not bound.
			case 19: { // delete download
				if (this.playlist == null) break;
				AudioItem item1 = this.playlist.getItem(trackIndex);
				if (item1 != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCacheItem(item1.uri);
					} else {
						// cache service is not bound - start it explicitly:
						Intent cacheServiceIntent = new Intent(
							"com.garmera.sabyangambus.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra(
							"com.garmera.sabyangambus.extra.FROM_URI", item1.uri);
						startService(cacheServiceIntent);
					}
				}
				break;
			}
			default: return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * and layout manager exist before refreshList may run, and saved state is restored before
	 * deciding whether to request a playlist load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557471_activity_title);

		// inflate the music controls and configure the control buttons:
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the ids inside the inflated controls layout instead of replacing its
			// root id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// configure the recycler view list:
		this.recycler = (RecyclerView)findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1) {
			// Resolved once; a value other than -1 is kept.
			this.accentColor = AppInfo.getAccentColor(this);
		}

		boolean restoredTrackInfoState = false;
		// Restores the fields written in onSaveInstanceState; a saved GettingTrackInfo item means
		// an info lookup was in progress, which also counts as track-info state.
		if (savedInstanceState != null) {
			// restore previous state:
			restoredTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoredTrackInfoState;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null) {
				restoredTrackInfoState = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the restored status text at once; updateProgressUi keeps it while service and
			// list are still unknown.
			if (this.statusText != null) setTrackTitle(this.statusText);

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for track auto-play index:
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent or was removed after an earlier use.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingRefresh = false;

		// When the manager is already loading or expanding, no new request is sent here; the
		// result arrives by broadcast. Expandability is computed only on a fresh start, otherwise
		// the restored value is used.
		if (Audio557471_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// first time activity created - find out whether to provide refresh UI:
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio557471_track_types,
					R.array.Audio557471_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Shows the spinner now, or marks it pending until the menu exists.
			if (Audio557471_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio557471_track_types,
				R.array.Audio557471_track_files);

			// Loads the saved list with a maximum age of 86400000 ms (24 hours); while the track
			// info dialog is shown or being restored it passes 0 instead.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// playlist is expandable - always load from playlist manager:
				startPlaylistLoad(!this.showingTrackInfo && !restoredTrackInfoState?
					86400000L: 0L);
			} else {
				// expansion is not possible - simply show playlist from the embedded resources:
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same fixed id is used in expandPlaylist.
				String id = "Audio557471/playlist_1000148_873070_557471";
				expander.id = id;
				Playlist.PlaylistExpander loaded = expander.loadTracks(this,
					R.array.Audio557471_track_files,
					R.array.Audio557471_track_titles,
					R.array.Audio557471_track_descriptions,
					R.array.Audio557471_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Modes come from preferences first, see getShuffleMode and getRepeatMode.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				this.playlist = loaded.build();
				// Creates the adapter now; its auto-play part acts only if audioService is already
				// set, otherwise onServiceConnected does it.
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add ad to content layout:
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme; onToolbarSwatchReady later reapplies with
		// the swatch colour.
		applyColors(-1);
	}

	/**
	 * Dialog ids: 2 is the track info dialog, 3 the indeterminate progress shown while info is
	 * fetched. Both use the managed-dialog API, so they are recreated after rotation and
	 * onPrepareDialog refills them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // show track info dialog
				LayoutInflater li = LayoutInflater.from(this);
				// Kept in a field so populateTrackInfo and onSaveInstanceState can reach its
				// views.
				this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							Audio557471.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							Audio557471.this.showingTrackInfo = false;
						}
					})
					.create();
			case 3: { // show progress dialog while fetching track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running info task, forgets the item
				// and removes the dialog so the next request creates a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (Audio557471.this.infoTask != null) {
							Audio557471.this.infoTask.cancel(true);
							Audio557471.this.infoTask = null;
							Audio557471.this.gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed starts now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				startRefreshIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	/**
	 * Cancels a running info task and drops the service reference; the bindings themselves are
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.gettingTrackInfo = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for handled items, otherwise the superclass decides. Repeat items count as
	 * handled only with a playlist; shuffle items are applied but left unhandled, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Intent intent;

		switch (id) {
			// Shows the no_current_track toast and counts as handled.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position first so the rebuilt list can return to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the web uri of its current item; without a service track it uses the list's
			// current item, and finally the app share text.
			case R.id.share:
			{
				// use currently playing information for share intent message:
				String description = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					// add URI of the playing track:
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.hasWebUri()) {
						if (description.length() > 0) description += " ";
						description += item2.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					description = getNowPlayingText(this.playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					String appText = AppInfo.getShareText(this, this.accentColor);
					description = getString(R.string.listening_to, appText);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}

			// Counts as handled even when no service is bound.
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(
						this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persists scroll position, player state and current track each time the screen leaves the
		// foreground.
		saveListPosition();
		this.isRetaining = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields. For dialog 3 this starts the lookup for
	 * gettingTrackInfo: live streams fetch stream info unless their uri equals lastBadHtml, assets
	 * are opened from the playlist folder, other uris go to FileInfoTask. Each listener ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				populateTrackInfo();
				break;
			}

			case 3:
			{
				final AudioItem item = this.gettingTrackInfo;
				if (item != null) { // task is pending?
					if (item.type.isLiveStream()) {
						// get shoutcast info for the live stream:
						if (hasChangedHtml(item.uri)) {
							this.gettingTrackInfo = item;

							InfoTask.OnInfoReadyListener listener = new InfoTask.OnInfoReadyListener() {
								@Override
								public void onInfoReady(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							};
							// Kept in infoTask so cancelling dialog 3 or onDestroy can stop it.
							StreamInfoTask task = new StreamInfoTask(listener);
							this.infoTask = task;
							String[] params = { item.uri };
							task.execute(params);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						// not a live stream - get regular content information:
						this.gettingTrackInfo = item;
						InfoTask.OnInfoReadyListener listener = new InfoTask.OnInfoReadyListener() {
							@Override
							public void onInfoReady(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							// track URI represents an asset - use AssetInfoTask:
							AssetInfoTask task = new AssetInfoTask(listener);
							this.infoTask = task;
							try {
								String uri = item.uri;
								// After a rotation the dialog is prepared before the manager delivers
								// the playlist; without it the asset can't be opened (handled below).
								String trackFolder = this.playlist != null? this.playlist.folder: null;
								// Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null
								// or empty folder leaves the uri as is.
								String assetPath = trackFolder != null && !"".equals(trackFolder)?
									trackFolder + "/" + uri: uri;
								// openFd works only for assets stored uncompressed; a compressed
								// or missing asset throws, which is handled below.
								AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
								AssetFileDescriptor[] params = { assetDescriptor };
								task.execute(params);
							} catch (IOException e) {
								e.printStackTrace();
								this.infoTask = null;
								this.gettingTrackInfo = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											Audio557471.this.removeDialog(3);

											// show track info dialog with no extended data:
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							// track URI is not an asset - use FileInfoTask:
							FileInfoTask task = new FileInfoTask(listener);
							this.infoTask = task;
							String[] params = { item.uri };
							task.execute(params);
						}
					}
				} else {
					// No pending item: the progress dialog is removed, posted so it runs after
					// preparation ends.
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override public void run() {
								Audio557471.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu items matching the current modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update shuffle mode menu item:
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// update repeat mode menu item:
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers storage-permission requests from setSoundWithPermission; the request code picks the
	 * sound type and permissionTrackIndex the track. A denial or empty result sets nothing. The
	 * pending state is cleared in every case, also for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		if (requestCode == REQUEST_RINGTONE || requestCode == REQUEST_NOTIFICATION || requestCode == REQUEST_ALARM) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted - set the sound of the track given by permissionTrackIndex:
				int type = RingtoneManager.TYPE_RINGTONE;
				switch (requestCode) {
					case REQUEST_RINGTONE: {
						type = RingtoneManager.TYPE_RINGTONE;
						break;
					}
					case REQUEST_NOTIFICATION: {
						type = RingtoneManager.TYPE_NOTIFICATION;
						break;
					}
					case REQUEST_ALARM: {
						type = RingtoneManager.TYPE_ALARM;
						break;
					}
				}
				setRingtone(this.permissionTrackIndex, type);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed: a list the manager reports as EXPANDED is expanded
		// again, a SAVED one is reloaded with the 24-hour maximum age, and other states send
		// nothing.
		if (this.playlistExpandable) {
			AdHelper.reset();

			final PlaylistStatus status = Audio557471_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate. The dialog scroll offset is read from the live view
	 * and saved only while dialog 2 is shown, otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// remember track info dialog scroll position:
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START action, binds the cache service, and registers four
	 * local receivers, each only while its field is null, matching the nulling in onStop.
	 * updateProgressUi then shows the idle state until onServiceConnected refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent(
				"com.garmera.sabyangambus.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
			bindService(intent, Audio557471.this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// bindService returns false when binding fails, leaving cacheBound false so the next
			// onStart tries again.
			this.cacheBound = bindService(new Intent("com.garmera.sabyangambus.AudioCache.action.START", null, this,
				AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register local broadcast receivers:
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.broadcast.STATE_CHANGED");
			filter.addAction("com.garmera.sabyangambus.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garmera.sabyangambus.broadcast.POSITION_CHANGED");
			filter.addAction("com.garmera.sabyangambus.broadcast.TRACK_CHANGED");
			filter.addAction("com.garmera.sabyangambus.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garmera.sabyangambus.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		updateProgressUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds both services, unregisters every receiver and drops view
	 * references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save the playlist to local file system:
		if (this.playlistExpandable) {
			if (!Audio557471_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding, of a bind still pending too, resets bindRequested so that onStart binds again.
		if (this.serviceBound || this.bindRequested) {
			unbindService(serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// Dropping these makes the setters and updateProgressUi look the views up again after a
		// restart.
		this.trackTitleView = null;

		this.seekBar = null;
		stopRefreshIndicator();
		stopBlinking(); // the service connection starts it again if still paused
	}

	/**
	 * A background of -1 means no swatch colour; the foreground is passed on, and -1 there makes
	 * applyColors use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}
		applyColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Row tap from PlaylistAdapter; negative positions such as RecyclerView.NO_POSITION (-1) are
	 * ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean haveWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			haveWriteSettings = Settings.System.canWrite(this);
		}
		return haveWriteSettings;
	}

	/**
	 * True only with a bound cache service and a non-empty name whose resolved path exists on
	 * disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(this.cacheService.getItemFilePath(fileName)).exists();
	}

	// The sync runs again when the cache file or the list arrives; a running one is cancelled
	// first, as onStop does.
	private void startCacheSync() {
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference from its background
		// thread.
		this.cacheTask.activity = Audio557471.this;
		this.cacheTask.execute();
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
	 * Audio557471_playlist.json afterwards. A Playlist with the fixed id, current modes and owner
	 * class, but without loaded tracks, is stored with setCachedPlaylist before the service
	 * starts. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio557471_PlaylistManager.class);
		String id = "Audio557471/playlist_1000148_873070_557471";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = id;
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio557471_PlaylistManager.setCachedPlaylist(expandedPlaylist);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio557471_track_files);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio557471_track_titles);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio557471_track_descriptions);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio557471_track_types);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557471_playlist.json");
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
		startRefreshIndicator();
	}

	/**
	 * loadRepeatMode returns OFF as default whenever preferences exist, so the playlist and
	 * service branches apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// repeat mode stored in preferences takes precedence:
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			// otherwise use the repeat mode from the playlist or the service:
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * As with repeat mode, loadShuffleMode falls back to SEQUENTIAL, so the later branches apply
	 * only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// shuffle mode stored in preferences takes precedence:
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			// otherwise use the shuffle mode from the playlist or the service:
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; a null lastBadHtml matches no uri, so
	 * every stream is fetched.
	 */
	private boolean hasChangedHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * setRingtone checks this first and stops with a toast when storage is not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument; dismissing by
	 * back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * True when the service exists and its list is the same list as this screen's; it does not
	 * look at the player state, so a paused or stopped service on this list also counts.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSameList(this.audioService.getPlaylist());
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String repeatModeName = preferences.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored name must be a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String shuffleModeName = preferences.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Moves the list to index, takes the item from the adapter, and only with both an item and a
	 * service hands the list over and sends a PLAY intent with TRACK_INDEX. Without a bound
	 * connection it binds with the same intent and returns; onServiceConnected then refreshes the
	 * UI.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) this.playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
		AudioItem item = adapter == null? null:
			adapter.getItem(index);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoStart(false);
			Intent playIntent = new Intent(
				this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the view makes updateProgressUi write the new now-playing text instead of
			// keeping the old title.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(playIntent, Audio557471.this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * Preferences file holding repeat and shuffle modes; the list position goes to the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garmera.sabyangambus.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on first call, otherwise swaps in the current list, then scrolls to the
	 * saved position. With a service it plays a pending auto-play index, or track 0 when
	 * pendingRefresh is set, but only if the service is stopped or paused on a different list.
	 * Without a service these flags stay for onServiceConnected.
	 */
	private void refreshList() {
		if (this.recycler == null) return;
		RecyclerView.Adapter adapter = this.recycler.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio557471);
			this.recycler.setAdapter(adapter);
		} else {
			adapter = this.recycler.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (this.playlist == null) {
			return;
		}

		if (this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentList = this.playlist.isSameList(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && (!isCurrentList)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1; // disable further autoPlayTrack processing
				getIntent().removeExtra("AutoPlayTrack"); // a rotation must not auto-play again
			} else {
				if (!this.pendingRefresh) return;
				boolean isCurrentList = this.playlist.isSameList(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && (!isCurrentList)) {
					playTrack(0);
				}
			}
			this.pendingRefresh = false;
		}
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes to the activity's own preferences: the first fully visible row (0 when none is), and
	 * with a list its player state name and current index. commit writes synchronously.
	 */
	private void saveListPosition() {
		if (this.layoutManager == null) return;
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

		// save the scroll position:
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (this.playlist != null) {
					editor.putString("playerState",
						this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * First step: stores the request, then on OK opens the system write-settings screen for this
	 * package; returning from it lands in onActivityResult with WRITE_SETTINGS, which resumes the
	 * flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garmera.sabyangambus"));
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio557471.this.permissionRequestCode = -1;
						Audio557471.this.permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Audio557471.this.permissionRequestCode = -1;
				Audio557471.this.permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Passes the list to the manager through its static cache, set before startService, with only
	 * the file name in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.SAVE", null, this,
			Audio557471_PlaylistManager.class);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557471_playlist.json");
		Audio557471_PlaylistManager.setCachedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Checks in order: storage mounted, list present, valid index, not a live stream, and for
	 * TYPE_RINGTONE a phone radio; each failure shows a toast and stops. The work goes to
	 * SetRingtoneService with item, list folder and type; SetRingtoneReceiver is registered for
	 * its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(
				R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (this.playlist.isValidIndex(trackIndex)) {
			item = this.playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio()) {
			boolean isRingtone = type == RingtoneManager.TYPE_RINGTONE;
			if (isRingtone) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		setRingtoneIntent.putExtra("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * Looks the view up on first use and skips silently when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and this list, updates the indicator and persists it under
	 * REPEAT_MODE, which getRepeatMode then prefers; a toast appears only for a non-empty message,
	 * and menu selections pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		// cache the repeat mode in the playlist:
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update the state indicator:
		updateRepeatIndicator(repeatMode);

		// store the repeat mode in persistent preferences:
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show repeat mode toast:
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	/**
	 * Turning shuffle on shuffles this list, then shuffles the service's list only if its order
	 * differs from this one's, so a shared or identically ordered list is not shuffled twice.
	 * Turning it off only changes the mode field; no order is restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		// cache the shuffle mode in the playlist:
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null?
			this.audioService.getPlaylist(): null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update the state indicator:
		updateShuffleIndicator(shuffleMode);

		// store the shuffle mode in persistent preferences:
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// show "shuffle is on/off" toast:
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Called from an info-task listener or directly; clears the task state at once, then on the
	 * main thread removes the progress dialog, builds title and details, stores them in the
	 * trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
		// at this point, info task is done:
		this.infoTask = null;
		this.gettingTrackInfo = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					String shoutcastInfo;
					String titleInfo;
					// Identity comparison against the empty() instance; another info object is
					// formatted even when it holds no data.
					if (info == null || info == ShoutcastInfo.empty()) {
						titleInfo = item.title;
						shoutcastInfo = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");

						titleInfo = item.title;
						// With a song title the dialog title becomes the track title, two line
						// separators and the song title.
						if (info.getSongTitle().length() > 0) {
							titleInfo += lineSeparator;
							titleInfo += lineSeparator;
							titleInfo += info.getSongTitle();
						}

						// show shoutcast information in details field:
						shoutcastInfo = getString(info.status != 0?
							R.string.metadata_status_online: R.string.metadata_status_offline);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
							info.listeners, info.uniqueListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}

					// prepare track info for display in onPrepareDialog():
					Audio557471.this.trackInfoTitle = titleInfo;
					// Artist, album and year are cleared so their rows are hidden in the dialog.
					Audio557471.this.trackInfoArtist = "";
					Audio557471.this.trackInfoAlbum = "";
					Audio557471.this.trackInfoYear = "";
					Audio557471.this.trackInfoShoutcast = shoutcastInfo;
					Audio557471.this.trackInfoDescription = item.description;

					Audio557471.this.trackInfoScrollY = 0;

					// use showDialog instead of inflating dialog to get automatic rotation handling:
					Audio557471.this.showingTrackInfo = true;
					showDialog(2);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track-info view from the trackInfo fields.
	 */
	void populateTrackInfo() {
		if (!this.showingTrackInfo) return; // dialog data is not yet ready
		if (this.trackInfoView == null) return;

		// Each section shows its heading, divider and text only when its value is non-empty,
		// otherwise all three are hidden; a missing title shows track_has_no_title.
		TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
		if (text != null) {
			text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?
				this.trackInfoTitle:
				getString(R.string.track_has_no_title));
		}

		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
		if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(this.trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
		if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
			if (albumText != null) {
				albumText.setText(this.trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
			if (albumLine != null) albumLine.setVisibility(View.GONE);
			if (albumText != null) albumText.setVisibility(View.GONE);
		}

		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
			if (yearText != null) {
				yearText.setText(this.trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
			if (yearLine != null) yearLine.setVisibility(View.GONE);
			if (yearText != null) yearText.setVisibility(View.GONE);
		}

		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
		if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null) {
				shoutcastText.setText(this.trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		}

		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
		if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(this.trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				// restore the scroll position of the dialog:
				final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll runs after the new text is laid out; scrolling earlier
					// would be clamped to the old content height.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, Audio557471.this.trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears all dialog data and returns the scroll offset to the top.
	 */
	void resetTrackInfo() {
		this.trackInfoTitle = this.trackInfoAlbum = this.trackInfoArtist = this.trackInfoYear = null;
		this.trackInfoShoutcast = this.trackInfoDescription = null;
		this.trackInfoScrollY = 0;
	}

	void hideTrackInfoProgress() {
		removeDialog(3);
	}

	/**
	 * Sends a LOAD request with maxAge as MAX_AGE_MILLISECS; replies come as PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which the receiver answers by expanding.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.garmera.sabyangambus.Audio557471.PlaylistManager.action.LOAD",
			null, this, Audio557471_PlaylistManager.class);
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557471_playlist.json");
		intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Replaces the refresh item with the refresh_progress layout; before the menu exists it only
	 * sets startProgressPending for onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressPending = false;
		} else {
			this.startProgressPending = true;
		}
	}

	/**
	 * Needs the time view to have been looked up; the view is made visible since the blinker may
	 * have left it hidden.
	 */
	private void stopBlinking() {
		if (this.blinker == null) return;
		if (this.timeCurrentView == null) return;
		this.blinker.stop();
		this.timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void stopRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			// stop refresh animation:
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		// Clears any pending start too, so a menu created later does not start the spinner.
		this.startProgressPending = false;
	}

	// Makes the service use the given playlist, keeping the current track and player state.
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService == null || playlist == null) return;
		Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			// For the same list with different content, the service's current track is found in
			// the new list: by the service index if it still points at the service's current item,
			// else by item, then by uri. An index invalid in the new list leaves its current index
			// unchanged.
			if (!servicePlaylist.isEqualTo(this.playlist)) {
				// A different list returns before setPlaylist, so the service keeps its own list.
				if (!servicePlaylist.isSameList(playlist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null) {
						index = playlist.indexOf(current);
						if (index == -1) {
							index = playlist.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// The player state is copied whenever the service has a list, so rows show play or
			// pause markers correctly.
			playlist.playerState = this.audioService.getState();
		}
		this.audioService.setPlaylist(playlist);
		this.audioService.retryCount = 0;
	}

	/**
	 * Re-finds the seek bar each time. With no service or another list everything resets to zero
	 * and Play; otherwise the seek range is the track duration, the title refreshes only when
	 * unknown or the placeholder, times are set, and the once-a-second updater starts while
	 * playing.
	 */
	private void updateProgressUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar == null) return;
		if (this.audioService == null || !isPlayingPlaylist()) {
			// service is not running or is playing a different track list:
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			// Until the service and the list are known, a status restored after a rotation stays.
			if (this.audioService != null && this.playlist != null || this.statusText == null) {
				setTrackTitle(getString(R.string.no_track));
			}
			stopBlinking(); // stop pause blink if paused
			RecyclerView.Adapter adapter = this.recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());
			if (this.trackTitleView == null ||
				this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(this.audioService.getNowPlayingText());
			}
			int position = this.audioService.getCurrentPosition();
			String time;
			if (position != -1) {
				this.seekBar.setProgress(position);
				time = TimeFormat.format(position);
			} else {
				this.seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);
			position = this.audioService.getDuration();
			// A duration of -1 from the service shows 0:00.
			time = position != -1? TimeFormat.format(position): "0:00";
			setTotalTimeText(time);
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		// Reinstalled on every call; the listener always reads the current audioService field.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress calls from the updater also fire this callback, so only user drags
				// seek the player.
				if (!fromUser) return;
				if (Audio557471.this.audioService == null) return;
				if (isPlayingPlaylist()) Audio557471.this.audioService.seekTo(progress);
				setCurrentTimeText(TimeFormat.format(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * Shows the Pause button while playing, otherwise the Play button.
	 *
	 * @param playing whether the service is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this list; a service playing another
		// list still shows Play here.
		boolean isEnabled = playing && isPlayingPlaylist();
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) {
			if (isEnabled) this.playButton.setVisibility(View.GONE);
			else this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (isEnabled) this.pauseButton.setVisibility(View.VISIBLE);
			else this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL resets the drawable
	 * and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = this.inactiveTint;
					break;
				}
				case SHUFFLE:
				{
					tint = this.accentTint;
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
					tint = this.inactiveTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_one_black_24dp));
					tint = this.accentTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tint = this.accentTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * -1 takes the primary colour of the toolbar theme, leaving accentTint unchanged when no theme
	 * is set; any other value is used as is. Play, pause, prev, next and the time and title texts
	 * get the accent; shuffle and repeat get the inactive tint until their indicators are updated.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.accentTint = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, theme));
			}
		} else {
			this.accentTint = accentColor;
		}

		// inactive tint is derived from the toolbar theme:
		this.inactiveTint = this.accentTint;

		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveTint = ThemeAttrs.getInactiveColor(
				ThemeAttrs.getThemedContext(this, theme), this.accentTint);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentTint);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garmera.sabyangambus.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the player, off the main thread. For
	 * each item with a ready entry: a missing file flags it unavailable; a DOWNLOADED entry
	 * becomes available or reverts to NONE; QUEUED items start downloading when caching is on;
	 * PLAYING or STREAMING entries not current become STOPPED. The current item then takes its
	 * state from the service. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio557471 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean streamingAllowed = DownloadPolicy.isStreamingAllowed();
				boolean cachingEnabled = DownloadPolicy.isCachingEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentList = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
					// When the service holds another list, every PLAYING or STREAMING entry here
					// is reset below regardless of isCurrentItem.
					AudioItem current = isCurrentList? this.activity.audioService.getCurrentItem(): AudioItem.empty();
					int size = this.activity.playlist.size();
					for (int position = 0; position < size; position++) {
						if (isCancelled()) break;
						AudioItem item = this.activity.playlist.getItem(position);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.matches(current);
							if (this.activity.cacheService.isItemReady(fromUri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.available) {
									// Without streaming allowed, haveCachedFile is false even when
									// the file exists, so the entry is flagged unavailable.
									boolean haveCachedFile = streamingAllowed && this.activity.cachedFileExists(cacheItem.fileName);
									if (!haveCachedFile) {
										// cached file was deleted:
										this.activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean haveCachedFile = streamingAllowed && this.activity.cachedFileExists(cacheItem.fileName);
									if (haveCachedFile) {
										this.activity.cacheService.setItemFlag(fromUri, true);
									} else {
										// downloaded file was deleted - revert to NONE state:
										this.activity.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								if (cachingEnabled && cacheStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											this.activity.cacheService.startDownload(item.uri);
										}
									}
								} else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
									if (!isCurrentList || !isCurrentItem) {
										this.activity.cacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							if (isCurrentList && isCurrentItem) {
								CacheItem.Status newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else if (this.activity.audioService.isPaused()) {
									newStatus = CacheItem.Status.PAUSED;
								} else {
									// A stopped or preparing service leaves the current item's
									// status as set above.
									continue;
								}
								this.activity.cacheService.setItemStatus(fromUri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are left alone.
					int size = this.activity.playlist.size();
					for (int position = 0; position < size; position++) {
						if (isCancelled()) break;
						AudioItem item = this.activity.playlist.getItem(position);
						if (item == null) continue;
						String fromUri = item.uri;
						if (this.activity.cacheService.isItemReady(fromUri)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.available) {
								boolean haveCachedFile = streamingAllowed && this.activity.cachedFileExists(cacheItem.fileName);
								if (!haveCachedFile) {
									// cached file was deleted:
									this.activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean haveCachedFile = streamingAllowed && this.activity.cachedFileExists(cacheItem.fileName);
								if (haveCachedFile) {
									this.activity.cacheService.setItemFlag(fromUri, true);
								} else {
									// downloaded file was deleted - revert to NONE state:
									this.activity.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && this.activity.recycler != null) {
				RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// This class handles messages sent from AudioService:
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this list, so playback of another
			// list does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.garmera.sabyangambus.broadcast.STATE_CHANGED".equals(action)) {
				String currentStateName = intent.getStringExtra("com.garmera.sabyangambus.extra.STATE");
				intent.getIntExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a State name.
				switch (AudioService.State.valueOf(currentStateName)) {
					case Stopped:
					{
						if (Audio557471.this.seekBar == null) {
							Audio557471.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (Audio557471.this.seekBar != null) Audio557471.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						Audio557471.this.stopBlinking(); // stop pause blink if paused
						if (Audio557471.this.statusText != null && !Audio557471.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if (Audio557471.this.audioService != null) {
							setTrackTitle(Audio557471.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						Audio557471.this.stopBlinking(); // stop pause blink if paused
						if (Audio557471.this.seekBar != null) Audio557471.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updateProgressUi();
						updatePlayPauseButtons(true);
						Audio557471.this.stopBlinking(); // stop pause blink if paused
						break;
					}
					// Paused starts the blink; the other states stop it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (Audio557471.this.blinker != null) Audio557471.this.blinker.start();
						break;
					}
				}
				// Rows are redrawn after every state change so their play markers follow.
				RecyclerView.Adapter adapter = Audio557471.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garmera.sabyangambus.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio557471.this.seekBar == null) return;
				int position = intent.getIntExtra("com.garmera.sabyangambus.extra.SEEK_POSITION", 0);
				Audio557471.this.seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else if ("com.garmera.sabyangambus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.garmera.sabyangambus.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// while stopped, clear the displayed track title:
					if (Audio557471.this.audioService != null) {
						AudioService.State broadcastState = Audio557471.this.audioService.getState();
						if (broadcastState == AudioService.State.Stopped) {
							if (Audio557471.this.statusText != null &&
								!Audio557471.this.statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.garmera.sabyangambus.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.garmera.sabyangambus.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.garmera.sabyangambus.extra.ERROR_MESSAGE");
				if (statusMessage != null) setTrackTitle(statusMessage);
			}
		}
	}

	/**
	 * Any LOADED broadcast from the cache service reruns the sync, cancelling one in progress.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * Handles replies to load, expand and save requests. LOADED and EXPANDED take the manager's
	 * cached list, apply stored modes, sync it into the service, refresh rows and indicators and
	 * rerun the cache sync; LOADED also saves the list and refreshes progress and blink, EXPANDED
	 * stops the spinner. NOT_LOADED falls back to expanding; ERROR stops the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the same list as the old one; then the service gets the new list after
				// syncServicePlaylist.
				boolean isCurrentList = Audio557471.this.audioService != null &&
					(Audio557471.this.audioService.getPlaylist() == null ||
					Audio557471.this.audioService.getPlaylist().isSameList(Audio557471.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode(); // loads saved mode from stored preferences
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio557471_PlaylistManager.getCachedPlaylist();
				if (playlist != null) {
					Audio557471.this.playlist = playlist;
					Audio557471.this.playlist.repeatMode = repeatMode;
					Audio557471.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio557471.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentList) {
						Audio557471.this.audioService.setPlaylist(Audio557471.this.playlist);
						Audio557471.this.audioService.retryCount = 0;
					}
					updateProgressUi();
					// Restarts the blink when the service was already paused on this list.
					if (Audio557471.this.audioService != null && isPlayingPlaylist()) {
						if (Audio557471.this.audioService.getState() == AudioService.State.Paused) {
							if (Audio557471.this.blinker != null) Audio557471.this.blinker.start();
						}
					}
					startCacheSync();
				}
			} else if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = Audio557471.this.audioService != null &&
					(Audio557471.this.audioService.getPlaylist() == null ||
					Audio557471.this.audioService.getPlaylist().isSameList(Audio557471.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode(); // loads saved mode from stored preferences
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio557471_PlaylistManager.getCachedPlaylist();
				if (playlist != null) {
					Audio557471.this.playlist = playlist;
					Audio557471.this.playlist.repeatMode = repeatMode;
					Audio557471.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio557471.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentList) {
						Audio557471.this.audioService.setPlaylist(Audio557471.this.playlist);
						Audio557471.this.audioService.retryCount = 0;
					}
					startCacheSync();
				}
				stopRefreshIndicator();
			} else if (!"com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garmera.sabyangambus.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
						{
							stopRefreshIndicator();
							break;
						}
					}
				}
			}
		}
	}
}
