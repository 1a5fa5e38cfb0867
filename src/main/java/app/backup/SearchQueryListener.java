package app.backup;

import android.widget.SearchView;

import torritix.toolkit.ui.AppInfoActivity;

public final class SearchQueryListener implements SearchView.OnQueryTextListener{

	public final AppInfoActivity activity;

	public SearchQueryListener(AppInfoActivity activity){
		this.activity = activity;
	}

	@Override
	public final boolean onQueryTextChange(final String text){
		// Filters on every change, so submit has nothing left to do.
		activity.backupAdapter.filter(text);
		return true;
	}

	@Override
	public final boolean onQueryTextSubmit(final String text){
		return true;
	}
}
