/*
 * A RecyclerView adapter that draws a Playlist, one row per AudioItem, in a row layout the caller
 * chooses. Every bind reads the playlist's current index and playerState, so the status icons only
 * change when the rows are rebound; setPlaylist rebinds everything. Clicks and long presses are
 * passed on as adapter positions to listeners the screen supplies.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and, on the current track, its playback
 * state. A tap plays a row; a long press opens the screen's context menu for it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title, description;
		final ImageView status;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.audio_row_title);
			description = row.findViewById(R.id.audio_row_description);
			status = row.findViewById(R.id.audio_row_status);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; the adapter then reports no rows, so onBindViewHolder is never reached without
	 * a list.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The row's track, or null for a row that is not there. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		// The position is read at click time, not bind time, so rows that have moved report where
		// they are now. It is RecyclerView.NO_POSITION (-1) for a row being removed.
		holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener(
				(menu, v, info) -> menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty or null description hides its view, so the title isn't followed by a blank
		// line.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// Resource 0 leaves the status image empty; every row except the current one keeps it,
		// which clears icons left on recycled rows.
		int icon = 0;
		if (playlist.getCurrentIndex() == position) {
			switch (playlist.playerState) {
			case Playing:
				icon = android.R.drawable.ic_media_play;
				break;
			case Paused:
				icon = android.R.drawable.ic_media_pause;
				break;
			case Preparing:
				icon = android.R.drawable.ic_popup_sync;
				break;
			// Stopped shows no icon, even on the current row.
			default:
				break;
			}
		}
		holder.status.setImageResource(icon);
	}
}
