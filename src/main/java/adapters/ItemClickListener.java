package adapters;

import widget.SimpleViewHolder;

/** Told of a click on a row of a RecyclerView list: the row's holder, or null for its header. */
public interface ItemClickListener {
	void onItemClick(SimpleViewHolder holder);
}
