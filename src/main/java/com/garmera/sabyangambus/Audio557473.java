/*
 * Runs a screen that lists the tracks of one fixed playlist and controls their playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and stored progress. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio557473_PlaylistManager. That manager answers with local broadcasts that replace
 * the Playlist here and pass it to the service through syncServicePlaylist. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves the list, cancels the
 * cache sync and undoes those bindings and registrations. Context menu groups carry the action and
 * item ids carry the track index, which drive playback, downloads, sharing, track-info lookups and
 * the two-step permission flow for setting a ringtone, notification or alarm sound. Shuffle and
 * repeat modes are persisted in shared preferences and read back first wherever an effective mode
 * is needed.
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

/**
 * Acts as its own click listener for the control bar and as both track listeners handed to
 * PlaylistAdapter in refreshPlaylistAdapter, so taps and long presses on rows arrive in
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio557473 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The single running cache sync. startCacheSync cancels it before replacing it, and onStop
     * cancels and clears it, so at most one sync runs against the cache service at a time.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Set in cacheConnection from the binder; while it is null, download, delete and progress
     * actions fall back to startService intents or are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController cacheController;
    /**
     * Obtained through the binder's serviceReference when playerConnection connects and nulled in
     * onDestroy; every use checks for null first because a bind may still be pending.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. Broadcasts from the playlist manager replace it
     * wholesale, and playerConnection swaps in the service's own instance when both hold the same
     * list, so later changes then reach the service directly.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. It is used
     * once, by whichever of refreshPlaylistAdapter or playerConnection first has both a list and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides loading in
     * onCreate, saving in onStop and reloading in onRestart, and it is kept in the saved instance
     * state across rotation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the list and the service are both known, unless an
     * autoPlayTrack request is handled first; each consumer clears it.
     */
    private boolean pendingAutoPlay;

    /**
     * Request codes for the storage permission request, also used as the parked sound type in
     * permissionRequestCode. setSoundWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
     */
    public static final int RINGTONE_CODE = 1;
    public static final int NOTIFICATION_CODE = 2;
    public static final int ALARM_CODE = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult reacts only to this code.
     */
    public static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs shown with showDialog: the finished track-info view and the
     * indeterminate progress shown while metadata is read.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list
     * position uses getPreferences instead, which is a separate per-activity file.
     */
    private static final String prefsName = "com.garmera.sabyangambus.AudioActivity";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of stacking
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTheme derives both colors from the toolbar theme or from a
     * palette color.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by playerConnection; serviceStarting marks a bind already requested, so
     * onStart and playTrackAt do not call bindService twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu and the share option; all start enabled and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Views looked up on first use and cached. onStop clears trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blinker on each tick to flash the current-time label while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata task
     * callbacks run on the UI thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track-info dialog. They are kept in fields so onSaveInstanceState can carry
     * them across rotation and onPrepareDialog can fill the view again through populateTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; populateTrackInfo and onSaveInstanceState read the scroll
     * position and texts from it.
     */
    private View trackInfoView;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and it is passed to the share text
     * fallback.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * A sound request parked while permissions are requested; both are -1 when nothing is pending.
     * Every refusal, cancel and finished result resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Item whose metadata is being read. It is saved as a parcelable, so after rotation onCreate
     * treats the track-info dialog as active and the managed progress dialog starts the lookup
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask metadataTask;
    /**
     * Restored from the saved state and compared in isDifferentFromLastBad; a live stream whose
     * URI equals it skips the stream lookup and shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitleText. It is saved across rotation so the title survives
     * before the service reconnects.
     */
    private String statusText;
    /**
     * The refresh action item from the options menu, null when the menu is not built or has no
     * refresh action. startProgressWhenReady records a spinner request made before the item
     * existed, and needRefreshAction decides whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    protected LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered; onStart creates and registers the null
     * ones, and onStop unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Parks the request in permissionRequestCode and pendingTrackIndex first, because the outcome
     * may arrive later in onRequestPermissionsResult. If storage access is already granted, the
     * sound is applied at once and the parked request is cleared. Otherwise the permission is
     * requested, with an explanation dialog first when the platform says a rationale is due;
     * declining or cancelling that dialog drops the parked request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked code doubles as the request code, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio557473.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The sound type is the request code here too; for example NOTIFICATION_CODE 2
                // returns to the NOTIFICATION_CODE case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request code to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values do nothing.
            switch (type) {
                case RINGTONE_CODE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CODE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CODE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No permission callback follows on this path, so the parked request is cleared here.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Marks the index current in the local list and, when the adapter has an item at that index
     * and the service is known, hands the list to the service and sends it a play intent for that
     * index. With no service yet, only the local index changes and nothing is played.
     */
    private void playTrackAt(int trackIndex)
    {
        // Set before the service checks, so the selection is kept even when no play intent can be
        // sent.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null)) {
            // The service always gets the local list before the play intent, so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            // The action and class are read from the bound service itself, so the intent reaches
            // the same service class that is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null title view makes updateSeekBarAndControls write the service's now-playing
            // text instead of keeping the old status.
            trackTitleView = null;
            // A new bind calls updateSeekBarAndControls from playerConnection once connected; an
            // existing bind refreshes the controls now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // A negative index means no row was chosen and is ignored.
        if (trackIndex < 0)
            return;
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // An out-of-range index or a missing list gives no menu entries.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids name the action and the item id carries the track index;
            // onContextItemSelected switches on the group. Group 6 opens track info.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs a phone radio, since hasTelephony is false only when the
        // device reports no phone type.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // The item id is the track index, as set in onCreateTrackContextMenu. A -1 id is not one of ours
        // and goes to the superclass.
        final int trackIndex = mi.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(mi);

        // Groups 1 to 4 and 6 match the entries added in onCreateTrackContextMenu; groups 11 to 19
        // are handled as well, and any other group goes to the superclass.
        switch(mi.getGroupId()) {

            // set as ringtone
            case 1:
            {
                // Write-settings access is checked first. Without it, requestWriteSettings parks
                // the request and onActivityResult resumes it into setSoundWithPermission, which
                // then handles storage access.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_CODE, trackIndex);
                    } else {
                        requestWriteSettings(RINGTONE_CODE, trackIndex);
                    }
                }
                break;
            }

            // set as notification sound
            case 2:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_CODE, trackIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_CODE, trackIndex);
                    }
                }
                break;
            }

            // set as alarm sound
            case 3:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_CODE, trackIndex);
                    } else {
                        requestWriteSettings(ALARM_CODE, trackIndex);
                    }
                }
                break;
            }

            // share
            case 4:
            {
                // Shares the text from buildNowPlayingText as plain text; a missing list or item
                // shows an error toast and nothing is sent.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // Falls back to the app's own share text when the built text is empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getShareText(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }

            // track info
            case 6:
            {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual metadata lookup for pendingTrackItem.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // download and play when finished
            case 11:
            {
                // Download then play: builds a deferred play intent for AudioService and hands it
                // to the cache, which can fire it once the download ends. Live streams and items
                // that cannot be downloaded are skipped.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, because
                        // PendingIntents that differ only in their extras are treated as the same
                        // intent.
                        final int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.garmera.sabyangambus.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_ID", currentPlaylist.id);
                        // The play intent carries the list id, the manager's action prefix and a
                        // service PendingIntent that loads the saved playlist JSON, so the service
                        // has what it needs to rebuild the list.
                        playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557473_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.garmera.sabyangambus.extra.TITLE", title);
                        Intent loadIntent = Audio557473_PlaylistManager.createLoadIntent(this, "Audio557473_playlist.json");
                        playIntent.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent with the same URI, the autoplay flag and
                            // the deferred play intent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.garmera.sabyangambus.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", item.uri);
                                intent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY", true);
                                intent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download
            case 12:
            {
                // Plain download with autoplay off; live streams and items that cannot be
                // downloaded are ignored.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.garmera.sabyangambus.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", item.uri);
                            intent.putExtra("com.garmera.sabyangambus.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }

            // cancel download
            case 13:
            {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            }

            // play
            case 14:
            case 15:
            {
                // Groups 14 and 15 both start playback of the chosen track.
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // pause
            case 16:
            {
                // Pause and stop apply only when the service is playing this same playlist and the
                // index is its current track, so they never interrupt another list.
                if ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // stop
            case 17:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // rewind
            case 18:
            {
                // For the service's current track of this list, it seeks to 0 and resets the
                // stored progress. For any other track, it only resets the stored progress, which
                // needs the cache service. Example: rewinding track 3 while track 5 plays only
                // zeroes track 3's stored progress. The list is redrawn when anything changed.
                boolean updateList = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // delete download
            case 19:
            {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.garmera.sabyangambus.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmera.sabyangambus.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheItem(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(mi);
        }
        // Every handled group consumes the event, even when a guard made it do nothing.
        return true;
    }

    /**
     * Yields "audio_event": the fixed prefix lowercased plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. If access was granted and a sound
        // request is parked, it moves on to the storage permission step; if access was refused,
        // the parked request is dropped. The superclass still receives every result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // Dispatches on the clicked view's id; the buttons were wired in onCreate.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null)
            {
                // Play always hands the local list to the service and plays its current index, or
                // index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
            {
                // Pause and stop go to whatever the service is playing, without checking that it
                // holds this list.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this list, the service steps back itself. Otherwise only the
            // local current index moves and the rows redraw, and nothing starts playing.
            if (isPlayingThisPlaylist()) {

                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {

                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is the advance mode for a user-driven step, as opposed to automatic
                // advance.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives the bound AudioService and reconciles it with the local list: controls, blink
     * state, the shared list instance, a pending autoplay and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceReference, which may already be
            // cleared, so audioService can still be null here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // A service paused on this list starts the blinking time label straight away.
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one adopts the local list. One already
                // holding the same list keeps its instance, which then replaces the local one and
                // is given to the adapter, so both share one Playlist object.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Autoplay here follows the same rule as refreshPlaylistAdapter; the request is
                // consumed even when nothing starts.
                if (autoPlayTrack >= 0) {
                    // As in refreshPlaylistAdapter: only a stopped service, or one paused on
                    // another list.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    getIntent().removeExtra("AutoPlayTrack"); // a rotation must not auto-play again
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn because the effective modes may now come from the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service must be set before the calls below, which use it directly.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the service at the shared cache file, merges in this activity's own cache
            // file, and then runs a sync so item flags are checked against the files on disk.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio557473_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Forget the cache controller once the service disconnects.
            cacheController = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label by the blinkVisible flag, then flips the
     * flag. It is started when the service pauses and stopped by resetBlink, which leaves the
     * label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {

                @Override
                public void run() {
                    if (currentTimeView != null) {

                        if (blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service position and reposts itself every second while the service is playing. A
     * position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Keep updating while the service is playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }

    };

    /**
     * Called from metadata task callbacks and error paths. It clears the task and the pending item
     * at once, then posts the rest to the UI thread through handler, where the progress dialog is
     * removed and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The song title line and the listener block are added only for non-empty
                    // shoutcast data. Artist, album and year are always blanked, so those sections
                    // stay hidden.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String line = System.getProperty("line.separator");
                        // Example: title "Radio X" with song title "Song" gives "Radio X", two
                        // line separators, then "Song".
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + line + line + shoutcastInfo.getSongTitle() : item.title);
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online. The block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        sb.append(getString((shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)))
                                .append(line)
                                .append(getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.listeners,
                                        shoutcastInfo.uniqueListeners))
                                .append(line)
                                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(line)
                                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(line)
                                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog call populateTrackInfo, which reads the
                    // fields set just above.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info view from the trackInfo fields.
     */
    void populateTrackInfo() {
        // Does nothing unless the dialog is flagged as showing and its view has been inflated.
        if (showingTrackInfo && (trackInfoView != null)) {
            boolean visible = true;
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title shows the track_has_no_title text instead.
                visible = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0));
                title.setText((visible ? trackInfoTitle : getString(R.string.track_has_no_title)));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section of heading, divider line and text is shown only for non-empty text and
            // otherwise set to GONE, so no empty heading appears. Album, year, shoutcast and
            // description below repeat this pattern.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artist != null)
                    artist.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (album != null)
                    album.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (year != null)
                    year.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the view has laid out the new
                        // description text; this restores the offset saved across rotation.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        }
                        );
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (description != null)
                    description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears every dialog text field and the saved scroll offset.
     */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    void hideTrackInfoProgress() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, adds the URI for web
     * items, and wraps the result in the listening_to string. Example: title "Song", no album,
     * artist "A", year "1999" gives "Song (A, 1999)". With no title, the bare URI is used instead;
     * with a null item the wrapped text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = (item.title != null ? item.title : "");
            if (trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album == null) album = "";
                if (artist == null) artist = "";
                if (year == null) year = "";

                boolean hasAlbum = (album.length() > 0);
                boolean hasArtist = (artist.length() > 0);
                boolean hasYear = (year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // present, and the parts are joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Only items with a web URI append it; local assets and files would expose a local
                // path.
                if (item.hasWebUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackTitle = item.uri;
            }
            nowPlayingText = trackTitle;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and give it the inactive color; SHUFFLE only
     * recolors with the active color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and persists it. The service's
     * list is not shuffled a second time when it already has the local list's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Choosing SHUFFLE reshuffles the local list every time, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local list to compare against, the service list is always reshuffled.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so getSavedShuffleMode can parse it back with valueOf;
                // commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            switch (repeatMode)
            {
                // This block has no break, so an unknown mode falls through to the OFF case.
                default: {
                }

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local list, then to the indicator, and
     * persists it under REPEAT_MODE by name.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * holds this list; playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the cached file with the given name exists on disk.
    boolean isCachedFilePresent(String fileName)
    {
        // A missing cache service or an empty or null file name counts as no file; otherwise the
        // path comes from the service and is checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service already equals the local list, only the player state is copied. For a
        // different list it returns early, and the service keeps its list. For the same list, the
        // new list's current index is set to the track the service is playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameList(newPlaylist))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // URI, and -1 when the service has no item.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or after the index was matched; the service
            // adopts the new list with a fresh retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks up the seek bar again and refreshes every control from the service. When there is no
     * service, or the service plays another list, everything is zeroed, no_track is shown and the
     * blink stops. Otherwise it sets the maximum, the position, both times and the title, and
     * starts polling while the service plays.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Until the service and the list are known, a status restored after a rotation stays.
            if (((audioService != null) && (playlist != null)) || (statusText == null))
                setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The seek bar range is the track duration, so progress values are positions on the
            // same scale the service reports.
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when the title view is not
            // cached, or the status is unknown or still no_track, so an error text stays visible.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                setTrackTitleText(audioService.getNowPlayingText());
            String position;
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                position = TimeFormat.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                position = "0:00";
            }
            setCurrentTimeText(position);
            int duration = audioService.getDuration();
            String durationStr;
            if (duration != -1)
                durationStr = TimeFormat.format(duration);
            else
                durationStr = "0:00";
            setTotalTimeText(durationStr);
            // Keep updating while the service is playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(seekUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // Reinstalled on every refresh. Dragging moves the playback position only when the service
        // holds this list, but the time label always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ((fromUser) && (audioService != null)) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Means the service holds this list, whether or not audio is running; false when the service
     * is not connected.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
            return false;
        return ((playlist != null) && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier releases have no such runtime
        // check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Parks the sound request, then explains why the system write-settings screen is needed.
     * Confirming opens that screen, and declining or cancelling drops the parked request.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the settings page of this app only; the
                                // result returns to onActivityResult with
                                // REQUEST_CODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.garmera.sabyangambus"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio557473.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                Audio557473.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio557473.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager leaves the answer
     * true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE){
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Empty or null messages show nothing. The single Toast is created on first use with an empty
     * text and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette color: the active color becomes the toolbar theme's primary color when a
     * theme is set, and otherwise keeps its value. The inactive color starts as the active one
     * and, with a theme, is derived from it. Play, pause, prev, next, the title and both times get
     * the active color; shuffle and repeat get the inactive one.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                activeIconColor = toolbarColor;
            }
        } else {
            activeIconColor = toolbarColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeIconColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeIconColor);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeIconColor);
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the list folder and the RingtoneManager type.
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The time labels and the title are looked up on first use; when the view is still missing the
     * text is dropped.
     */
    private void setCurrentTimeText(String progress) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(progress);
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    private void setTrackTitleText(String title) {
        // The status is stored even when the view is missing, so onSaveInstanceState can still
        // carry it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops the blinker and leaves the time label visible; with no cached time label, it does
     * nothing.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the options menu exists, only the request is recorded; onCreateOptionsMenu starts the
     * spinner when startProgressWhenReady is set.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Runs the sync again when the cache file or the list arrives; a running one is cancelled
     * first, as onStop does.
     */
    private void startCacheSync() {
        // The new task gets the activity before execute, because doInBackground reads this
        // activity's fields directly.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio557473.this;
        cacheTask.execute();
    }

    /**
     * Registers a new playlist with the manager, carrying the list id, the current modes and the
     * owner class, then asks it to expand the track resource arrays into that list and save the
     * result to the JSON file. Completion arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garmera.sabyangambus.Audio557473.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557473_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio557473/playlist_1000148_873070_557473";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio557473_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557473_track_files);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557473_track_titles);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557473_track_descriptions);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557473_track_types);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557473_playlist.json");
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager saves whatever is set as its current playlist, so the local list is set just
     * before the SAVE intent.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.garmera.sabyangambus.Audio557473.PlaylistManager.action.SAVE", null,
                Audio557473.this, Audio557473_PlaylistManager.class);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557473_playlist.json");
        Audio557473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON if it is not older than maxAgeMillis. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.garmera.sabyangambus.Audio557473.PlaylistManager.action.LOAD", null,
                Audio557473.this, Audio557473_PlaylistManager.class);
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.FILENAME", "Audio557473_playlist.json");
        intent.putExtra("com.garmera.sabyangambus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Builds the controls and the list, restores the dialog and status state after rotation, reads
     * a requested autoplay track, then either loads, expands or builds the playlist, and finally
     * applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean wasShowingTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557473_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of the list when only item contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress counts as showing track info, which changes the load age
            // below.
            if (pendingTrackItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the saved status into the title at once, before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its saved file, and any
        // other list is built from the resource arrays and bound to the adapter at once.
        if (!Audio557473_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio557473_track_types, R.array.Audio557473_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload if older than 24 hours, unless the track info dialog is being shown.
                long maxAgeMillis = 24L * 3600L * 1000L;
                if (showingTrackInfo || wasShowingTrackInfo)
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio557473/playlist_1000148_873070_557473";
                builder = builder.loadTracks(
                        this,
                        R.array.Audio557473_track_files,
                        R.array.Audio557473_track_titles,
                        R.array.Audio557473_track_descriptions,
                        R.array.Audio557473_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // PlaylistManager is busy loading or expanding the playlist.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio557473_track_types, R.array.Audio557473_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio557473_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Gives the controls their first colors from the theme; onToolbarSwatchReady later
        // repaints them with palette colors.
        applyToolbarTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags the retained configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view here, since the field only holds the
        // value from the last restore.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means no muted color, so the control bar keeps its background; the vibrant color,
        // even -1, goes to applyToolbarTheme.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(vibrantColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The view is kept in trackInfoView so populateTrackInfo and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    // Both OK and cancel clear showingTrackInfo, so a later
                                    // rotation does not bring the dialog back.
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running lookup and forgets the
                        // item. With no task, the dialog is only dismissed by the cancel itself.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                populateTrackInfo();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Each time the progress dialog is shown, a lookup starts for pendingTrackItem.
                // Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
                // descriptor, and everything else uses FileInfoTask; all report to
                // showTrackInfoDialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml is not queried and gets empty
                        // stream info at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new InfoTask.OnInfoReadyListener() {
                                @Override
                                public void onInfoReady(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfoDialog(item, shoutcastInfo);
                                }
                            });
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        InfoTask.OnInfoReadyListener listener = new InfoTask.OnInfoReadyListener() {
                            @Override
                            public void onInfoReady(ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(item, shoutcastInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // The asset path is the list folder plus the URI when a folder is
                                // set; for example folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to read, the progress dialog is removed on the next loop
                    // instead of waiting forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = true;
        int id = mi.getItemId();
        // Options handled here set handled; shuffle items set the mode but leave handled false, so
        // the superclass also sees them.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a list; without one they pass to the superclass unhandled.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio557473.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, because refreshPlaylistAdapter restores it
            // after the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String shareText = "";
            // With a service track, the text is "listening to" the service's now-playing text plus
            // the URI for web items. Otherwise the local list's current item is described. An
            // empty result falls back to the app's share text.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The title is skipped when it is the "no track" placeholder; the URI is still
                // appended for items with a web URI.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && item.hasWebUri()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppInfo.getShareText(this, accentColor));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
        } else {
            handled = false;
        }
        // Unhandled items, and handled ones alike for the shuffle entries, fall through to the
        // superclass.
        return (handled || super.onOptionsItemSelected(mi));
    }

    /**
     * The saved preference wins. It is read with a default, so the list, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle mode: saved preference, then the list, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A missing PLAYLIST_MODE entry yields SEQUENTIAL through the default name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * A missing REPEAT_MODE entry yields OFF through the default name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater applicationActivityInflater = getMenuInflater();
        applicationActivityInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon when sharing is on, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now on that item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(applicationActivityInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective shuffle and repeat modes each time
        // the menu opens; an unknown repeat mode checks OFF.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                mi = sm.findItem((getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                mi = sm.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 apply the parked sound for the parked track when the first result is
        // granted; other codes go to the superclass.
        switch (permissionCode) {

            case RINGTONE_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, granted or not, and also for codes
        // that are not ours.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an expanded list is expanded again, and a
        // saved one is reloaded if older than 24 hours.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio557473_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);    // 24 hours
        }
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its list, then restores the
     * saved scroll position and handles a pending autoplay once both list and service exist.
     */
    void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter
                (this, this, this, playlist, R.layout.audio_list_row_audio557473));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                boolean needStart = false;
                // Autoplay starts when the service is stopped, or paused on another list; a service
                // paused on this same list, or playing, is left alone. Either way the request is
                // consumed.
                if (audioService.isStopped())
                    needStart = true;
                else if (audioService.isPaused()) {
                    if (!isSamePlaylist)
                        needStart = true;
                }
                if (needStart)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                getIntent().removeExtra("AutoPlayTrack"); // a rotation must not auto-play again
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // Same start rule as above, but always from track 0.
                boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                boolean needStart = false;
                if (audioService.isStopped())
                    needStart = true;
                else if (audioService.isPaused()) {
                    if (!isSamePlaylist)
                        needStart = true;
                }
                if (needStart)
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the list's player state
     * and current index, in the activity's private preferences; commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Opens the shared preference file named by prefsName, which holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences(prefsName, Context.MODE_PRIVATE); }

    /**
     * Binds the audio service unless a bind is already in place or pending, binds the cache
     * service, registers any receiver that is not yet registered, and then refreshes the controls
     * from whatever is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                // The START action only binds; playback begins later with a play intent.
                final Intent intent = new Intent("com.garmera.sabyangambus.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
            bindService(new Intent("com.garmera.sabyangambus.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.broadcast.STATE_CHANGED");
            filter.addAction("com.garmera.sabyangambus.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garmera.sabyangambus.broadcast.POSITION_CHANGED");
            filter.addAction("com.garmera.sabyangambus.broadcast.TRACK_CHANGED");
            filter.addAction("com.garmera.sabyangambus.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmera.sabyangambus.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        updateSeekBarAndControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so an onRestart or refresh restores the same
        // scroll.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved unless the manager is already saving one.
        if (playlistExpandable && !Audio557473_PlaylistManager.isSaving(this))
            savePlaylist();
        // The cache sync is cancelled before the cache service is unbound, because it reads that
        // service on a background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached views are dropped so the next onStart looks them up again, and a running
        // spinner is removed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A pending metadata lookup is cancelled so its callback does not post dialogs for a
        // finished activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Compares each list item's cache entry on a background thread with the files on disk and with
     * the service state, and fixes flags and statuses. It returns whether anything changed, so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio557473 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean streamingAllowed = DownloadPolicy.isStreamingAllowed();
                boolean cachingEnabled = DownloadPolicy.isCachingEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is what each row is
                    // compared against.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An available entry whose file is gone, or with streaming not
                                // allowed, loses its flag. A downloaded entry gets flagged when its
                                // file exists and otherwise is reset to NONE.
                                if (cacheItem.available) {
                                    if (!(streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With caching enabled, a queued entry starts downloading, but
                                // only for downloadable items that are not live streams.
                                if (cachingEnabled && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.startDownload(item.uri);
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run; playback statuses are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (!(streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled or unchanged sync leaves the list as it is.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        // Called when an intent broadcast is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service holds another list, so that list's state
            // never shows here.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.garmera.sabyangambus.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.garmera.sabyangambus.extra.STATE");
                intent.getIntExtra("com.garmera.sabyangambus.extra.PLAYER_TYPE", 0);
                // The state travels as the enum name and is parsed back with valueOf.
                AudioService.State state = AudioService.State.valueOf(stateValue);
                switch (state) {

                    // Preparing shows the new title and the pause button and zeroes the position.
                    case Preparing: {
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }

                    case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            // Stopping blanks the title unless it already shows no_track.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;
                    }

                    case Playing:
                        // Playing refreshes every control, which also restarts the once-a-second
                        // position polling.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;

                }
                // Rows are redrawn after every state change, since they reflect the playing state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else if ("com.garmera.sabyangambus.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garmera.sabyangambus.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.garmera.sabyangambus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garmera.sabyangambus.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the service is stopped
                // and a status is shown is blanked, matching the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if (!"com.garmera.sabyangambus.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garmera.sabyangambus.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored; ERROR shows its message in the title when one is
                // present.
                String errorMessage = intent.getStringExtra("com.garmera.sabyangambus.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A cache LOADED broadcast starts a fresh sync, which cancels any running one first.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garmera.sabyangambus.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when an intent broadcast is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist while keeping the
            // effective modes, sync it into the service, rebind the adapter and redraw the
            // indicators. NOT_LOADED asks for an expansion; ERROR stops the spinner when the
            // status is ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = false;

                // Decided before the local list is replaced. A service with no list counts as
                // playing this one, so it is handed the new list below.
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = true;
                    if (oldPlaylist != null)
                        isPlayingThisPlaylist = oldPlaylist.isSameList(playlist);
                }
                // The modes are read before the swap, so the new list keeps the user's current
                // choices.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio557473_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded list is saved back at once, and the controls, blink state
                    // and cache flags are then refreshed for it.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarAndControls();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                    startCacheSync();
                }
            } else if ("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED: taken before the swap, and true when the service has no
                // list.
                boolean isPlayingThisPlaylist = false;

                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = true;
                    if (oldPlaylist != null)
                        isPlayingThisPlaylist = oldPlaylist.isSameList(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio557473_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a list came back.
                stopRefreshSpinner();
            } else if (!"com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garmera.sabyangambus.Audio557473.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.garmera.sabyangambus.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The status travels as an enum name; only ERROR_EXPANDING changes anything
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
