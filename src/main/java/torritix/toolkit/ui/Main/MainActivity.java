package torritix.toolkit.ui.Main;

import storage.ManagedFile;

import widget.ItemClickEvent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import home.ActionClickListener;
import home.MainAdapter;
import home.MainState;
import home.RefreshListener;
import home.StorageRoot;
import home.UserIdListener;

import base.BaseActivity;
import base.SearchHelper;

import apps.AppRegistry;

import log.Logger;

import services.AppServices;

import list.AppListAdapterBase;
import list.HeaderHolder;

import dialogs.DialogButtonListener;

import util.DialogUtils;

import java.util.ArrayList;
import java.util.Iterator;

import torritix.toolkit.R;
import torritix.toolkit.pref.BackupPrefs;
import torritix.toolkit.ui.AboutActivity;
import torritix.toolkit.ui.App.AppBackupRestoreActivity;
import torritix.toolkit.ui.File.FileBackupRestoreActivity;
import torritix.toolkit.ui.File.FileSelectActivity;
import torritix.toolkit.ui.LogsActivity;
import torritix.toolkit.ui.RunCmdActivity;
import torritix.toolkit.ui.SettingsActivity;

/**
 * Main screen: the app list, with a header of radio buttons, one per storage root. The MainState
 * lives in a static field so the list and flags outlive a recreated activity; onCreate rebinds
 * state.activity each time.
 */
