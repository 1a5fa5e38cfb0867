package app.backup;

import android.view.View;

import widget.SimpleViewHolder;

/**
 * Holder of the main list's header row; it adds nothing to widget.SimpleViewHolder.
 */
public final class HeaderViewHolder extends SimpleViewHolder{

	public HeaderViewHolder(View root){
		super(root);
	}
}
