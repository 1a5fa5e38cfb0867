package lists;

import androidx.recyclerview.widget.RecyclerView;

import backup.BackupRecord;
import views.ItemActionListener;

/**
 * An app list: its row clicks go through clickListener to itemListener.
 */
public abstract class RecyclerAdapterBase extends RecyclerView.Adapter {
	public ItemActionListener itemListener;
	public StorageClickListener clickListener;

	/** The record shown at an adapter position, or null for a row that shows none. */
	public abstract BackupRecord getRecord(int position);
}
