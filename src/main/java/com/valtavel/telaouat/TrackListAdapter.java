package com.valtavel.telaouat;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current track is selected and bold, and carries an
 * icon for its play state: a play arrow while it prepares or plays, a pause sign while paused.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    /**
     * Told the position of a tapped row.
     */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the context menu that a long press on a row opens.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int itemId);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.track_row_title);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or none when null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null outside the playlist.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        // Giving the row a context menu listener also makes a long press open the menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its URI.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.titleView.setText(title);

        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setSelected(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        int icon = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
