package base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;

import torritix.toolkit.R;

import backup.AppInfoLoader;
import core.AppContext;
import ipc.BackupLocation;
import storage.PathProvider;

/**
 * Base of the program's screens: a main-thread handler whose messages go to the screen's callback
 * first (message 2 shows the string arg1), the options menu, the busy check on the backup home,
 * the storage hook run on mount changes, the search item and the sort items of menu_app.
 */
public abstract class BaseActivity extends Activity {
	public static final int[] SORT_ITEMS = {R.id.sort_by_name, R.id.sort_by_install_time,
		R.id.sort_by_update_time, R.id.sort_by_backup_time};

	public Handler handler;
	public Menu optionsMenu;
	public int textColor;

	public final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStorageChanged();
		}
	};

	/** The screen's own message handling; may be null. */
	public abstract Handler.Callback getCallback();

	/** Called when a storage volume is mounted or removed. */
	public void onStorageChanged() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Handler.Callback callback = getCallback();
				if (callback != null && callback.handleMessage(msg))
					return true;
				if (msg.what != 2)
					return false;
				Toast.makeText(BaseActivity.this, msg.arg1, Toast.LENGTH_LONG).show();
				return true;
			}
		});
		TypedArray array = obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		textColor = array.getColor(0, 0xff000000);
		array.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(storageReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(storageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * True when the backup home cannot be used (no root storage yet, or the folder is missing and
	 * cannot be made); with prompt, the backup home prompt is shown.
	 */
	public boolean checkBusy(boolean prompt) {
		boolean busy = AppContext.storage == null;
		if (!busy) {
			File home = new BackupLocation(AppContext.storage.root, PathProvider.getBackupHome());
			busy = !home.isDirectory() && !home.mkdirs();
		}
		if (busy && prompt)
			handler.obtainMessage(2, R.string.backup_home_prompt, 0).sendToTarget();
		return busy;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.reverse_order);
		if (item != null)
			item.setChecked(AppInfoLoader.reverseOrder);
		if (AppInfoLoader.sortMode >= 0 && (item = menu.findItem(SORT_ITEMS[AppInfoLoader.sortMode])) != null)
			item.setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/** Adds the collapsible search item, id R.string.search. */
	public static MenuItem setupSearch(Activity activity, Menu menu, String hint,
			SearchView.OnQueryTextListener listener) {
		SearchView searchView = new SearchView(activity);
		searchView.setQueryHint(hint);
		searchView.setOnQueryTextListener(listener);
		MenuItem item = menu.add(Menu.NONE, R.string.search, Menu.NONE, R.string.search);
		item.setActionView(searchView);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return item;
	}

	/** Handles a sort item of menu_app: stores the sort mode; true when the list must be reloaded. */
	public static boolean handleCommonItem(int itemId) {
		for (int mode = 0; mode < SORT_ITEMS.length; mode++) {
			if (SORT_ITEMS[mode] == itemId) {
				AppInfoLoader.sortMode = mode;
				AppContext.appPrefs.edit().putInt("app_sort", mode).apply();
				return true;
			}
		}
		return false;
	}
}
