package app.backup;

import views.ItemActionListener;
import base.BaseActivity;

/**
 * Pairs an owner activity with a fixed index; neither can change.
 */
public final class IndexedHolder implements ItemActionListener{

	public final int index;
	public final BaseActivity owner;

	public IndexedHolder(BaseActivity activity,int index){
		this.index = index;
		owner = activity;
	}
}
