package com.MELTEREL;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, description, and whether the track plays,
 * or else the state of its cached file. A row click goes to the ItemClickListener; a row's context
 * menu is built by the ContextMenuListener and then gets the playback and download items that
 * apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the row's adapter position, which is RecyclerView.NO_POSITION (-1) when the row is
     * no longer in the adapter.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Runs before this adapter adds the row's own items, so with Menu.NONE order its items come
     * first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The cache file every screen's rows read their cache states from
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * rowLayout must hold TextViews with the ids row_title, row_description and row_status.
     */
    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or the same one after it changed.
     */
    void setPlaylist(Playlist playlist) {
        // Every row is bound again, because changes are not tracked per track.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The track at the position, or null when there is none.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list shows no rows, so onBindViewHolder is never reached without
        // one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status;
        // Playing or paused on the current track takes precedence over the cache state of its
        // file.
        if (isPlaying(position)) {
            status = context.getString(R.string.status_playing);
        } else if (isPaused(position)) {
            status = context.getString(R.string.status_paused);
        } else {
            status = getStateLabel(getCacheItem(position).state);
        }
        holder.status.setText(status);
        // An empty label hides the view, so the row takes no space for a status.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private String getStateLabel(CacheItem.CacheState state) {
        switch (state) {
            case READY: return context.getString(R.string.status_ready);
            case QUEUED: return context.getString(R.string.status_queued);
            case DOWNLOADING: return context.getString(R.string.status_downloading);
            case DOWNLOADED: return context.getString(R.string.status_downloaded);
            case CANCELLED: return context.getString(R.string.status_cancelled);
            case ERROR: return context.getString(R.string.status_error);
            case STOPPED: return context.getString(R.string.status_stopped);
            case STREAMING: return context.getString(R.string.status_streaming);
            case PLAYING: return context.getString(R.string.status_playing);
            case PAUSED: return context.getString(R.string.status_paused);
            // Any state not listed gives "", which hides the status view.
            default: return "";
        }
    }

    private boolean isPlaying(int position) {
        // Preparing counts as playing, so while the track loads the row reads playing and the menu
        // offers pause.
        return playlist.isCurrentIndex(position) && (playlist.playerState == AudioService.PlaybackState.Playing || playlist.playerState == AudioService.PlaybackState.Preparing);
    }

    private boolean isPaused(int position) {
        return playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused;
    }

    private CacheItem getCacheItem(int position) {
        // The cache is looked up on every call; a missing cache or uri gives CacheItem.empty().
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        String uri = playlist.getUri(position);
        return cache != null && uri != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Adds the playback and download items that apply to the row, in the groups the screens handle:
     * 11 download and play, 12 download, 13 cancel the download, 14 play, 15 resume, 16 pause,
     * 17 stop, 18 play from the start, 19 delete the download. The item id is the position.
     */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A position without a track, such as NO_POSITION, adds nothing; the listener's items
        // stay.
        if (item == null) return;
        if (isPlaying(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (isPaused(position)) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        CacheItem cacheItem = getCacheItem(position);
        // Stop is offered only for the current track.
        if (isPlaying(position) || isPaused(position)) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        } else if (cacheItem.progress > 0) {
            // The track remembers where it stopped; this starts it over
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        // Local tracks and live streams get no download items.
        if (!item.isRemote() || item.type.isLiveStream()) return;
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        } else {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be NO_POSITION while the row is being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            addRowItems(menu, position);
        }
    }
}
