package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torritix.toolkit.ui.MainActivity;

/**
 * Pull-to-refresh of the main list: the same full reload as the Reload item.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final MainActivity activity;

	public RefreshListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.collapseSearch();
		MainActivity.viewState.firstLoad = true;
		MainActivity.viewState.startLoad();
	}
}
