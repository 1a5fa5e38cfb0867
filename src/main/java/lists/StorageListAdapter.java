/*
 * Feeds the main list's RecyclerView. When a header holder is set, it takes row 0 with view type
 * 0. Every later row has type 1 and binds the record at its position minus one from the adapter's
 * copied list.
 */
package lists;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import torritix.toolkit.R;

import backup.BackupRecord;
import views.BaseRecordView;
import widget.SimpleViewHolder;

/**
 * The main list: the header row (user and storage volumes; none while header is null), then one
 * row per app.
 */
public class StorageListAdapter extends RecyclerAdapterBase {
	public final LayoutInflater inflater;
	public final ArrayList items;
	public SimpleViewHolder header;

	public StorageListAdapter(LayoutInflater inflater, ArrayList items) {
		super(items);
		this.inflater = inflater;
		this.items = items;
	}

	@Override
	public BackupRecord getRecord(int position) {
		// The header takes row 0, so with a header, row 3 shows shown[2], and row 0 becomes -1 and
		// gives null.
		if (header != null)
			position--;
		return position < 0 || position >= shown.size() ? null : (BackupRecord) shown.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		return header != null && position == 0 ? 0 : 1;
	}

	@Override
	public int getItemCount() {
		return shown.size() + (header != null ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The single header holder is handed back as it is; it is never bound, since its position
		// has no record.
		if (viewType == 0)
			return header;
		RecyclerView.ViewHolder holder = new SimpleViewHolder(inflater.inflate(R.layout.item_record, parent, false));
		holder.itemView.setTag(new BaseRecordView(holder.itemView));
		holder.itemView.setOnClickListener(clickListener);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		BackupRecord record = getRecord(position);
		if (record != null)
			((BaseRecordView) holder.itemView.getTag()).bind(record);
	}
}
