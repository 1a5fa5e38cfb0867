/*
 * Binds batch rows to BackupRecords: a row's three part boxes read one state map, pendingTypes in
 * backup mode or foundTypes otherwise. Boxes and icon are tagged with the row's holder for the
 * shared listener. countSelected walks every record, not only the shown ones.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import torritix.toolkit.R;

import backup.BackupRecord;
import backup.Status;
import lists.RecyclerAdapterBase;
import views.BaseRecordView;

/**
 * The batch screen's list: one row per app with its part boxes, from pendingTypes in backup mode
 * and from the latest backup's foundTypes otherwise (no entry = chosen, MISSING = disabled).
 */
public class ItemAdapter extends RecyclerAdapterBase {
	public final LayoutInflater inflater;
	public final List records;
	public final android.view.View.OnClickListener listener;
	public boolean backupMode;

	public ItemAdapter(LayoutInflater inflater, List records, android.view.View.OnClickListener listener) {
		super(records);
		this.inflater = inflater;
		this.records = records;
		this.listener = listener;
	}

	/**
	 * Header boxes are checked only when the value is STATUS_FOUND; an absent key leaves them
	 * unchecked, unlike row boxes, where absence means chosen.
	 */
	public static void updateHeader(HashMap modeStates, PartsHolder holder) {
		holder.apkCheck.setChecked(modeStates.get("apk") == Status.STATUS_FOUND);
		holder.dataCheck.setChecked(modeStates.get("data") == Status.STATUS_FOUND);
		holder.userCheck.setChecked(modeStates.get("user") == Status.STATUS_FOUND);
	}

	/**
	 * Flipping backupMode changes which map every later bind and count reads.
	 */
	public HashMap states(BackupRecord record) {
		return backupMode ? record.pendingTypes : record.foundTypes;
	}

	/** The rows with at least one part chosen. */
	public int countSelected() {
		int count = 0;
		for (Object item : records) {
			HashMap states = states((BackupRecord) item);
			// A record counts once, at its first type that is absent or FOUND; apk MISSING and
			// data FOUND counts at data, and a null map counts at the first type.
			for (String type : BackupRecord.BACKUP_TYPES) {
				Object state = states == null ? null : states.get(type);
				if (state == null || state == Status.STATUS_FOUND) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Override
	public BackupRecord getRecord(int position) {
		// Null for a position past the shown list.
		return position < shown.size() ? (BackupRecord) shown.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return shown.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each box carries its row's holder so the shared listener can tell the row.
		PartsHolder holder = new PartsHolder(this, inflater.inflate(R.layout.item_batch, parent, false));
		holder.apkCheck.setTag(holder);
		holder.dataCheck.setTag(holder);
		holder.userCheck.setTag(holder);
		// The record view is kept as the row's tag and reused by each bind.
		holder.itemView.setTag(new BaseRecordView(holder.itemView));
		holder.itemView.setOnClickListener(clickListener);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		PartsHolder holder = (PartsHolder) viewHolder;
		BackupRecord record = getRecord(position);
		((BaseRecordView) holder.itemView.getTag()).bind(record);
		HashMap states = states(record);
		bindBox(holder.apkCheck, states, "apk");
		bindBox(holder.dataCheck, states, "data");
		bindBox(holder.userCheck, states, "user");
	}

	/**
	 * Absent or FOUND: checked and enabled; MISSING: unchecked and disabled; any other state:
	 * unchecked but enabled.
	 */
	public static void bindBox(CheckBox box, HashMap states, String type) {
		Object state = states == null ? null : states.get(type);
		box.setChecked(state == null || state == Status.STATUS_FOUND);
		box.setEnabled(state != Status.STATUS_MISSING);
	}
}
