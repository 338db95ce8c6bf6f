/*
 * Shows a Playlist's tracks as rows inflated from a layout the caller chooses, and passes taps and
 * long presses to the two listeners as adapter positions. setPlaylist replaces the list and
 * redraws every row; with a null playlist the list is shown with no rows. The row of the current
 * track gets a bold title and a highlight colour.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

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
 * The rows of a playlist: a tap plays the row's track, a long press opens its context menu, and the
 * current track's row is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
	public interface ItemClickListener {
		/**
		 * itemID is the row's adapter position in the playlist, not a value stored in the item.
		 */
		void onItemClick(int itemID);
	}

	public interface ContextMenuListener {
		void onContextMenuShow(ContextMenu menu, int itemID);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null: getItem and getItemCount then treat the list as empty.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, because nothing tells which rows changed.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Not null-checked: RecyclerView binds rows only while getItemCount is above zero, and
		// that needs a playlist.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A recycled row can carry an earlier current row's look, so both branches set it. Colour
		// 0 is fully transparent, and NORMAL clears the bold.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			// rowLayout must contain both ids, or these stay null and binding fails.
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// During a pending layout getAdapterPosition can return RecyclerView.NO_POSITION (-1);
			// it is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onContextMenuShow(menu, getAdapterPosition());
		}
	}
}
