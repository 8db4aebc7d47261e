/*
 * Binds each playlist index to one row, reading the item from the public playlist field on every
 * bind, so that field is the only source of rows. setPlaylist swaps it and redraws every row; a
 * change to the playlist's items or playerState made in place shows only after a notify call.
 * Clicks and context menus pass the holder's adapter position to the two listeners, either of
 * which may be null.
 */
package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with the title and description. The current track's row
 * shows the player's state. A click on a row plays it, and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface PlaylistItemListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final TrackContextMenuListener menuListener;

	public PlaylistAdapter(final Context context, final PlaylistItemListener itemListener, final TrackContextMenuListener menuListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Inner, non-static class so that its handlers reach the adapter's itemListener and
	 * menuListener.
	 */
	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;
		final TextView stateView;

		ViewHolder(final View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.track_row_title);
			descriptionView = (TextView) view.findViewById(R.id.track_row_description);
			stateView = (TextView) view.findViewById(R.id.track_row_state);
			view.setOnClickListener(this);
			// A context menu listener also makes the row open its menu on a long press
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			if (itemListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// rebound; Playlist.isValidIndex rejects that value.
				itemListener.onTrackClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// A position beyond the items, or a null playlist, binds an empty row.
		final AudioItem item = (playlist != null ? playlist.getItem(position) : null);
		holder.titleView.setText(item != null ? item.title : null);

		final String description = (item != null ? item.description : null);
		holder.descriptionView.setText(description);
		// An empty description is hidden rather than left as a blank line.
		holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

		if (playlist != null && playlist.isCurrentIndex(position)) {
			holder.stateView.setText(getStateText(playlist.playerState));
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else {
			// Rows are reused, so a row that once showed the state must hide it here.
			holder.stateView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	private static int getStateText(final AudioService.State state) {
		// Stopped and any other state fall to the default text.
		switch (state) {
		case Preparing:
			return R.string.track_state_preparing;

		case Playing:
			return R.string.track_state_playing;

		case Paused:
			return R.string.track_state_paused;

		default:
			return R.string.track_state_stopped;
		}
	}
}
