/*
 * Main screen: it lists apps and offers one radio button per storage volume for choosing the
 * backup home. Shared state lives in the static StorageVolumeScanner viewState. Query changes,
 * radio choices, menu items and activity results set filterText, firstLoad or rescanRequested on
 * it and then call startLoad(). When loading ends, onLoadFinished sends message 65536.
 * handleMessage then stops the refresh spinner, rebuilds the storage buttons in the list header
 * through updateStorageList, and restores touch input. A chosen directory is saved as
 * "backup_home" in PathProvider's preferences, and its volume is kept in currentBackupTarget.
 * onDestroy detaches this activity from viewState.
 */
package torritix.toolkit.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import refresh.RefreshListener;

import lists.RecyclerAdapterBase;
import lists.RecordClickListener;
import lists.StorageListAdapter;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

import torritix.toolkit.R;

import ipc.StorageEnvironment;
import ipc.BackupLocation;

import backup.LoadListener;
import backup.AppInfoLoader;

import widget.SimpleViewHolder;

import app.backup.UserMenuClickListener;
import app.backup.HeaderViewHolder;
import app.backup.ColorPreviewClickListener;
import app.backup.StorageVolumeScanner;
import app.backup.RowHolder;
import app.backup.OpenDetailsListener;
import app.backup.MainScreen;

import storage.PathProvider;

import core.AppContext;

import fs.ExtendedFile;

