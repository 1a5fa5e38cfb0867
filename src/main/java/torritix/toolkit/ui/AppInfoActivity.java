/*
 * Shows one app's backups and runs backup, restore, delete and note editing on them. onCreate
 * looks up the app's BackupRecord by the "pkg" extra and binds it to the bottom bar and the list
 * adapter. Button clicks open a multi-choice dialog of backup types through handler message
 * 131073. The dialog's buttons are given ids -1, -2 and -3 and routed back to onClick, which
 * starts backupTask on AppContext.executor or runs root delete commands. Task results arrive as
 * message 131072 and update the progress dialog. The shared selectedItems array holds the ticked
 * types between the dialog and onClick.
 */
package torritix.toolkit.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Toast;

import app.backup.AppActionMenuListener;
import app.backup.AppInfoScreen;
import app.backup.BackupEntryView;
import app.backup.BackupJob;
import app.backup.DeleteBackupsListener;
import app.backup.DialogClickListener;
import app.backup.SearchQueryListener;

import adapter.BackupListAdapter;

import backup.AppInfoLoader;
import backup.BackupRecord;

import base.BaseActivity;
import base.ProgressHelper;

import util.ErrorLog;

import core.AppContext;

import org.json.JSONObject;

import torritix.toolkit.R;

import root.RootChecker;

