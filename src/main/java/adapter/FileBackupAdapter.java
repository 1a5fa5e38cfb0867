/*
 * Feeds a list of folder names to check box rows. Each row's checked state is looked up by name in
 * checkedStates, and the shared listener gets the clicked box, tagged with its name.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torritix.toolkit.R;

/**
 * The folders of the file backup list, a check box each (tag: the folder name).
 */
public class FileBackupAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	public final View.OnClickListener listener;
	public List items;
	/**
	 * Keyed by folder name; a name that is absent or mapped to false shows unchecked.
	 */
	public final Map<String, Boolean> checkedStates = new HashMap<>();

	public FileBackupAdapter(LayoutInflater inflater, List items, View.OnClickListener listener) {
		this.inflater = inflater;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_file_backup, parent, false);
			// Set only on a newly inflated row; a recycled row keeps its listener, while tag, text
			// and check are reset below on every bind.
			view.setOnClickListener(listener);
		}
		String item = (String) items.get(position);
		// The inflated layout's root is the check box itself.
		CheckBox box = (CheckBox) view;
		box.setTag(item);
		box.setText(item);
		box.setChecked(Boolean.TRUE.equals(checkedStates.get(item)));
		return view;
	}
}
