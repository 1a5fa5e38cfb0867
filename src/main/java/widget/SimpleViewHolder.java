package widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that only keeps its row's view: the main list's rows, and the base of its header's and
 * of FileListAdapter's holders.
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
	public SimpleViewHolder(View root) {
		super(root);
	}
}
