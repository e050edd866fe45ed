/*
 * Binds each position of a Playlist to a row inflated from the layout resource given at
 * construction; a null playlist shows as an empty list. Every RowHolder registers itself on its
 * row and passes taps and context-menu requests, with the row's current adapter position, to the
 * two listeners the adapter was built with. setPlaylist swaps the data and rebinds every row, and
 * binding asks the playlist which index is current.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and description and marks the current track. A tap goes to the
 * OnRowClickListener, a long press opens the row's context menu, filled by the OnRowContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnRowClickListener {
		void onRowClick(int position);
	}

	public interface OnRowContextMenuListener {
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Non-static, so its handlers reach the enclosing adapter's clickListener and menuListener.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			playing = row.findViewById(R.id.row_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View v) {
			// getAdapterPosition follows moves and removals made since binding; while the row's
			// data awaits a layout pass it is RecyclerView.NO_POSITION (-1), and the listener gets
			// that value as is.
			clickListener.onRowClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnRowClickListener clickListener;
	private final OnRowContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Not final because setPlaylist replaces it; null gives zero rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final OnRowClickListener clickListener, final OnRowContextMenuListener menuListener,
			final Playlist playlist, final int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// The old and new playlists are not compared, so every row is rebound.
		notifyDataSetChanged();
	}

	/** The track of a row, null without one. */
	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// An empty or null description is GONE, so the row does not keep a blank line for it.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
		// hold the current track.
		holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}
}
