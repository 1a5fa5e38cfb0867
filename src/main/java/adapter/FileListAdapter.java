/*
 * Shows a list of File objects as rows of icon and name, reusing recycled row views; folders get
 * the folder icon and other files none.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import torritix.toolkit.R;

/**
 * The picker's listing: a folder icon for folders, then the name.
 */
public class FileListAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	public List items;

	public FileListAdapter(LayoutInflater inflater, List items) {
		this.inflater = inflater;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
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
		// A recycled row is reused as is; both icon and name are overwritten, so nothing of its
		// old file remains.
		if (view == null)
			view = inflater.inflate(R.layout.item_file, parent, false);
		// Items are cast to File; the resource id 0 below clears the icon of a recycled row that
		// last showed a folder.
		File file = (File) items.get(position);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(file.isDirectory() ? R.drawable.ic_folder_outline : 0);
		((TextView) view.findViewById(R.id.name)).setText(file.getName());
		return view;
	}
}