public final class MainActivity extends MainScreen implements SearchView.OnQueryTextListener,
	RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, Handler.Callback,
	LoadListener
{
	/**
	 * Holds RowHolder rows, and the row at index i gets radio button id i + 1 in
	 * updateStorageList.
	 */
	public static final ArrayList storageList = new ArrayList<>();
	/**
	 * Set from the row whose backupDir equals the backup home, both in onCheckedChanged and in
	 * updateStorageList.
	 */
	public static File currentBackupTarget;
	/**
	 * Static, so it outlives any one activity. onCreate attaches the current instance to it and
	 * onDestroy detaches it.
	 */
	public static final StorageVolumeScanner viewState = new StorageVolumeScanner();

	@Override
	public final boolean onQueryTextSubmit(String query)
	{
		// Submitting does nothing extra, because filtering already follows every text change.
		return true;
	}

	@Override
	public final boolean onQueryTextChange(String query)
	{
		// Unchanged text returns early, so a repeated callback starts no load.
		if (query.equals(viewState.filterText))
			return true;
		viewState.filterText = query;
		// While a load is running, only the new text is stored and no second load is started.
		if (!viewState.loading)
			viewState.startLoad();
		return true;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Each radio button's tag is its RowHolder, set in updateStorageList.
		RowHolder row = (RowHolder)((RadioButton)group.findViewById(checkedId)).getTag();
		File file = row.backupDir;
		if (!file.exists())
		{
			// A directory that no longer exists sends the selection back to button 1, the first
			// storage row.
			group.check(1);
			return;
		}
		// Picking a directory other than the current home saves it and asks for a full load.
		// Picking the current home only asks for a rescan.
		if (!file.getPath().equals(PathProvider.getBackupHome()))
		{
			ExtendedFile newTarget = row.volumeRoot;
			if (newTarget == null)
			{
				StorageEnvironment environment = AppContext.storage;
				// The BackupLocation is built once and cached on the row, so later selections
				// reuse it.
				newTarget = (row.volumeRoot = new BackupLocation(environment.root, row.label));
			}
			currentBackupTarget = newTarget;
			String path = file.getPath();
			// The assignment inside putString updates the in-memory backupHome and the stored
			// preference in one step.
			PathProvider.prefs.edit().putString("backup_home",
				PathProvider.backupHome = path).apply();
			viewState.firstLoad = true;
		}
		else
			viewState.rescanRequested = true;
		viewState.startLoad();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SwipeRefreshLayout refresh = findViewById(R.id.refresh);
		refresh.setOnRefreshListener(new RefreshListener(this));
		SharedPreferences preferences = AppContext.appPrefs;
		// This also runs on first start, because the default "" never equals the stored version.
		// It drops the old "Version" key, resets env_version to 0 and shows the change log.
		if (!"1.0.6_106".equals(preferences.getString("version", "")))
		{
			preferences.edit().remove("Version").putString("version", "1.0.6_106")
				.putInt("env_version", 0).apply();
			SettingsActivity.showChangeLog(this, true);
		}
		// A sortMode of -1 is treated as not yet loaded. The sort settings are then read from
		// preferences, and the spinner shows until the first load ends.
		if (AppInfoLoader.sortMode == -1)
		{
			refresh.setRefreshing(true);
			AppInfoLoader.reverseOrder = preferences.getBoolean("reverse_order", false);
			AppInfoLoader.sortMode = preferences.getInt("app_sort", 0);
		}
		RecyclerView list = findViewById(R.id.list);
		// The adapter wraps viewState.displayedApps, so refreshed app data appears once
		// updateStorageList calls notifyDataSetChanged.
		RecyclerAdapterBase adapter = new StorageListAdapter(getLayoutInflater(), viewState.displayedApps);
		adapter.itemListener = new OpenDetailsListener(this, 1);
		adapter.clickListener = new RecordClickListener(adapter);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		// viewState points back here so load and storage callbacks reach this instance. onDestroy
		// clears both references.
		viewState.loadListener = this;
		viewState.activity = this;
		viewState.firstLoad = true;
		viewState.startLoad();
	}

	@Override
	public final void onLoadFinished()
	{
		// A pending 65538 is dropped, so it cannot switch the spinner back on after 65536 switches
		// it off.
		handler.removeMessages(65538);
		handler.sendEmptyMessage(65536);
	}

	/**
	 * Returns true only when checkBusy(false) is true. In that case it posts message 2 with the
	 * prompt text, clears the search and rescans. Callers treat true as "do not handle this
	 * action".
	 */
	public final boolean promptBackupHome()
	{
		if (!checkBusy(false))
			return false;
		handler.obtainMessage(2, R.string.backup_home_prompt, 0).sendToTarget();
		collapseSearch();
		StorageVolumeScanner viewState = MainActivity.viewState;
		viewState.rescanRequested = true;
		viewState.startLoad();
		return true;
	}

	public final void collapseSearch()
	{
		// filterText is cleared first, so the onQueryTextChange that setQuery triggers sees no
		// change and starts no load of its own.
		viewState.filterText = "";
		MenuItem item = optionsMenu.findItem(R.string.search);
		((SearchView)item.getActionView()).setQuery("", false);
		item.collapseActionView();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		setupSearch(this, menu, getString(R.string.search_hint), this);
		getMenuInflater().inflate(R.xml.menu_app, menu);
		// Menu items use string resource ids as item ids, and onOptionsItemSelected switches on
		// those ids.
		MenuItem reload = menu.add(0, R.string.reload, 0, R.string.reload);
		reload.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		reload.setIcon(R.drawable.ic_refresh);
		menu.add(0, R.string.create_app_backup, 0, R.string.create_app_backup);
		menu.add(0, R.string.manage_app_backup, 0, R.string.manage_app_backup);
		menu.add(0, R.string.run, 0, R.string.run);
		menu.add(0, R.string.settings, 0, R.string.settings);
		menu.add(0, R.string.error_log, 0, R.string.error_log);
		menu.add(0, R.string.display_system_app, 0, R.string.display_system_app).setCheckable(true).setChecked(
				AppContext.appPrefs.getBoolean("display_system_app", false));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// The error log is handled before promptBackupHome, so it stays reachable even while
		// checkBusy is true.
		if (item.getItemId() == R.string.error_log)
		{
			startActivity(new Intent(this, LogsActivity.class));
			return true;
		}
		// In that state, every other item is refused and false is returned.
		if (promptBackupHome())
			return false;
		switch (item.getItemId())
		{
			case R.string.settings:
			{
				// Request code 65536 makes a resultCode of 1 reload the list in onActivityResult.
				startActivityForResult(new Intent(this, SettingsActivity.class), 65536);
			}
			break;
			case R.string.create_app_backup:
			case R.string.manage_app_backup:
			{
				Intent intent = new Intent(this, AppBackupRestoreActivity.class);
				// isBackup is true for create and false for manage.
				intent.putExtra("isBackup", item.getItemId() == R.string.create_app_backup);
				startActivityForResult(intent, 65536);
			}
			break;
			case R.string.run:
			{
				startActivity(new Intent(this, RunCmdActivity.class));
			}
			break;
			// The flag is toggled, saved and applied to the loader. Only startLoad is called,
			// without firstLoad.
			case R.id.reverse_order:
			{
				boolean reverse = !item.isChecked();
				item.setChecked(reverse);
				AppContext.appPrefs.edit().putBoolean("reverse_order", reverse).apply();
				AppInfoLoader.reverseOrder = reverse;
				viewState.startLoad();
			}
			break;
			case R.string.backup_file:
			{
				Intent intent = new Intent(this, FileBackupRestoreActivity.class);
				// The item id is always backup_file here, so isBackup is always true.
				intent.putExtra("isBackup", item.getItemId() == R.string.backup_file);
				startActivity(intent);
			}
			break;
			case R.string.display_system_app:
			{
				boolean display = !item.isChecked();
				item.setChecked(display);
				AppContext.appPrefs.edit().putBoolean("display_system_app", display).apply();
			}
			// Falls through to reload the list
			case R.string.reload:
			{
				collapseSearch();
				// firstLoad asks startLoad() for a full reload rather than a plain rescan.
				viewState.firstLoad = true;
				viewState.startLoad();
			}
			break;
			case R.id.obj1:
			{
				// The tags link the dialog, the edit text and the button, so
				// ColorPreviewClickListener can reach all of them. Replacing the positive button's
				// listener after show() stops the dialog from closing on its own.
				final EditText editText = new EditText(this);
				AlertDialog dialog = new AlertDialog.Builder(this).setView(editText).setPositiveButton(R.string.ok, null).show();
				editText.setTag(dialog);
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTag(editText);
				button.setOnClickListener(new ColorPreviewClickListener(this));
			}
			break;
			default:
			{
				// Items the base class recognises trigger a reload. Anything else goes to the
				// superclass.
				if (BaseActivity.handleCommonItem(item.getItemId()))
					viewState.startLoad();
				else
					return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public final boolean onLongClick(View view)
	{
		if (promptBackupHome()) return false;
		// Only storage radio buttons open the folder picker. The result comes back under request
		// code 65537.
		if ((view instanceof RadioButton))
		{
			Intent intent = new Intent(this, FileSelectActivity.class);
			RowHolder holder = (RowHolder)view.getTag();
			// The button id is the row's 1-based position in storageList.
			intent.putExtra("sd_id", view.getId());
			intent.putExtra("path", holder.backupDir.getPath());
			intent.putExtra("root_path", holder.label);
			intent.putExtra("select_folder", true);
			startActivityForResult(intent, 65537);
			return true;
		}
		return false;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// All results are ignored while checkBusy(false) is true.
		if (checkBusy(false)) return;
		switch (requestCode)
		{
			case 65536:
				if (resultCode == 1)
				{
					// A resultCode of 1 from settings or a backup screen reloads the list with
					// sortStamp reset to -1.
					viewState.sortStamp = -1;
					viewState.startLoad();
				}
				break;
			case 65537:
				if (resultCode == 1 && data != null)
				{
					int sdId = data.getIntExtra("sd_id", -1);
					String path = data.getStringExtra("path");
					String rootPath = data.getStringExtra("root_path");
					String selectPath = data.getStringExtra("select_path");
					if (sdId != -1 && !TextUtils.isEmpty(path)
						&& !TextUtils.isEmpty(rootPath) && !TextUtils.isEmpty(selectPath)
						&& selectPath.startsWith(rootPath))
					{
						// For example, rootPath "/storage/sd" and selectPath "/storage/sd/Backups"
						// give "/Backups", stored under "sd" plus sdId. Selecting the root itself
						// gives "" or "/", which is ignored.
						path = selectPath.substring(rootPath.length());
						if (!"".equals(path) && !"/".equals(path))
						{
							PathProvider.prefs.edit().putString("sd" + sdId, path).apply();
							// If the current home is on the same volume, the home becomes the
							// selected folder and a full load follows. Otherwise only a rescan is
							// asked for.
							if (PathProvider.getBackupHome().startsWith(rootPath))
							{
								PathProvider.prefs.edit().putString("backup_home",
									PathProvider.backupHome = selectPath).apply();
								viewState.firstLoad = true;
							}
							else
								viewState.rescanRequested = true;
							viewState.startLoad();
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 65536:
				((SwipeRefreshLayout)findViewById(R.id.refresh)).setRefreshing(false);
				updateStorageList();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				break;
			case 65537:
				updateStorageList();
				break;
			case 65538:
				((SwipeRefreshLayout)findViewById(R.id.refresh)).setRefreshing(1 == msg.arg1);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Without this, the static viewState would keep referring to a destroyed activity.
		viewState.loadListener = null;
		viewState.activity = null;
	}

	public final void updateStorageList()
	{
		RecyclerView list = findViewById(R.id.list);
		// The header holder is cached in the RecyclerView's tag, so the radio group is built once
		// and then updated in place.
		SimpleViewHolder headerView = (SimpleViewHolder)list.getTag();
		if (headerView == null)
		{
			String headerText = getString(R.string.user_id, AppContext.userId);
			View headerLayout = getLayoutInflater().inflate(R.layout.app_list_header, list, false);

			android.widget.TextView userId = headerLayout.findViewById(R.id.tv_user_id);
			userId.setText(headerText);
			userId.setOnClickListener(new UserMenuClickListener(this));
			list.setTag(headerView = new HeaderViewHolder(headerLayout));
		}
		StorageListAdapter adapter = (StorageListAdapter)list.getAdapter();
		// While a filter is active, the storage header is hidden.
		if (!"".equals(MainActivity.viewState.filterText))
		{
			adapter.header = null;
		}
		else
		{
			adapter.header = headerView;

			RadioGroup group = headerView.itemView.findViewById(R.id.storage_list);
			// The listener is attached only when the group is still empty, so it is registered
			// once.
			boolean addListener = group.getChildCount() == 0;
			// This stays 1 unless some row matches the backup home, which sets it to 0 and skips
			// the fallback check.
			int checkedButtonId = 1;
			Resources res = getResources();
			// Radio button ids start at 1 and follow the order of the storage list
			for (int id = 1; id <= storageList.size(); ++id)
			{
				RowHolder row = (RowHolder) storageList.get(id - 1);
				RadioButton button = group.findViewById(id);
				// A row with a null label hides its button but keeps its id slot, so later ids
				// still match list positions.
				if (row.label == null)
				{
					if (button != null)
						button.setVisibility(View.GONE);
					continue;
				}
				if (button == null)
				{
					button = new RadioButton(this);
					button.setId(id);
					button.setOnLongClickListener(this);
					button.setTextColor(textColor);
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							res.getDimensionPixelOffset(R.dimen.text_size_secondary));
					group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				else
					button.setVisibility(View.VISIBLE);
				button.setTag(row);
				button.setText(row.backupDir.getPath());
				if (row.backupDir.getPath().equals(PathProvider.getBackupHome()))
				{
					ExtendedFile currentTarget = row.volumeRoot;
					if (currentTarget == null)
					{
						StorageEnvironment environment = AppContext.storage;
						currentTarget = (row.volumeRoot = new BackupLocation(environment.root, row.label));
					}
					currentBackupTarget = currentTarget;
					button.setChecked(true);
					checkedButtonId = 0;
				}
			}
			// The listener is attached after the loop, so on the first build the setChecked calls
			// above do not reach onCheckedChanged.
			if (addListener) group.setOnCheckedChangeListener(this);
			// If no row matched the home, button 1 is checked. With the listener attached, this
			// can run onCheckedChanged for the first row.
			if (checkedButtonId != 0)
			group.check(1);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public final Handler.Callback getCallback()
	{
		return this;
	}

	@Override
	public final void onStorageChanged()
	{
		// This acts only while checkBusy(false) is true. It then shows the prompt and rescans.
		promptBackupHome();
	}
}
