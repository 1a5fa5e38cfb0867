/*
 * Lists File items behind a header row: position 0 uses the preset header holder and is never
 * bound, and item i sits at position i+1. The header and every row send clicks to onClick, which
 * tells the header apart by identity.
 */
package files;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import adapters.ItemClickListener;

import torritix.toolkit.R;
import torritix.toolkit.widget.AdaptiveIconView;

/**
 * The list of ui.File.FileSelectActivity: the header row ("··", the parent folder) at position 0,
 * then one row a file. A click on a row hands its holder to the listener, a click on the header
 * null.
 */
public final class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> implements View.OnClickListener {
	public final LayoutInflater inflater;
	public List items = Collections.emptyList();
	public FileViewHolder parentHolder;
	public View headerView;
	public ItemClickListener listener;

	public FileListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		headerView.setOnClickListener(this);
	}

	/** Shows the items anew, none of them chosen. */
	public void clearSelection() {
		// Only rebinds every row; nothing else is reset here.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// One more than the items for the header: 3 files give 4 rows.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 1 : 0;
	}

	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The header reuses the single holder stored in parentHolder, so it must be set before the
		// first layout.
		if (viewType == 1) return parentHolder;
		View view = inflater.inflate(R.layout.item_file_b, parent, false);
		FileViewHolder holder = new FileViewHolder(view);
		holder.icon = (AdaptiveIconView) view.findViewById(R.id.icon);
		holder.label = (TextView) view.findViewById(R.id.name);
		// The tag lets onClick get the holder back from the clicked view.
		view.setTag(holder);
		view.setOnClickListener(this);
		return holder;
	}

	@Override
	public void onBindViewHolder(FileViewHolder holder, int position) {
		// The header row keeps what was set up outside this adapter.
		if (position == 0) return;
		// Items are shifted by the header: position 2 shows items.get(1).
		File file = (File) items.get(position - 1);
		if (file.isDirectory()) holder.icon.setAdaptiveIconDrawable(R.drawable.ic_folder_outline);
		else holder.icon.setAdaptiveIconDrawable((Drawable) null);
		holder.label.setText(file.getName());
	}

	@Override
	public void onClick(View view) {
		// Without a listener, clicks are dropped.
		if (listener != null) listener.onItemClick(view == headerView ? null : (FileViewHolder) view.getTag());
	}
}
