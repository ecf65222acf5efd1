/*
 * Builds one row per playlist track and keeps the current track's play or pause mark in step with
 * the playlist's playbackState. The screen builds the adapter with its two listeners, a row layout
 * and an optional playlist. RecyclerView then asks getItemCount, creates holders through
 * onCreateViewHolder and fills them in onBindViewHolder from the playlist's items, current index
 * and state. setPlaylist swaps the data and redraws every row. Taps and long presses report the
 * row's position at the moment of the event, not the position it had when it was bound.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, and on the current track a mark
 * that follows the playlist's playback state. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface RowClickListener {
		void onRowClick(int trackIndex);
	}

	public interface RowContextMenuListener {
		void onRowContextMenu(ContextMenu menu, int trackIndex);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final ImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			state = (ImageView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final RowClickListener clickListener;
	private final RowContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row. It must contain the row_state, row_title and
	 * row_description views that RowHolder looks up.
	 */
	private final int rowLayout;
	/**
	 * Null means an empty list: getItemCount answers 0, so RecyclerView never calls
	 * onBindViewHolder, which reads the playlist without a null check.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, RowClickListener clickListener,
			RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Both the row count and every row's content may differ between playlists, so every row is
		// rebound.
		notifyDataSetChanged();
	}

	/**
	 * The track at the index, or null without a playlist or for an index outside it.
	 */
	public Object getItem(int index) {
		return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.get(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed only so the row's layout params are built. RecyclerView attaches
		// the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at click time, so a recycled or moved holder reports
				// its current row. While the row is being removed it is -1 (NO_POSITION), and the
				// listener receives that value unchanged; the same holds for the context menu
				// below.
				clickListener.onRowClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onRowContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.get(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		// A mark of 0 clears the image, so a recycled row that last showed the current track loses
		// its mark.
		int mark = 0;
		if (current && (playlist.playbackState != null)) {
			switch (playlist.playbackState) {
			// Preparing shows the play mark just as Playing does. Any other state, a null state or
			// a row that is not current shows no mark.
			case Preparing:
			case Playing:
				mark = R.drawable.ic_play;
				break;
			case Paused:
				mark = R.drawable.ic_pause;
				break;
			default:
				break;
			}
		}
		holder.state.setImageResource(mark);
	}
}
