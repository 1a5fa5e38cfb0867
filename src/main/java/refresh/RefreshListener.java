package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.backup.MainScreen;

import torritix.toolkit.ui.MainActivity;

/**
 * Pull-to-refresh of the main list: the same full reload as the Reload item.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final MainScreen activity;

	public RefreshListener(MainScreen activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.collapseSearch();
		MainActivity.viewState.firstLoad = true;
		MainActivity.viewState.startLoad();
	}
}
