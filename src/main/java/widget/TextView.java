package widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of the main list's header row.
 */
public class TextView extends RecyclerView.ViewHolder {
	public TextView(View root) {
		super(root);
	}
}
