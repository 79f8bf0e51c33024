/*
 * Adapts a Playlist to a RecyclerView: the row count and contents come from the playlist, which
 * may be swapped or null. Taps and long presses are passed to the two listeners with the row's
 * position at that moment. Binding marks only the current index, through the activated state and
 * an image level taken from the playlist's playerState.
 */
package com.zentetix.alge017;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its item's title, and the current one is marked with the
 * state of its playing. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final ImageView state;

        ViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, items and current index.
        notifyDataSetChanged();
    }

    /** @return the item of the row, or null outside the list */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the tap happens, so it stays right after rows move; it
                // is RecyclerView.NO_POSITION (-1) if the row is no longer in the adapter.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /** The state image shows no state (level 0), or the current row's state's level. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only reached when getItemCount is above zero, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        // Falls back to the URI when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        // Level 0 is kept for rows that are not current: a state with ordinal 0 gives level 1, and
        // ordinal 1 gives level 2.
        holder.state.setImageLevel(current ? playlist.playerState.ordinal() + 1 : 0);
    }
}
