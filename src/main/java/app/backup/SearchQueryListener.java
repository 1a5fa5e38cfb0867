/*
 * Filters the backup list on each query change. Submit does nothing else but returns true, so the
 * event counts as handled.
 */
package app.backup;

import android.widget.SearchView;


public final class SearchQueryListener implements SearchView.OnQueryTextListener{

	public final AppInfoScreen activity;

	public SearchQueryListener(AppInfoScreen activity){
		this.activity = activity;
	}

	@Override
	public final boolean onQueryTextChange(final String text){
		activity.backupAdapter.filter(text);
		return true;
	}

	@Override
	public final boolean onQueryTextSubmit(final String text){
		return true;
	}
}
