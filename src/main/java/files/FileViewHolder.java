package files;

import android.view.View;
import android.widget.TextView;

import torritix.toolkit.widget.AdaptiveIconView;

/** A row of FileListAdapter: the icon and the name of one file. */
public final class FileViewHolder extends widget.SimpleViewHolder {
	public AdaptiveIconView icon;
	public TextView label;

	public FileViewHolder(View view) {
		super(view);
	}
}
