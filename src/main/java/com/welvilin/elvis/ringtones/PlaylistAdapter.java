package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: issue 5 writes the real class.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface PlaylistItemListener { void onTrackClick(int position); }
	public interface TrackContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

	public Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, TrackContextMenuListener menuListener, Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View view) { super(view); }
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(new View(parent.getContext())); }
	@Override public void onBindViewHolder(ViewHolder holder, int position) { }
	@Override public int getItemCount() { return 0; }
}
