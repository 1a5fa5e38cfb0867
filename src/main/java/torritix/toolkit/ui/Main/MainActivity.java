/*
 * Runs the main app-list screen, with a header of one radio button per storage root, on top of a
 * static loader (state) shared with the program's main screen. onCreate builds the list adapter
 * over state.displayedApps, registers itself as the loader's listener and activity, and starts a
 * load. When the load finishes, onLoadFinished posts message 0x10000, and handleMessage stops the
 * spinner, rebuilds the header through refreshStorageList and makes the window touchable again.
 * Menu items, search text, radio selection and activity results set loader flags (firstLoad,
 * rescanRequested, sortStamp, filterText) and then call state.startLoad. promptBackupHome lets
 * most actions go ahead only while checkBusy(false) is false.
 */
package torritix.toolkit.ui.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import home.UserIdListener;

import app.backup.ColorPreviewClickListener;
import app.backup.DialogClickListener;
import app.backup.OpenDetailsListener;
import app.backup.MainScreen;
import app.backup.RowHolder;
import app.backup.HeaderViewHolder;
import app.backup.StorageVolumeScanner;
import app.backup.UserMenuClickListener;

import backup.AppInfoLoader;
import backup.LoadListener;

import core.AppContext;

import fs.ExtendedFile;

import ipc.BackupLocation;

import lists.RecyclerAdapterBase;
import lists.RecordClickListener;
import lists.StorageListAdapter;

import refresh.RefreshListener;

import root.RootChecker;

import storage.PathProvider;

import util.ErrorLog;
import util.PathUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import torritix.toolkit.R;
import torritix.toolkit.ui.AboutActivity;
import torritix.toolkit.ui.AppBackupRestoreActivity;
import torritix.toolkit.ui.File.FileBackupRestoreActivity;
import torritix.toolkit.ui.File.FileSelectActivity;
import torritix.toolkit.ui.LogsActivity;
import torritix.toolkit.ui.RunCmdActivity;
import torritix.toolkit.ui.SettingsActivity;