public final class MainActivity extends BaseActivity implements SearchView.OnQueryTextListener,
		RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, Handler.Callback {
	public static final MainState state;
	public static final ArrayList storageEntries = new ArrayList();
	public TextView userIdView;
	public static StorageRoot pendingStorage;

	static {
		MainState mainState = new MainState();
		mainState.needsRebuild = false;
		state = mainState;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// While isBusy(false) reports true, results are dropped without touching state.
		if (isBusy(false)) return;

		switch (requestCode) {
			case 0x10000:
				// Settings and the app backup screens share this code. Only result code 1 reaches
				// the pendingChanges decrement and refresh below.
				if (resultCode != 1) {
					return;
				}
				break;
			case 0x10001:
				// Result of the folder picker: remember the chosen folder relative to the storage root
				if (resultCode == 1 && data != null) {
					int sd_id = data.getIntExtra("sd_id", -1);
					String path = data.getStringExtra("path");
					String root_path = data.getStringExtra("root_path");
					String select_path = data.getStringExtra("select_path");

					// The startsWith check keeps the substring below in range. For example, root
					// "/storage/x" and select "/storage/x/Backup" give "/Backup".
					if (sd_id == -1 || TextUtils.isEmpty(path) || TextUtils.isEmpty(root_path)
					    || TextUtils.isEmpty(select_path) || !select_path.startsWith(root_path)) {
						return;
					}

					String relativePath;
					boolean not_recommend;
					// With a "/" root there is nothing to strip, so the whole path must reach
					// depth 2 instead of depth 1.
					if ("/".equals(root_path)) {
						not_recommend = DialogUtils.pathDepth(select_path) < 2;
						relativePath = select_path;
					} else {
						relativePath = select_path.substring(root_path.length());
						not_recommend = DialogUtils.pathDepth(relativePath) < 1;
					}

					if (not_recommend) {
						Toast.makeText(this, R.string.not_recommend_using_root_directory, Toast.LENGTH_SHORT).show();
						return;
					}
					// Stored per storage id, e.g. key "sd0" for sdId 0.
					BackupPrefs.prefs.edit().putString("sd" + sd_id, relativePath).apply();

					// If the picked root holds the current home, the home moves now and the list
					// reloads. Otherwise only the header is rebuilt.
					if (path.equals(BackupPrefs.homePath)) {
						BackupPrefs.backup_home.setHome(select_path);
						state.needsReload = true;
					} else {
						state.needsRebuild = true;
					}
					break;
				} else {
					return;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}
		// Reached only through the breaks above. Early returns skip the decrement.
		state.pendingChanges--;
		state.refresh();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		SwipeRefreshLayout swipeLayout = findViewById(R.id.refresh);
		swipeLayout.setOnRefreshListener(new RefreshListener(this));

		SharedPreferences prefs = AppServices.prefs;
		String version = "1.1.1_1113";
		// The old "Version" key is dropped. The changelog then shows once for each new version
		// string.
		if (!version.equals(prefs.getString("version", ""))) {
			prefs.edit().remove("Version").putString("version", version).apply();
			AboutActivity.showChangelog(this, true);
		}

		// A sortMode of -1 means the sort prefs are not loaded yet, so they are read and the
		// spinner shown. Otherwise items left in the static state are cleared before the reload.
		if (AppRegistry.sortMode == -1) {
			swipeLayout.setRefreshing(true);
			AppRegistry.reverseOrder = prefs.getBoolean("reverse_order", false);
			AppRegistry.sortMode = prefs.getInt("app_sort", 0);
		} else {
			state.items.clear();
		}

		RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.list);

		AppListAdapterBase adapter = new MainAdapter(this.getLayoutInflater());
		// The adapter shares the state's list instance rather than holding its own.
		adapter.items = state.items;
		adapter.setRefreshListener(new RefreshListener(this));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		state.activity = this;
		state.needsRebuild = false;
		state.needsReload = true;
		state.refresh();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		SearchHelper.setupSearch(this, menu, getString(R.string.search_hint), this);
		this.getMenuInflater().inflate(R.xml.menu_app, menu);

		// Item ids reuse the string resource ids, so one constant serves as both title and id.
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
		menu.findItem(R.id.display_system_app).setVisible(true).setChecked(AppServices.prefs.getBoolean("display_system_app", false));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handled before the busy check, so the log opens even while busy.
		if (item.getItemId() == R.string.error_log) {
			startActivity(new Intent(this, LogsActivity.class));
			return true;
		}

		// A true result means busy: the selection is consumed and nothing else runs.
		if (clearSearchIfActive()) return false;

		if (item.getItemId() == R.string.update_backup_directory_structure) {
			final EditText editText = new EditText(this);
			AlertDialog dialog = new AlertDialog.Builder(this)
			    .setTitle(R.string.update_backup_directory_structure)
			    .setView(editText)
			    .setPositiveButton(R.string.ok, new DialogButtonListener(this, editText, 0x00000002))
			    .show();
			dialog.show();
			editText.setText(BackupPrefs.homePath);
			DialogUtils.styleDialog(dialog);

		} else if (item.getItemId() == R.string.run) {
			startActivity(new Intent(this, RunCmdActivity.class));

		} else if (item.getItemId() == R.string.settings) {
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
			boolean isReverseOrder = item.getItemId() == R.id.reverse_order;
			if (isReverseOrder) {
				boolean checked = !item.isChecked();

				AppServices.prefs.edit().putBoolean("reverse_order", checked).apply();
				AppRegistry.reverseOrder = checked;
			} else if (item.getItemId() == R.id.obj1) {
				EditText editText = new EditText(this);
				AlertDialog dialog = new AlertDialog.Builder(this)
				    .setView(editText)
				    .setPositiveButton(R.string.ok, null)
				    .show();
				// The dialog and text field are chained through tags so ActionClickListener(1) can
				// reach both. Setting the button's own click listener after show() replaces the
				// handler that would otherwise dismiss the dialog.
				editText.setTag(dialog);
				View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTag(editText);
				button.setOnClickListener(new ActionClickListener(this, 0x00000001));
				// Returns before state.refresh(), so this dialog alone triggers no list update.
				return true;
			} else if (item.getItemId() == R.string.about) {
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			} else if (!SearchHelper.handleMenuItem(item.getItemId())) {
				boolean changeDisplaySystemApp = item.getItemId() == R.id.display_system_app;
				if (changeDisplaySystemApp) {
					boolean checked = !item.isChecked();
					item.setChecked(checked);
					AppServices.prefs.edit().putBoolean("display_system_app", checked).apply();
					// Mirrors the decrement done after activity results.
					state.pendingChanges--;
				}
				// Anything other than reload or the system-app toggle goes to the base class
				// without resetting the search.
				if (!(item.getItemId() == R.string.reload || changeDisplaySystemApp)) return super.onOptionsItemSelected(item);
				state.searchText = "";
				MenuItem searchItem = optionsMenu.findItem(R.string.search);
				((SearchView) searchItem.getActionView()).setQuery("", false);
				searchItem.collapseActionView();
				// Reload asks for a full reload. The system-app toggle only re-filters what is
				// loaded.
				state.needsReload = !changeDisplaySystemApp;
			}
		}
		state.refresh();
		return true;
	}

	@Override
	public final void handleBack() {
		clearSearchIfActive();
	}

	/**
	 * Returns true only when isBusy(false) is true. The message is posted, the search cleared and
	 * a header rebuild requested; callers then abort their own action.
	 */
	public final boolean clearSearchIfActive() {
		if (isBusy(false)) {
			handler.obtainMessage(2, R.string.backup_home_prompt, 0).sendToTarget();
			state.searchText = "";
			MenuItem searchItem = optionsMenu.findItem(R.string.search);
			((SearchView) searchItem.getActionView()).setQuery("", false);
			searchItem.collapseActionView();
			state.needsRebuild = true;
			state.refresh();
			return true;
		}
		return false;
	}

	public final void refreshStorageList(boolean dataSetChanged) {
		RecyclerView recyclerView = findViewById(R.id.list);

		// The header is built once and cached in the RecyclerView's tag.
		ItemClickEvent headerHolder = (ItemClickEvent) recyclerView.getTag();
		if (headerHolder == null) {

			View headerView = getLayoutInflater().inflate(R.layout.app_list_header, recyclerView, false);
			userIdView = headerView.findViewById(R.id.tv_user_id);

			setUserIdText(null);

			userIdView.setOnLongClickListener(this);
			userIdView.setOnClickListener(new ActionClickListener(this, 0x00000000));

			headerHolder = new HeaderHolder(this, headerView);
			recyclerView.setTag(headerHolder);
		}

		MainAdapter adapter = (MainAdapter) recyclerView.getAdapter();
		boolean headerChanged;
		// While a search is active the header is detached from the adapter.
		if (!"".equals(state.searchText)) {
			headerChanged = adapter.headerHolder != null;
			if (headerChanged) {
				adapter.headerHolder = null;
			}

		} else {
			headerChanged = adapter.headerHolder != headerHolder;
			if (headerChanged) {
				adapter.headerHolder = headerHolder;
			}
			int textSize = this.getResources().getDimensionPixelOffset(R.dimen.text_size_secondary);
			RadioGroup rg = headerHolder.headerView.findViewById(R.id.storage_list);
			// Read before any button is added, so the listener below is attached only on the first
			// pass. Checks made during that pass do not fire onCheckedChanged, but checks on later
			// passes do.
			boolean not_initialized = rg.getChildCount() == 0;

			// One radio button per storage root, with ids counted from 1
			int buttonId = 1;
			StorageRoot storageRoot;
			RadioButton button;
			CompoundButton selectedButton = null;
			int uncheckedId = 0;
			for (Iterator iterator = storageEntries.iterator(); iterator.hasNext(); buttonId++) {
				button = rg.findViewById(buttonId);
				storageRoot = (StorageRoot) iterator.next();
				// Roots without a rootPath hide their button and clear its tag. onCheckedChanged
				// ignores untagged buttons.
				if (storageRoot.rootPath == null) {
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
						// The sdId 0 root is always placed first.
						if (storageRoot.sdId == 0) {
							rg.addView(button, 0, lp);
						} else {
							rg.addView(button, lp);
						}
					}

					button.setTag(storageRoot);
					button.setText(storageRoot.file.getPath());

					if (storageRoot.file.getPath().equals(BackupPrefs.homePath)) {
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
			if (selectedButton != null) {
				selectedButton.setChecked(true);
			} else if (uncheckedId > 0) {
				rg.check(uncheckedId);
			}
			if (not_initialized) {
				rg.setOnCheckedChangeListener(this);
			}
		}
		// The header is only redrawn if it was attached or detached, or the caller reports new
		// data.
		if (headerChanged || dataSetChanged) {
			adapter.refreshHeader();
		}
	}

	@Override
	public final Handler.Callback getCallback() {
		return this;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			// A load finished: the spinner stops, the header is rebuilt with fresh data, and
			// FLAG_NOT_TOUCHABLE is cleared.
			case 0x10000:
				((SwipeRefreshLayout) this.findViewById(R.id.refresh)).setRefreshing(false);
				refreshStorageList(true);
				((BaseActivity) this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				break;
			case 0x10001:
				this.refreshStorageList(false);
				break;
			// A nonzero arg1 shows the spinner, zero hides it.
			case 0x10002:
				((SwipeRefreshLayout) this.findViewById(R.id.refresh)).setRefreshing(msg.arg1 != 0);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public final boolean onLongClick(View v) {
		if (clearSearchIfActive()) return false;

		if (v.getId() == R.id.tv_user_id) {
			try {
				String userName = AppServices.userService.getUserName(AppServices.userId);
				// Without a user name no dialog is shown and the long click is not consumed.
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
				DialogUtils.styleDialog(dialog);

				editText.setText(userName);
				editText.requestFocus();

			} catch (Throwable e) {
				Logger.logError(AppServices.userId, e);
			}
			return true;
		} else if (v instanceof RadioButton) {
			// The extras match those read back in onActivityResult for request 0x10001.
			Intent intent = new Intent(this, FileSelectActivity.class);
			StorageRoot storageRoot = (StorageRoot) v.getTag();
			intent.putExtra("sd_id", storageRoot.sdId);
			intent.putExtra("path", storageRoot.file.getPath());
			intent.putExtra("root_path", storageRoot.rootPath);
			intent.putExtra("select_folder", true);

			startActivityForResult(intent, 0x10001);
			return true;
		}
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// A repeated text causes no refresh. While batching, the refresh is left to the batch.
		if (newText.equals(state.searchText)) return true;
		state.searchText = newText;
		if (!state.batching) {
			state.refresh();
		}
		return true;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		return true;
	}

	public final void setUserIdText(String userName) {
		if (userName == null) userName = formatUserLabel(AppServices.userId);
		userIdView.setText(getString(R.string.user_id, userName));
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton radioButton = group.findViewById(checkedId);
		// Only the newly checked button is acted on.
		if (!radioButton.isChecked()) return;

		StorageRoot storageRoot = (StorageRoot) radioButton.getTag();
		if (storageRoot == null) return;

		if (storageRoot.isAvailable()) {
			String radioPath = storageRoot.file.getPath();
			ManagedFile rootFile = storageRoot.managed;
			// The managed root file is resolved once and cached on the StorageRoot.
			if (rootFile == null) {
				rootFile = AppServices.storageHelper.getManagedFile(storageRoot.rootPath);
				storageRoot.managed = rootFile;
			}

			// A home at the storage root or shallower than depth 2 is refused. The button is
			// unchecked and the folder picker opened instead.
			if (radioPath.equals(rootFile.getPath())
			|| DialogUtils.pathDepth(radioPath) < 2) {
				Toast.makeText(this, R.string.not_recommend_using_root_directory, Toast.LENGTH_SHORT).show();
				radioButton.setChecked(false);
				radioButton.performLongClick();

			} else {
				radioPath = storageRoot.file.getPath();
				if (radioPath.equals(BackupPrefs.homePath)) {
					return;
				}
				pendingStorage = storageRoot;
				BackupPrefs.backup_home.setHome(radioPath);
				state.needsReload = true;
				state.refresh();
				return;
			}
		}
		// Unavailable storage only rebuilds the header.
		state.needsRebuild = true;
		state.refresh();
	}

	/**
	 * For example, user 0 gives "0:" plus the name. If the lookup throws, the result is ":0", with
	 * the order reversed.
	 */
	public static String formatUserLabel(int userId) {
		try {
			return userId + ":" + AppServices.userService.getUserName(userId);
		} catch (Throwable th) {
			return ":" + String.valueOf(userId);
		}
	}
}
