/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. The adapter keeps the
 * playlist, which setPlaylist swaps before rebinding every row. onCreateViewHolder inflates the
 * given layout into a RowHolder, which sends taps and long presses back through the adapter. Both
 * binding and the menu read the player state only for the playlist's current index, so every other
 * row counts as Stopped. On a long press the screen's listener fills the menu first, then
 * addTrackMenuItems appends the track entries, each with the row position as its item id.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, description and the play state of the
 * current row. A tap goes to the ItemClickListener. A long press opens the row's context menu:
 * the ContextMenuListener fills it, then the adapter adds the download and playback entries (groups 11-19) that fit the track's cache status; the screen's
 * onContextItemSelected handles them, with the row position as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Gets the adapter position of the tapped row; turning it into a track through getItem is left
     * to the listener.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Called before addTrackMenuItems, so the entries it adds come before the track entries in the
     * menu.
     */
    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups, as the screens' onContextItemSelected decode them
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_REWIND = 18;
    static final int GROUP_REMOVE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; RowHolder looks up row_title, row_description and row_play_state in
     * it.
     */
    private final int rowLayoutRes;
    /**
     * May be null: getItem and getItemCount then report no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and in current index.
        notifyDataSetChanged();
    }

    /**
     * @return the track of the row, or null when there is no playlist or no such row
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // A null item clears the texts rather than leaving a recycled row's old ones.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        // Only the current row shows the player's state
        boolean current = playlist.isCurrentIndex(position);
        // Marks the current row as selected, for drawables that react to the selected state.
        holder.itemView.setSelected(current);
        // A paused track therefore shows the pause icon only on its own row, and all other rows
        // hide the icon.
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Preparing shows the play icon too, so the icon appears as soon as playback is requested.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
        {
            holder.playState.setImageResource(android.R.drawable.ic_media_play);
            holder.playState.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            holder.playState.setImageResource(android.R.drawable.ic_media_pause);
            holder.playState.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, not GONE, so the row keeps the same layout with or without an icon.
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the playback entries for the row's play state and, for a downloadable track, the
     * download entries for its cache status. The item id of each entry is the row position.
     */
    void addTrackMenuItems(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        // An unbound row (position -1) or a row past the end gives null, and then no entries are
        // added at all.
        if (item == null)
        {
            return;
        }

        // Same rule as onBindViewHolder: a row that is not current counts as Stopped, so its menu
        // offers Play.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        boolean active = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        if (active)
        {
            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            menu.add(GROUP_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else
        {
            menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop appears only while this row has something loaded: Playing, Preparing or Paused.
        if (active || state == AudioService.PlaybackState.Paused)
        {
            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }

        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
        // With no cache loaded, a new CacheItem from getNewInstance is used, so the rewind and
        // download checks read its default progress and status.
        CacheItem cacheItem = cache != null ? cache.get(item.uri) : CacheItem.getNewInstance();
        // Rewinding restarts the playing track, or forgets the position stored for another one
        if (active || state == AudioService.PlaybackState.Paused || cacheItem.progress > 0)
        {
            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }

        // A track that can't be downloaded gets only the playback entries.
        if (!item.isDownloadable())
        {
            return;
        }
        // This check comes before isCached, so a queued or downloading track is offered only
        // Cancel, never Remove as well.
        if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        else if (cache != null && cache.isCached(item.uri))
        {
            menu.add(GROUP_REMOVE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_remove_download);
        }
        else
        {
            // Reached for a track that is neither downloading nor cached, or when no cache is
            // loaded; both download variants are offered.
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
    }

    /**
     * Holds the three views of a row and passes its tap and long press on to the adapter's
     * listeners and menu code.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playState = (ImageView) itemView.findViewById(R.id.row_play_state);
            // Listeners are set once per holder, not on each bind, because they read the position
            // at event time.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // A row no longer bound reports -1, which the screens ignore
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Read once so that the listener and addTrackMenuItems see the same position; for an
            // unbound row both get -1.
            int position = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, position);
            addTrackMenuItems(menu, position);
        }
    }
}