public final class MainActivity extends MainScreen implements SearchView.OnQueryTextListener,
		RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, Handler.Callback, LoadListener {
	/** The main screen's loader, the one of the program's main screen, and its storage roots. */
	public static final StorageVolumeScanner state = torritix.toolkit.ui.MainActivity.viewState;
	/**
	 * Entries are RowHolder objects, read in order by refreshStorageList; the entry at position n
	 * gets the radio button with id n + 1.
	 */
	public static final ArrayList storageEntries = torritix.toolkit.ui.MainActivity.storageList;
	/**
	 * Set when refreshStorageList first builds the header; setUserIdText dereferences it, so it
	 * may only be called after that.
	 */
	public TextView userIdView;
	/**
	 * The root whose backup folder is the backup home, set by refreshStorageList when it finds the
	 * matching button and by onCheckedChanged when the user picks a new root.
	 */
	public static RowHolder pendingStorage;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// While checkBusy(false) reports true, results are dropped without touching state.
		if (checkBusy(false)) return;

		// Code 0x10000 comes from Settings and the app backup screens, and 0x10001 from the folder
		// picker that onLongClick opens for a storage button.
		switch (requestCode) {
			case 0x10000:
				// Settings and the app backup screens share this code. Only result code 1 reaches
				// the sortStamp reset and refresh below.
				if (resultCode != RESULT_FIRST_USER) {
					return;
				}
				break;
			case 0x10001:
				// Result of the folder picker: remember the chosen folder relative to the storage root
				if (resultCode == RESULT_FIRST_USER && data != null) {
					int sd_id = data.getIntExtra("sd_id", -1);
					String path = data.getStringExtra("path");
					String root_path = data.getStringExtra("root_path");
					String select_path = data.getStringExtra("select_path");

					// The result is dropped unless every extra is present and select_path lies
					// under root_path.
					if (sd_id == -1 || TextUtils.isEmpty(path) || TextUtils.isEmpty(root_path)
					    || TextUtils.isEmpty(select_path) || !select_path.startsWith(root_path)) {
						return;
					}

					String relativePath;
					boolean not_recommend;
					// Under the filesystem root "/" the absolute path is kept and must be at least
					// two levels deep. Under any other root the part after the root is kept, e.g.
					// root "/storage/emulated/0" and selection "/storage/emulated/0/Backup" give
					// "/Backup", which needs one level.
					if ("/".equals(root_path)) {
						not_recommend = PathUtils.pathDepth(select_path) < 2;
						relativePath = select_path;
					} else {
						relativePath = select_path.substring(root_path.length());
						not_recommend = PathUtils.pathDepth(relativePath) < 1;
					}

					if (not_recommend) {
						Toast.makeText(this, R.string.not_recommend_using_root_directory, Toast.LENGTH_SHORT).show();
						return;
					}
					// Stored per storage id, e.g. key "sd1" for the internal storage (button 1).
					PathProvider.prefs.edit().putString("sd" + sd_id, relativePath).apply();

					// If this root's folder was the current backup home, the home moves to the new
					// selection and a full reload follows; otherwise only a rescan of the roots is
					// asked for.
					if (path.equals(PathProvider.getBackupHome())) {
						PathProvider.prefs.edit().putString("backup_home", PathProvider.backupHome = select_path).apply();
						state.firstLoad = true;
					} else {
						state.rescanRequested = true;
					}
					break;
				} else {
					return;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}
		// Reached only through the breaks above. Early returns skip the reset.
		state.sortStamp = -1;
		state.startLoad();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		SwipeRefreshLayout swipeLayout = findViewById(R.id.refresh);
		swipeLayout.setOnRefreshListener(new RefreshListener(this));

		SharedPreferences prefs = AppContext.appPrefs;
		// When the stored version differs, the old "Version" key is removed, the new value is
		// stored and the change log is shown, so it appears once per version change.
		String version = "1.1.1_1113";
		if (!version.equals(prefs.getString("version", ""))) {
			prefs.edit().remove("Version").putString("version", version).apply();
			SettingsActivity.showChangeLog(this, true);
		}

		// A sortMode of -1 means the sort settings have not yet been read into AppInfoLoader: the
		// spinner is shown and both settings are loaded from prefs. Otherwise the shared list is
		// emptied before the new adapter wraps it.
		if (AppInfoLoader.sortMode == -1) {
			swipeLayout.setRefreshing(true);
			AppInfoLoader.reverseOrder = prefs.getBoolean("reverse_order", false);
			AppInfoLoader.sortMode = prefs.getInt("app_sort", 0);
		} else {
			state.displayedApps.clear();
		}

		RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.list);

		// The adapter holds the loader's own list, so loader changes show up when
		// refreshStorageList calls notifyDataSetChanged.
		RecyclerAdapterBase adapter = new StorageListAdapter(this.getLayoutInflater(), state.displayedApps);
		adapter.itemListener = new OpenDetailsListener(this, 1);
		adapter.clickListener = new RecordClickListener(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		// Registration must come before startLoad so the finished load reaches onLoadFinished;
		// firstLoad asks for a full load, not a rescan.
		state.loadListener = this;
		state.activity = this;
		state.rescanRequested = false;
		state.firstLoad = true;
		state.startLoad();
	}

	@Override
	public final void onLoadFinished() {
		// The list is loaded: the spinner messages still queued are dropped.
		handler.removeMessages(0x10002);
		handler.sendEmptyMessage(0x10000);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Cleared only if this instance is still registered, because a newer instance may already
		// have taken over in its own onCreate.
		if (state.activity == this) {
			state.loadListener = null;
			state.activity = null;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setupSearch(this, menu, getString(R.string.search_hint), this);
		this.getMenuInflater().inflate(R.xml.menu_app, menu);

		// These items use string resource ids as their item ids, and onOptionsItemSelected
		// compares getItemId against those same ids.
		MenuItem refreshItem = menu.add(Menu.NONE, R.string.reload, Menu.NONE, R.string.reload);
		refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		refreshItem.setIcon(R.drawable.ic_refresh);

		menu.add(Menu.NONE, R.string.create_app_backup, Menu.NONE, R.string.create_app_backup);
		menu.add(Menu.NONE, R.string.manage_app_backup, Menu.NONE, R.string.manage_app_backup);
		menu.add(Menu.NONE, R.string.run, Menu.NONE, R.string.run);
		menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, R.string.about, Menu.NONE, R.string.about);
		menu.add(Menu.NONE, R.string.error_log, Menu.NONE, R.string.error_log);
		menu.add(Menu.NONE, R.string.update_backup_directory_structure, Menu.NONE, R.string.update_backup_directory_structure);
		// The checked state of the system-app toggle is restored from "display_system_app".
		menu.findItem(R.id.display_system_app).setVisible(true).setChecked(AppContext.appPrefs.getBoolean("display_system_app", false));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handled before promptBackupHome, so the error log stays reachable while checkBusy(false)
		// is true.
		if (item.getItemId() == R.string.error_log) {
			startActivity(new Intent(this, LogsActivity.class));
			return true;
		}

		// While busy the prompt has been posted and a rescan started, so the chosen item is not
		// handled.
		if (promptBackupHome()) return false;

		if (item.getItemId() == R.string.update_backup_directory_structure) {
			final EditText editText = new EditText(this);
			AlertDialog dialog = new AlertDialog.Builder(this)
			    .setTitle(R.string.update_backup_directory_structure)
			    .setView(editText)
			    .setPositiveButton(R.string.ok, new DialogClickListener(this, editText, 0x00000002))
			    .show();
			dialog.show();
			// The dialog is prefilled with the current backup root.
			editText.setText(PathProvider.getBackupRoot());
			RootChecker.applyDialogStyle(dialog);

		} else if (item.getItemId() == R.string.run) {
			startActivity(new Intent(this, RunCmdActivity.class));

		} else if (item.getItemId() == R.string.settings) {
			// Request code 0x10000 lets a result code of 1 from Settings trigger the re-sort and
			// reload in onActivityResult.
			startActivityForResult(new Intent(this, SettingsActivity.class), 0x10000);

		} else if (item.getItemId() == R.string.create_app_backup || item.getItemId() == R.string.manage_app_backup) {
			Intent intent = new Intent(this, AppBackupRestoreActivity.class);
			intent.putExtra("isBackup", item.getItemId() == R.string.create_app_backup);
			startActivityForResult(intent, 0x10000);
		} else if (item.getItemId() == R.string.backup_file) {
			Intent intent = new Intent(this, FileBackupRestoreActivity.class);
			intent.putExtra("isBackup", item.getItemId() == R.string.backup_file);
			startActivity(intent);
		} else {
			// Toggles and saves the reverse-order flag, then reaches state.startLoad at the end of
			// the method.
			if (item.getItemId() == R.id.reverse_order) {
				boolean checked = !item.isChecked();
				item.setChecked(checked);

				AppContext.appPrefs.edit().putBoolean("reverse_order", checked).apply();
				AppInfoLoader.reverseOrder = checked;
			} else if (item.getItemId() == R.id.obj1) {
				EditText editText = new EditText(this);
				AlertDialog dialog = new AlertDialog.Builder(this)
				    .setView(editText)
				    .setPositiveButton(R.string.ok, null)
				    .show();
				editText.setTag(dialog);
				View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTag(editText);
				button.setOnClickListener(new ColorPreviewClickListener(this));
				// Returns before state.startLoad(), so this dialog alone triggers no list update.
				return true;
			} else if (item.getItemId() == R.string.about) {
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			} else if (!handleCommonItem(item.getItemId())) {
				boolean changeDisplaySystemApp = item.getItemId() == R.id.display_system_app;
				if (changeDisplaySystemApp) {
					boolean checked = !item.isChecked();
					item.setChecked(checked);
					AppContext.appPrefs.edit().putBoolean("display_system_app", checked).apply();
					// Mirrors the re-sort asked for after activity results.
					state.sortStamp = -1;
				}
				// Only reload and the system-app toggle go on to clear the search; any other item
				// goes to the base class.
				if (!(item.getItemId() == R.string.reload || changeDisplaySystemApp)) return super.onOptionsItemSelected(item);
				state.filterText = "";
				MenuItem searchItem = optionsMenu.findItem(R.string.search);
				((SearchView) searchItem.getActionView()).setQuery("", false);
				searchItem.collapseActionView();
				// Reload asks for a full load, while the system-app toggle relies on the sortStamp
				// reset instead.
				state.firstLoad = !changeDisplaySystemApp;
			}
		}
		// Every branch that does not return early ends here, including those that only open
		// another screen.
		state.startLoad();
		return true;
	}

	@Override
	public final void onStorageChanged() {
		promptBackupHome();
	}

	/**
	 * Returns true only when checkBusy(false) is true. The message is posted, the search cleared and
	 * a header rebuild requested; callers then abort their own action.
	 */
	@Override
	public final boolean promptBackupHome() {
		if (checkBusy(false)) {
			handler.obtainMessage(2, R.string.backup_home_prompt, 0).sendToTarget();
			state.filterText = "";
			MenuItem searchItem = optionsMenu.findItem(R.string.search);
			((SearchView) searchItem.getActionView()).setQuery("", false);
			searchItem.collapseActionView();
			state.rescanRequested = true;
			state.startLoad();
			return true;
		}
		return false;
	}

	@Override
	public final void collapseSearch() {
		// Clears the loader's filter as well as the search field, so the next load shows the
		// unfiltered list.
		state.filterText = "";
		MenuItem searchItem = optionsMenu.findItem(R.string.search);
		((SearchView) searchItem.getActionView()).setQuery("", false);
		searchItem.collapseActionView();
	}

	public final void refreshStorageList(boolean dataSetChanged) {
		RecyclerView recyclerView = findViewById(R.id.list);

		// The header holder is cached as the RecyclerView's tag, so the header view is inflated
		// only once.
		widget.SimpleViewHolder headerHolder = (widget.SimpleViewHolder) recyclerView.getTag();
		if (headerHolder == null) {

			View headerView = getLayoutInflater().inflate(R.layout.app_list_header, recyclerView, false);
			userIdView = headerView.findViewById(R.id.tv_user_id);

			setUserIdText(null);

			userIdView.setOnLongClickListener(this);
			userIdView.setOnClickListener(new UserMenuClickListener(this));

			headerHolder = new HeaderViewHolder(headerView);
			recyclerView.setTag(headerHolder);
		}

		StorageListAdapter adapter = (StorageListAdapter) recyclerView.getAdapter();
		boolean headerChanged;
		// While a filter is active the header is removed. headerChanged records whether the
		// adapter's header was swapped, which forces a data-set notification below.
		if (!"".equals(state.filterText)) {
			headerChanged = adapter.header != null;
			if (headerChanged) {
				adapter.header = null;
			}

		} else {
			headerChanged = adapter.header != headerHolder;
			if (headerChanged) {
				adapter.header = headerHolder;
			}
			int textSize = this.getResources().getDimensionPixelOffset(R.dimen.text_size_secondary);
			RadioGroup rg = headerHolder.itemView.findViewById(R.id.storage_list);
			// An empty group means this is the first build. The change listener is attached only
			// after the initial check below, so that first selection does not call
			// onCheckedChanged.
			boolean not_initialized = rg.getChildCount() == 0;

			// One radio button per storage root, with ids counted from 1
			int buttonId = 1;
			RowHolder storageRoot;
			RadioButton button;
			CompoundButton selectedButton = null;
			int uncheckedId = 0;
			// buttonId advances in the loop header, so it counts hidden roots too; the third entry
			// keeps id 3 even when the second has no label.
			for (Iterator iterator = storageEntries.iterator(); iterator.hasNext(); buttonId++) {
				button = rg.findViewById(buttonId);
				storageRoot = (RowHolder) iterator.next();
				// Roots without a label hide their button and clear its tag. onCheckedChanged
				// ignores untagged buttons.
				if (storageRoot.label == null) {
					if (button != null) {
						button.setTag(null);
						button.setVisibility(View.GONE);
					}
				} else {
					if (button != null) {
						button.setVisibility(View.VISIBLE);
					} else {
						button = new RadioButton(this);
						button.setId(buttonId);
						button.setOnLongClickListener(this);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
						RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
						// The internal storage (the first root) is always placed first.
						if (buttonId == 1) {
							rg.addView(button, 0, lp);
						} else {
							rg.addView(button, lp);
						}
					}

					button.setTag(storageRoot);
					button.setText(storageRoot.backupDir.getPath());

					// The button whose folder equals the backup home is checked. Other buttons are
					// unchecked, and the first of them is remembered as a fallback.
					if (storageRoot.backupDir.getPath().equals(PathProvider.getBackupHome())) {
						selectedButton = button;
						pendingStorage = storageRoot;
					} else {
						button.setChecked(false);
						if (uncheckedId == 0) {
							uncheckedId = buttonId;
						}
					}
				}
			}
			// If no root matches the backup home, the first visible root is checked. On later
			// builds the listener is attached, so this can call onCheckedChanged and change the
			// home.
			if (selectedButton != null) {
				selectedButton.setChecked(true);
			} else if (uncheckedId > 0) {
				rg.check(uncheckedId);
			}
			if (not_initialized) {
				rg.setOnCheckedChangeListener(this);
			}
		}
		// Notifies on a header swap or when the caller reports new data; a header-only update with
		// no swap skips it.
		if (headerChanged || dataSetChanged) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final Handler.Callback getCallback() {
		return this;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Load finished: stop the spinner, rebuild the header with a full data-set
			// notification and accept touches again.
			case 0x10000:
				((SwipeRefreshLayout) this.findViewById(R.id.refresh)).setRefreshing(false);
				refreshStorageList(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				break;
			case 0x10001:
				this.refreshStorageList(false);
				break;
			// arg1 switches the spinner on when nonzero and off when zero.
			case 0x10002:
				((SwipeRefreshLayout) this.findViewById(R.id.refresh)).setRefreshing(msg.arg1 != 0);
				break;
			// Returning false leaves any other message code unhandled here.
			default:
				return false;
		}
		return true;
	}

	@Override
	public final boolean onLongClick(View v) {
		if (promptBackupHome()) return false;

		if (v.getId() == R.id.tv_user_id) {
			try {
				// The current user's name prefills the rename dialog; a null name aborts. Any
				// failure is logged and the click still counts as handled.
				String userName = getSystemService(UserManager.class).getUserInfo(AppContext.userId).name;
				if (userName == null) return false;

				EditText editText = new EditText(this);

				UserIdListener listener = new UserIdListener(this, editText, userName);

				AlertDialog dialog = new AlertDialog.Builder(this)
				    .setView(editText)
				    .setTitle(R.string.please_enter)
				    .setPositiveButton(R.string.ok, listener)
				    .setNegativeButton(R.string.cancel, null)
				    .create();

				dialog.show();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				RootChecker.applyDialogStyle(dialog);

				editText.setText(userName);
				editText.requestFocus();

			} catch (Throwable e) {
				ErrorLog.logError(e);
			}
			return true;
		} else if (v instanceof RadioButton) {
			Intent intent = new Intent(this, FileSelectActivity.class);
			// The tag is the RowHolder that refreshStorageList set; hidden buttons have no tag but
			// are also not visible.
			RowHolder storageRoot = (RowHolder) v.getTag();
			// The button id, counted from 1 as the loader's "sdN" keys are.
			intent.putExtra("sd_id", v.getId());
			intent.putExtra("path", storageRoot.backupDir.getPath());
			// The label is passed as root_path, which onActivityResult checks as the prefix of the
			// selection.
			intent.putExtra("root_path", storageRoot.label);
			intent.putExtra("select_folder", true);

			startActivityForResult(intent, 0x10001);
			return true;
		}
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// An unchanged query does nothing.
		if (newText.equals(state.filterText)) return true;
		state.filterText = newText;
		// While a load is running, only filterText is updated and no second load is started.
		if (!state.loading) {
			state.startLoad();
		}
		return true;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		return true;
	}

	public final void setUserIdText(String userName) {
		// With no name given, falls back to the id-and-name label from formatUserLabel.
		if (userName == null) userName = formatUserLabel(AppContext.userId);
		userIdView.setText(getString(R.string.user_id, userName));
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton radioButton = group.findViewById(checkedId);
		if (!radioButton.isChecked()) return;

		RowHolder storageRoot = (RowHolder) radioButton.getTag();
		// Buttons hidden for roots without a label have no tag and are ignored.
		if (storageRoot == null) return;

		// A missing backup folder skips both branches and ends in the rescan at the bottom.
		if (storageRoot.backupDir.exists()) {
			String radioPath = storageRoot.backupDir.getPath();
			ExtendedFile rootFile = storageRoot.volumeRoot;
			// The managed root file is resolved once and cached on the RowHolder.
			if (rootFile == null) {
				rootFile = new BackupLocation(AppContext.storage.root, storageRoot.label);
				storageRoot.volumeRoot = rootFile;
			}

			// A folder equal to the volume root, or fewer than two levels deep, is refused. The
			// button is unchecked and performLongClick opens the folder picker through
			// onLongClick; control then falls through to the rescan.
			if (radioPath.equals(rootFile.getPath())
			|| PathUtils.pathDepth(radioPath) < 2) {
				Toast.makeText(this, R.string.not_recommend_using_root_directory, Toast.LENGTH_SHORT).show();
				radioButton.setChecked(false);
				radioButton.performLongClick();

			} else {
				radioPath = storageRoot.backupDir.getPath();
				// Re-selecting the current backup home changes nothing.
				if (radioPath.equals(PathProvider.getBackupHome())) {
					return;
				}
				pendingStorage = storageRoot;
				// Saves the new home in prefs and in PathProvider, then asks for a full reload.
				PathProvider.prefs.edit().putString("backup_home", PathProvider.backupHome = radioPath).apply();
				state.firstLoad = true;
				state.startLoad();
				return;
			}
		}
		state.rescanRequested = true;
		state.startLoad();
	}

	public static String formatUserLabel(int userId) {
		try {
			// Builds "id:name", e.g. user 0 named "Main" gives "0:Main"; if the lookup throws, the
			// result is ":0".
			return userId + ":" + AppContext.context.getSystemService(UserManager.class).getUserInfo(userId).name;
		} catch (Throwable th) {
			return ":" + String.valueOf(userId);
		}
	}

	/**
	 * Gives each package folder in dir that has no .BackupInfo one made from the names of its
	 * archives ("<time>-<part>.tar*"), as the loader does in the backup root, then reloads the list.
	 */
	public final void updateBackupDirectoryStructure(String dir) {
		// A null listing skips the loop, but the list is still reloaded below.
		File[] folders = new BackupLocation(AppContext.storage.root, dir).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			BackupLocation info = new BackupLocation(AppContext.storage.root, folders[i].getPath(), ".BackupInfo");
			String[] names = folders[i].list();
			// Folders that already have .BackupInfo, or cannot be listed, are left as they are.
			if (info.exists() || names == null) continue;
			// The sorted set merges archives of the same backup, e.g. "123-apk.tar" and
			// "123-data.tar" give the single time 123, and keeps the times in ascending order.
			TreeSet<Long> times = new TreeSet<>();
			for (String name : names) {
				int end = name.indexOf('-');
				// The part before the first '-' must be digits and ".tar" must follow the dash,
				// e.g. "123-data.tar.gz" gives 123, while "-x.tar" is refused because end is 0.
				if (end > 0 && name.indexOf(".tar", end) > 0 && TextUtils.isDigitsOnly(name.substring(0, end))) {
					times.add(Long.valueOf(name.substring(0, end)));
				}
			}
			// A folder with no matching archive names gets no info file.
			if (times.isEmpty()) continue;
			try (OutputStream out = info.openForWrite()) {
				JSONArray backups = new JSONArray();
				for (Long time : times) backups.put(new JSONObject().put("backupTime", time));
				// Writes UTF-8 JSON such as {"pkg":"<folder>","backupList":[{"backupTime":123}]};
				// a failure is logged and the loop goes on to the next folder.
				out.write(new JSONObject().put("pkg", folders[i].getName()).put("backupList", backups).toString().getBytes("utf-8"));
			} catch (Throwable e) {
				ErrorLog.logError(e);
			}
		}
		// A full reload picks up the new info files.
		state.firstLoad = true;
		state.startLoad();
	}
}
