/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the tracks and the
 * current index from the playlist, while each TrackViewHolder passes taps and context-menu
 * requests, with its adapter position, to the two listeners. setPlaylist swaps the playlist and
 * redraws every row, and a null playlist shows an empty list.
 */
package com.zalveto.afra;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title and description. The current track is highlighted and shows
 * the player's state. A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and may be null, which gives zero rows. It is read on every bind, so rows
     * already on screen only show a change once the adapter is notified.
     */
    Playlist playlist;
    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                           Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because any track and the current index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Every view is set in both branches because rows are recycled: a row once bound as
        // current and then reused for another track must lose its bold title, its state and its
        // highlight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.state.setText(playlist.playerState.name());
        // A color of 0 is fully transparent, which clears a highlight left by an earlier binding.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_name);
            description = (TextView) view.findViewById(R.id.track_description);
            state = (TextView) view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and it is passed on unchanged.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
