package lists;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import backup.BackupRecord;
import views.ItemActionListener;

/**
 * An app list: its row clicks go through clickListener to itemListener.
 */
public abstract class RecyclerAdapterBase extends RecyclerView.Adapter {
	public ItemActionListener itemListener;
	public RecordClickListener clickListener;
	// The rows shown: a copy of the source list taken on the main thread when a change is
	// announced, since the loader rewrites that list on its own thread before it asks for the notify.
	protected ArrayList shown;

	protected RecyclerAdapterBase(final List source) {
		shown = new ArrayList(source);
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				shown = new ArrayList(source);
			}
		});
	}

	/** The record shown at an adapter position, or null for a row that shows none. */
	public abstract BackupRecord getRecord(int position);
}