public final class AppInfoActivity extends AppInfoScreen implements View.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener, Handler.Callback,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Time in milliseconds until which a second tap on the delete button confirms the delete; 0
	 * means no tap is pending.
	 */
	public long deleteDeadline;
	/**
	 * The open backup-type dialog, or null; onDismiss clears it so that message 131073 can build a
	 * new one.
	 */
	public AlertDialog multiChoiceDialog;
	/**
	 * Reused for every backup, restore and manage action; its backupTime, entry, path and state
	 * fields are reset before each use.
	 */
	public BackupJob backupTask;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info);
		if (getIntent().getBooleanExtra("sclect_backup", false))
			setTitle(R.string.select_backup_prompt);
		findViewById(R.id.backup).setOnClickListener(this);
		// The record must already be loaded into AppInfoLoader.entries under the "pkg" extra, or
		// the lines below that read appInfo fail.
		appInfo = (BackupRecord) AppInfoLoader.entries.get(getIntent().getStringExtra("pkg"));
		View barView = findViewById(R.id.bt_bar);
		bottomBar = new BackupEntryView(barView);
		barView.setOnClickListener(this);
		updateBackupButton();
		ListView backupList = (ListView) findViewById(R.id.list);
		backupAdapter = new BackupListAdapter(this);
		// Both adapter lists start as the full backup list, so the search listener can narrow
		// visibleBackups and allBackups still holds the full list.
		backupAdapter.allBackups = backupAdapter.visibleBackups = appInfo.backups;
		backupAdapter.manageListener = this;
		backupAdapter.packageName = appInfo.packageName;
		backupList.setOnItemClickListener(this);
		backupList.setOnItemLongClickListener(this);
		backupList.setAdapter(backupAdapter);
	}
	public final void updateBackupButton() {
		bottomBar.bind(appInfo);
		Button button = (Button) findViewById(R.id.backup);
		// The backup button is visible only while the app is installed.
		if (!appInfo.installed) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The search view is expanded only for a non-empty "search" extra that the lowercased
		// package name does not contain. For example, "photo" against package "a.b.gallery"
		// expands it and fills in "photo". The query itself is not lowercased.
		MenuItem searchItem = setupSearch(this, menu, getString(R.string.manage_app_backup_search_hint), new SearchQueryListener(this));
		String query = getIntent().getStringExtra("search");
		if (!TextUtils.isEmpty(query) && !appInfo.packageName.toLowerCase().contains(query)) {
			searchItem.expandActionView();
			((SearchView) searchItem.getActionView()).setQuery(query, false);
		}
		MenuItem item = menu.add(Menu.NONE, R.string.help, Menu.NONE, R.string.help);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(R.drawable.ic_help);
		menu.add(Menu.NONE, R.string.delete_backup, Menu.NONE, R.string.delete_backup);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// While checkBusy(true) returns true, no menu action runs and the item is reported as
		// unhandled.
		if (checkBusy(true))
			return false;
		switch (item.getItemId()) {
			case R.string.delete_backup:
			new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_delete_backup, appInfo.appName))
					.setPositiveButton(R.string.ok, new DeleteBackupsListener(this))
					.setNegativeButton(R.string.cancel, null).create().show();return true;
			case R.string.help:
			AppBackupRestoreActivity.showHelpDialog(this);return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public final void onClick(View view) {
		if (checkBusy(true))
			return;
		int id = view.getId();
		String[] types = BackupRecord.BACKUP_TYPES;
		StringBuilder builder = null;
		switch (id) {
			case -3:
				// Deleting needs a second tap within 300 ms
				long now = System.currentTimeMillis();
				// The first tap arms a 300 ms window and schedules the 131074 prompt toast. A tap
				// at t=1000 sets the deadline to 1300; a second tap at 1200 deletes, while one at
				// 1400 arms the window again.
				if (now > deleteDeadline) {
					deleteDeadline = now + 300;
					handler.sendEmptyMessageDelayed(131074, 300);
				} else {
					// Removing the pending 131074 message keeps the "tap again" toast from showing
					// after the delete has started.
					handler.removeMessages(131074);
					deleteDeadline = 0;
					String backupPath = appInfo.getBackupDirPath();
					// Builds one newline-separated rm line per ticked type, matching files named
					// "<time>-<type>"; the apk type also removes the matching "-obb" files.
					for (int i = 0; i < 3; i++) {
						if (selectedItems[i]) {
							String cmd = String.format("rm '%s/%s-%s'*", backupPath,
									backupTask.backupTime, types[i]);
							if (builder == null) {
								builder = new StringBuilder();
								builder.append(cmd);
							} else {
								builder.append('\n').append(cmd);
							}
							if (types[i].equals("apk")) {
								builder.append('\n');
								builder.append(String.format("rm '%s/%s-obb'*", backupPath,
										backupTask.backupTime, types[i]));
							}
						}
					}
					if (builder == null) {
						Toast.makeText(this, R.string.select_at_least_one, Toast.LENGTH_SHORT)
								.show();
					} else {
						// Runs the rm lines, then an rmdir of the backup directory if it is empty,
						// then an ls that succeeds only if files with this backup time remain; the
						// branch follows the boolean that runCommand returns.
						if (RootChecker.runCommand(builder.toString(),
								String.format("busybox ls -A '%s/'* >/dev/null 2>&1 || rmdir '%1$s'", backupPath),
								String.format("busybox ls '%s/%s-'*  >/dev/null 2>&1", backupPath,
										backupTask.backupTime))) {
							if (backupTask.entry == appInfo.latestBackup) {
								appInfo.setLatestBackup(backupTask.entry);
								if (getIntent().getBooleanExtra("sclect_backup", false))
									setResult(1);
							}
						} else {
							// Drops this backup time from the record and reloads the list with a
							// result of 1.
							appInfo.removeBackup(backupTask.backupTime);
							refreshBackups(true);
						}
						Toast.makeText(this, getString(R.string.delete_finish),
								Toast.LENGTH_SHORT).show();
						// Resets the task so the next action starts clean; dismiss also triggers
						// onDismiss, which clears multiChoiceDialog.
						backupTask.path = null;
						backupTask.entry = null;
						backupTask.backupTime = 0L;
						backupTask.state = 0;
						multiChoiceDialog.dismiss();
					}
				}
				break;
			case R.id.backup:
				if (backupTask == null)
					backupTask = new BackupJob(this);
				else
					backupTask.backupTime = 0L;
				backupTask.entry = null;
				// A fresh backup starts with every type ticked. Message 131073 then opens the
				// dialog titled with R.string.backup, and arg2 -1 gives it a Backup button.
				for (int i = 0, len = selectedItems.length; i < len; i++) {
					selectedItems[i] = true;
				}
				handler.obtainMessage(131073, R.string.backup, -1).sendToTarget();
				break;
			case R.id.bt_bar:
				// The action popup is offered only while the app is installed.
				if (!appInfo.installed)
					return;
				PopupMenu popup = new PopupMenu(this, view);
				Menu menu = popup.getMenu();
				menu.add(0, R.string.start_app, 0, R.string.start_app);
				menu.add(0, R.string.clear_data, 1, R.string.clear_data);
				menu.add(0, R.string.force_stop, 1, R.string.force_stop);
				// If reading the enabled state throws, the error is logged and the menu simply
				// lacks the freeze or thaw item.
				try {
					int state = AppContext.stateChecker.getEnabledState(AppContext.userId,
							appInfo.packageName);
					// State 3 means the app is frozen
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						menu.add(0, R.string.thaw_app, 2, R.string.thaw_app);
					} else {
						menu.add(0, R.string.freeze_app, 2, R.string.freeze_app);
					}
				} catch (Throwable t) {
					ErrorLog.logError(t);
				}
				menu.add(0, R.string.system_settings, 2, R.string.system_settings);
				// Only apps marked userApp get an uninstall entry.
				if (appInfo.userApp)
					menu.add(0, R.string.uninstall_app, 3, R.string.uninstall_app);
				popup.setOnMenuItemClickListener(new AppActionMenuListener(this, 0));
				popup.show();
				break;
			case R.id.manage:
				if (backupTask == null)
					backupTask = new BackupJob(this);
				else
					backupTask.backupTime = 0L;
				// The clicked row's JSONObject tag becomes the task's entry, and the task runs in
				// state -2 on the executor.
				backupTask.entry = (JSONObject) view.getTag();
				backupTask.state = -2;
				AppContext.executor.execute(backupTask);
				break;
		}
		// Ids -1 and -2 match no case above; they are the positive or neutral dialog buttons set
		// up in handleMessage, -1 for backup and -2 for restore.
		if (id == -1 || id == -2) {
			id = view.getId();
			for (int i = 0; i < 3; i++) {
				if (selectedItems[i]) {
					if (builder == null) {
						builder = new StringBuilder();
						builder.append(types[i]);
					} else {
						// Ticked types are joined with "&&", so apk and data give "apk&&data"; the
						// task reads this string from path.
						builder.append("&&").append(types[i]);
					}
				}
			}
			if (builder == null) {
				Toast.makeText(this, R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
			} else {
				multiChoiceDialog.dismiss();
				// The progress helper is made here, before any task starts, so the 131072 handler
				// can rely on progressHelper.dialog.
				if (progressHelper == null)
					progressHelper = new ProgressHelper(this);
				progressHelper.showProgress(id == -1 ? R.string.backup_in_progress
						: R.string.restore_in_progress);
				backupTask.path = builder.toString();
				backupTask.state = id;
				AppContext.executor.execute(backupTask);
			}
		}
	}
	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 131072:
			int backupResult;
			// arg1 0 means success. arg2 -1 marks a backup and any other value a restore.
			switch (msg.arg1) {
				case 0:
				if (msg.arg2 == -1) {
					refreshBackups(true);
					backupResult = R.string.backup_success;
				} else {
					// After a restore the app counts as installed, so its package info is reloaded
					// and the backup button is shown again.
					if (!appInfo.installed) {
						appInfo.icon = null;
						appInfo.installed = true;
					}
					try {
						AppInfoLoader.fillAppInfo(appInfo, AppContext.stateChecker.getPackageInfo(
								AppContext.userId, appInfo.packageName));
						updateBackupButton();
						setResult(1);
					} catch (Throwable t) {
						ErrorLog.logError(t);
					}
					backupResult = R.string.restore_success;
				}
				break;
				default:
				backupResult = msg.arg2 == -1 ? R.string.backup_failed : R.string.restore_failed;
				break;
			}
			AlertDialog progressDialog = progressHelper.dialog;
			// On failure the progress dialog is shown even if it was hidden, so the result title
			// is always visible. It is then made cancellable with its OK button enabled.
			if (msg.arg1 != 0 && !progressDialog.isShowing())
				progressDialog.show();
			if (progressDialog.isShowing()) {
				progressDialog.setTitle(backupResult);
				progressDialog.setCancelable(true);
				progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
			Toast.makeText(this, appInfo.appName + " " + getString(backupResult),
					Toast.LENGTH_SHORT).show();
			break;
			case 131073:
			// An open dialog is reused and never stacked.
			if (multiChoiceDialog != null)
				break;
			multiChoiceDialog = new AlertDialog.Builder(this)
					.setTitle(msg.arg1)
					.setPositiveButton(msg.arg2 == -1 ? R.string.backup : R.string.restore, null)
					.setOnDismissListener(this)
					.setMultiChoiceItems(BackupRecord.BACKUP_TYPES, selectedItems, this).create();
			// The restore dialog (arg2 -2) also offers overwrite, which runs as a backup (-1), and
			// delete (-3). Otherwise only cancel is added.
			if (msg.arg2 == -2) {
				multiChoiceDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						getString(R.string.overwrite_backup), (Message) null);
				multiChoiceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.delete),
						(Message) null);
			} else {
				multiChoiceDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.cancel), (Message) null);
			}
			multiChoiceDialog.show();
			Button button = multiChoiceDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setId(msg.arg2);
			button.setOnClickListener(this);
			if (msg.arg2 == -2) {
				button = multiChoiceDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				button.setId(-1);
				button.setOnClickListener(this);
				button = multiChoiceDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				button.setId(-3);
				button.setOnClickListener(this);
			}
			break;
			case 131074:
			Toast.makeText(this, R.string.delete_prompt, Toast.LENGTH_SHORT).show();
			break;
			default:
			return false;
		}
		return true;
	}
	/**
	 * Resetting both adapter lists to appInfo.backups also drops any search filter. finalUpdate
	 * additionally sets result 1 for the caller.
	 */
	public final void refreshBackups(boolean finalUpdate) {
		bottomBar.bind(appInfo);
		if (finalUpdate)
			setResult(1);
		backupAdapter.allBackups = backupAdapter.visibleBackups = appInfo.backups;
		backupAdapter.notifyDataSetChanged();
	}
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Ticks from other dialogs are ignored; this keeps selectedItems in line with the visible
		// check boxes.
		if (dialog == multiChoiceDialog)
			selectedItems[which] = isChecked;
	}
	public final void showNoteEditor(JSONObject tag) {
		EditText edit = new EditText(this);
		DialogClickListener lis = new DialogClickListener(this, edit, 0);
		AlertDialog dialog = new AlertDialog.Builder(this).setView(edit)
				.setTitle(R.string.please_enter).setPositiveButton(R.string.ok, lis)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.remove_note, lis).create();
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		RootChecker.applyDialogStyle(dialog);
		// The JSON entry is stored on the EditText so that DialogClickListener can find which
		// backup the note belongs to. The text starts as the existing note, or empty.
		edit.setTag(tag);
		edit.setText(tag.optString("note", ""));
		edit.requestFocus();
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof JSONObject) {
			JSONObject tag = (JSONObject) obj;
			// In "sclect_backup" mode a tap picks the backup as the app's latest and returns
			// result 1. Otherwise it opens the note editor, as a long press always does.
			if (getIntent().getBooleanExtra("sclect_backup", false)) {
				appInfo.setLatestBackup(tag);
				setResult(1);
				finish();
			} else {
				showNoteEditor(tag);
			}
		}
	}
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof JSONObject) {
			showNoteEditor((JSONObject) obj);
			return true;
		}
		return false;
	}
	@Override
	public final void onDismiss(DialogInterface dialog) {
		if (dialog == multiChoiceDialog)
			multiChoiceDialog = null;
	}
	@Override
	public final Handler.Callback getCallback() {
		return this;
	}
}
