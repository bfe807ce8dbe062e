/*
 * Binds a Playlist to RecyclerView rows and hands taps and long presses back by position.
 * setPlaylist swaps the playlist held in a field and then redraws every row. getItemCount reads
 * the playlist's size, or 0 while it is null. onBindViewHolder asks it for each row's item and
 * whether that row is current. Each view holder registers itself as the click and context menu
 * listener of its row and forwards the row's adapter position to the listeners given to the
 * constructor.
 */
package com.belvetra.musicayletras.baruwe;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist: title and description, the current track in bold. A tap plays the
 * row and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, as getItemCount allows; with no rows RecyclerView never calls onBindViewHolder,
     * which reads it without a check.
     */
    Playlist playlist;

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound rather than any single range.
        this.notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(this.context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrent(position);
        holder.title.setText(item.title);
        // A null typeface keeps the default family and only switches the style, so a row that
        // stops being current goes back to normal weight when rebound.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            this.description = itemView.findViewById(R.id.row_description);
            // Registered once per created view, so rebinding a recycled row needs no new
            // listeners.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is taken at click time, so it follows rows moved since binding;
            // it is RecyclerView.NO_POSITION (-1) while the row has no adapter position.
            TrackListAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, this.getAdapterPosition());
        }
    }
}
