/*
 * Shows a Playlist in a RecyclerView and keeps each row's state icon current. The adapter reads
 * the shared playlist field; setPlaylist replaces it and rebinds every row. Each row shows a
 * track's title and description, and bindState chooses its icon from the player state or from the
 * download cache. While the RecyclerView is in a window, a local broadcast receiver redraws all
 * rows whenever the cache changes. Each TrackViewHolder sends taps to the click listener and
 * builds its row's context menu through createContextMenu, using the row's position at the time of
 * the event.
 */
package com.garmera.sabyangambus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks, one row each: title, description and the track's state. A tap
 * plays the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	/**
	 * The position comes from getAdapterPosition when the tap happens, so it is
	 * RecyclerView.NO_POSITION (-1) for a row that has no current position.
	 */
	public interface OnTrackClickListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/*
	 * Context menu groups; the screens' onContextItemSelected acts on them.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	/**
	 * The layout resource inflated for each row; TrackViewHolder looks up the views with ids
	 * title, description and state in it.
	 */
	private final int rowLayout;
	/**
	 * May be null; getItemCount then returns 0 and getItem returns null. It also supplies the
	 * current track and playerState that bindState and createContextMenu read.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context,
						   OnTrackClickListener clickListener,
						   OnTrackContextMenuListener menuListener,
						   Playlist playlist,
						   int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A new playlist can differ in size and order, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * Returns null for a position that is not in the list.
	 */
	public AudioItem getItem(int position)
	{
		// Checking isValidIndex first means a position such as -1 from getAdapterPosition returns
		// null before playlist.getItem is called.
		return playlist != null && playlist.isValidIndex(position)? playlist.getItem(position): null;
	}

	/**
	 * Rows show the download cache's states, so while the list is on screen every status change
	 * and every load the cache service broadcasts redraws them.
	 */
	private final View.OnAttachStateChangeListener cacheWatcher = new View.OnAttachStateChangeListener() {
		// A single receiver instance, so the object registered on attach is the same one
		// unregistered on detach.
		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The broadcast is not matched to a track here, so all rows are redrawn.
				notifyDataSetChanged();
			}
		};

		@Override
		public void onViewAttachedToWindow(View view)
		{
			IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garmera.sabyangambus.AudioCache.broadcast.LOADED");
			// An intent matches only if each of its categories is in the filter, so listing
			// CATEGORY_DEFAULT lets broadcasts that carry it through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		}

		@Override
		public void onViewDetachedFromWindow(View view)
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	};

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		recyclerView.addOnAttachStateChangeListener(cacheWatcher);
		// If the RecyclerView is already in a window, no attach event will arrive, so the receiver
		// is registered now.
		if(recyclerView.isAttachedToWindow())
		{
			cacheWatcher.onViewAttachedToWindow(recyclerView);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		recyclerView.removeOnAttachStateChangeListener(cacheWatcher);
		// The listener is removed first so a later window detach can't call it, and then the
		// registration is dropped because the adapter is leaving this RecyclerView.
		cacheWatcher.onViewDetachedFromWindow(recyclerView);
	}

	@Override
	public int getItemCount()
	{
		return playlist != null? playlist.size(): 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The parent supplies the layout params; attachToRoot is false because RecyclerView adds
		// the row itself.
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if(item == null)
		{
			// A position that is not in the list leaves the row showing what it was last bound to.
			return;
		}
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0?
			View.VISIBLE: View.GONE);
		bindState(holder.state, position, item);
	}

	/**
	 * The current track shows the player's state: play (dimmed while it does not play) or pause.
	 * Any other track shows its download state: the download image, dimmed while it downloads.
	 */
	private void bindState(ImageView state, int position, AudioItem item)
	{
		// Image 0 clears the icon, which is the case for a track that is not current and has no
		// cache entry that is queued, downloading or available.
		int image = 0;
		boolean dimmed = false;
		if(playlist.isCurrent(position))
		{
			boolean paused = playlist.playerState == AudioService.State.Paused;
			image = paused? R.drawable.ic_pause_black_24dp: R.drawable.ic_play_black_24dp;
			// For example, Paused shows pause at full alpha, Playing shows play at full alpha, and
			// Preparing or Stopped shows play dimmed.
			dimmed = !paused && playlist.playerState != AudioService.State.Playing;
		}
		else
		{
			CacheItem cacheItem = getCacheItem(item);
			if(cacheItem != null && (isDownloading(cacheItem) || isDownloaded(cacheItem)))
			{
				image = R.drawable.ic_file_download_black_24dp;
				// A queued or downloading entry is dimmed, while an available one that is not
				// downloading shows at full alpha.
				dimmed = isDownloading(cacheItem);
			}
		}
		state.setImageResource(image);
		state.setAlpha(dimmed? 0.4f: 1f);
	}

	/**
	 * The item's entry in the current download cache (CacheItem.empty() when it has none), or null
	 * while there is no current cache.
	 */
	private static CacheItem getCacheItem(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(AudioService.CACHE_FILE_NAME);
		return cache != null? cache.getItem(item.uri): null;
	}

	private static boolean isDownloading(CacheItem cacheItem)
	{
		return cacheItem.status == CacheItem.Status.QUEUED ||
			   cacheItem.status == CacheItem.Status.DOWNLOADING;
	}

	private static boolean isDownloaded(CacheItem cacheItem)
	{
		return cacheItem.available;
	}

	/**
	 * The listener's items come first, then the playback and download items that fit the row.
	 * Each item's id is the row's position.
	 */
	private void createContextMenu(ContextMenu menu, int position)
	{
		menuListener.onCreateTrackContextMenu(menu, position);
		AudioItem item = getItem(position);
		if(item == null)
		{
			return;
		}
		// A row that is not the current track is treated as Stopped, so besides any download item
		// it offers only Play.
		AudioService.State playerState = playlist.isCurrent(position)?
			playlist.playerState: AudioService.State.Stopped;
		boolean playing = playerState == AudioService.State.Playing;
		boolean paused = playerState == AudioService.State.Paused;
		boolean preparing = playerState == AudioService.State.Preparing;
		// For example, Playing gives Pause, Stop and Rewind; Paused gives Play, Stop and Rewind;
		// Preparing gives only Stop; Stopped gives only Play.
		if(!playing && !preparing)
		{
			menu.add(GROUP_PLAY, position, 0, R.string.play);
		}
		if(playing)
		{
			menu.add(GROUP_PAUSE, position, 0, R.string.pause);
		}
		if(playing || paused || preparing)
		{
			menu.add(GROUP_STOP, position, 0, R.string.stop);
		}
		if(playing || paused)
		{
			menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
		}
		CacheItem cacheItem = getCacheItem(item);
		// Only one download choice is offered: cancel, or else delete, or else the download pair,
		// and the pair appears only when isDownloadable is true.
		if(cacheItem != null && isDownloading(cacheItem))
		{
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		else if(cacheItem != null && isDownloaded(cacheItem))
		{
			menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
		}
		else if(item.isDownloadable())
		{
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
		}
	}

	public class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		/**
		 * Listeners are set once, when the holder is created, and read the position only when an
		 * event happens, so a holder reused for another row needs no new listeners.
		 */
		TrackViewHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			description = (TextView)view.findViewById(R.id.description);
			state = (ImageView)view.findViewById(R.id.state);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					clickListener.onTrackSelected(getAdapterPosition());
				}
			});
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					createContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
