/*
 * Shows the tracks of a shared Playlist as RecyclerView rows and routes row taps and long presses
 * to the two listeners. Row count and contents are read from the playlist each time a row binds,
 * so the owner calls setPlaylist, or another notify call, after it changes the tracks. The current
 * row also shows the playlist's player state, so that row needs rebinding when the state or
 * current index changes. Taps and context-menu requests report the row's position at the moment of
 * the event.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description; the current track shows the player state. A
 * tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist can differ in size and in which row is
        // current.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder, which reads the playlist without a
        // null check, is never called then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row shows the player state name; the other rows hide the view with GONE
        // so it takes up no space.
        holder.state.setText(current ? playlist.state.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens rather than when the row was bound, so
                // it stays right after rows move; it is RecyclerView.NO_POSITION (-1) while a
                // layout update is pending.
                itemClickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_item_title);
            description = (TextView) itemView.findViewById(R.id.playlist_item_description);
            state = (TextView) itemView.findViewById(R.id.playlist_item_state);
        }
    }
}
