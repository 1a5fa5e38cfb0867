package lists;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backup.BackupRecord;

/**
 * Click on an app row: hands the row's record to the adapter's itemListener.
 */
public class RecordClickListener implements View.OnClickListener {
	public final RecyclerAdapterBase adapter;

	public RecordClickListener(RecyclerAdapterBase adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		int position = ((RecyclerView) view.getParent()).getChildAdapterPosition(view);
		BackupRecord record = position < 0 ? null : adapter.getRecord(position);
		if (record != null && adapter.itemListener != null)
			adapter.itemListener.onItemAction(record);
	}
}
