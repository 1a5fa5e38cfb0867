/*
 * Shows one app's backups as a list, with actions to back up, restore, delete or annotate them,
 * and a popup of app actions on the bottom bar. The app record is looked up in
 * AppInfoLoader.entries under the "pkg" intent extra, and every later step reads it through
 * appInfo. The backup button and the manage path both lead to a part-selection dialog built in
 * handleMessage. That dialog's buttons are given ids that route back into onClick, which fills the
 * shared backupTask and hands it to AppContext.executor. Finished work comes back as handler
 * messages that refresh the list, the bottom bar and the activity result.
 */
package torritix.toolkit.ui.App;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import adapter.BackupListAdapter;

import app.backup.AppActionMenuListener;
import app.backup.AppInfoScreen;
import app.backup.BackupEntryView;
import app.backup.BackupJob;
import app.backup.DeleteBackupsListener;
import app.backup.DialogClickListener;
import app.backup.SearchQueryListener;

import base.ProgressHelper;

import backup.AppFlags;
import backup.AppInfoLoader;
import backup.BackupRecord;

import core.AppContext;

import ipc.BackupLocation;

import java.io.File;

import org.json.JSONObject;

import util.ErrorLog;

import torritix.toolkit.R;
import torritix.toolkit.ui.AppBackupRestoreActivity;

import root.RootChecker;

import widget.AppInfoBinder;

public final class AppInfoActivity extends AppInfoScreen implements View.OnClickListener, DialogInterface.OnDismissListener, //
  Handler.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnMultiChoiceClickListener //
{


  /**
   * The backup task of this screen; its parts are the selectedItems, one per
   * BackupRecord.BACKUP_TYPES entry.
   */
  public BackupJob backupTask;

  /**
   * Double-click deadline for the delete button: set to the first click's time plus 300 ms, and
   * reset to 0 once a delete runs.
   */
  public long lastClickTime;
  /**
   * The part-selection dialog currently shown, or null; onDismiss clears it, and handleMessage
   * refuses to open a second one while it is set.
   */
  public AlertDialog dialog;

  @Override
  public final void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_app_info);
    // The "sclect_backup" extra puts the screen in pick mode: tapping a backup chooses it and
    // finishes instead of opening the note editor.
    if (getIntent().getBooleanExtra("sclect_backup", false)) {
      setTitle(R.string.select_backup_prompt);
    }
    findViewById(R.id.backup).setOnClickListener(this);
    // get backup infos
    appInfo = (BackupRecord) AppInfoLoader.entries.get(getIntent().getStringExtra("pkg"));
    final View barView = findViewById(R.id.bt_bar);
    bottomBar = new BackupEntryView(barView);
    barView.setOnClickListener(this);
    backupTask = new BackupJob(this);
    // setup app list
    ListView listView = (ListView) findViewById(R.id.list);
    final LayoutInflater inflater = getLayoutInflater();
    backupAdapter = new BackupListAdapter(this);
    BackupListAdapter.noNoteText = inflater.getContext().getString(R.string.no_note);
    backupAdapter.packageName = appInfo.packageName;
    // Both adapter lists start as the same list object, so the full list and the filtered view are
    // identical until a search narrows visibleBackups.
    backupAdapter.allBackups = backupAdapter.visibleBackups = appInfo.backups;
    backupAdapter.manageListener = this;
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setAdapter(backupAdapter);
    // For a non-zero user the activity needs INTERACT_ACROSS_USERS; when it is not yet granted it
    // is granted through a root shell command.
    if (AppContext.userId != 0) {
      if (checkSelfPermission("android.permission.INTERACT_ACROSS_USERS") != PackageManager.PERMISSION_GRANTED) {
        RootChecker.runCommand("pm grant " + getPackageName() + " android.permission.INTERACT_ACROSS_USERS");
      }
    }
  }

  @Override
  public void onClick(View v) {

    if (checkBusy(true)) {
      return;
    }
    final int id = v.getId();

    // The bottom bar opens app actions only for an installed app; the menu item ids are the string
    // resource ids, which AppActionMenuListener receives.
    if (id == R.id.bt_bar) {
      if (appInfo.installed == false) {
        return;
      }
      final PopupMenu popup = new PopupMenu(this, v);
      final Menu menu = popup.getMenu();
      final int nativeGroupId = 0;
      // launch the application
      menu.add(nativeGroupId, R.string.start_app, 0, R.string.start_app);
      menu.add(nativeGroupId, R.string.force_stop, 1, R.string.force_stop);
      try {
        // Bit 2 of the enabled state decides between offering thaw and freeze; if the query
        // throws, the error is logged and neither item is added.
        if ((AppContext.stateChecker.getEnabledState(AppContext.userId, appInfo.packageName) & 2) != 0) {
          menu.add(nativeGroupId, R.string.thaw_app, 2, R.string.thaw_app);
        } else {
          menu.add(nativeGroupId, R.string.freeze_app, 2, R.string.freeze_app);
        }
      } catch (Throwable e) {
        ErrorLog.logError(e);
      }
      menu.add(nativeGroupId, R.string.system_settings, 3, R.string.system_settings);
      menu.add(nativeGroupId, R.string.clear_data, 3, R.string.clear_data);
      if (appInfo.userApp) {
        menu.add(nativeGroupId, R.string.uninstall_app, 3, R.string.uninstall_app);
      }
      popup.setOnMenuItemClickListener(new AppActionMenuListener(this, 0));
      popup.show();
      return;
    }

    final BackupJob task = backupTask;

    // The backup button resets the task, checks every part and posts 131073 with arg1 =
    // R.string.backup as title and arg2 = -1 as the action.
    if (id == R.id.backup) {
      task.path = null; task.entry = null; task.backupTime = 0; task.state = 0;
      final boolean[] selected = selectedItems;
      for (int i = 0, n = selected.length; i < n; ++i) {
        selected[i] = true;
      }
      handler.obtainMessage(131073, R.string.backup, -1).sendToTarget();
    } else if (id == R.id.manage) {
      // The manage button carries its backup JSONObject as the view tag; state -2 is set on the
      // task before it runs on the executor.
      task.path = null; task.entry = null; task.backupTime = 0; task.state = 0;
      task.entry = (JSONObject) v.getTag();
      task.state = -2;
      AppContext.executor.execute(task);
    } else {
      final String[] options = BackupRecord.BACKUP_TYPES;
      // In the manage dialog the Delete button was given id BUTTON_NEUTRAL (-3), so this branch is
      // deletion.
      if (id == DialogInterface.BUTTON_NEUTRAL) { // delete
        boolean deleteAll = false;
        final long now = System.currentTimeMillis();
        // only a second click within 300 ms deletes, a single click shows a hint
        if (now > lastClickTime) {
          lastClickTime = now + 300;
          handler.sendEmptyMessageDelayed(131074, 300);
        } else {
          handler.removeMessages(131074);
          lastClickTime = 0;
          deleteAll = true;
          final String prefix = task.backupTime + "-";
          final int prefixLength = prefix.length();
          // Only file names beginning with "<backupTime>-" are listed; a null result skips the
          // loop and leaves deleteAll true.
          final String[] fileNames = new BackupLocation(AppContext.storage.root, appInfo.getBackupDirPath()).list((dir, name) -> name.startsWith(prefix));
          for (int i = 0; i < 3; ++i) {
            final boolean selected = selectedItems[i];
            if (fileNames != null) {
              final String option = options[i];
              for (String fileName : fileNames) {
                // A file counts for part i if that part's name occurs after the "<time>-" prefix
                // and ".tar" occurs after it too.
                final int divPos = fileName.indexOf(option, prefixLength);
                // With backupTime 1700 the prefix "1700-" has length 5, so the part name is
                // searched from index 5 and ".tar" from index 8.
                if (divPos >= 0 && fileName.indexOf(".tar", prefixLength + 3) >= 0) {
                  if (selected) {
                    new BackupLocation(AppContext.storage.root, appInfo.getBackupDirPath(), fileName).delete();
                  } else {
                    deleteAll = false;
                  }
                }
              }
            }
          }
          // If every matching file belonged to a selected part, or none matched at all, deleteAll
          // stays true and the whole backup under task.backupTime is removed.
          if (deleteAll) {
            appInfo.removeBackup(task.backupTime);
            refreshBackups(true);
          } else if (task.entry == appInfo.latestBackup) {
            appInfo.setLatestBackup(appInfo.latestBackup);
            if (getIntent().getBooleanExtra("sclect_backup", false)) {
              setResult(RESULT_FIRST_USER);
            }
          }
          Toast.makeText(this, getString(R.string.delete_finish), Toast.LENGTH_SHORT).show();
          dialog.dismiss();
        }
      } else {
        // Here id is the button id set in handleMessage: -1 (BUTTON_POSITIVE) means backup, -2
        // (BUTTON_NEGATIVE) means restore.
        final boolean isBackup = id == -1;
        if (isBackup || id == -2) {
          StringBuilder selection = null;
          // Checked part names are joined with "&&"; with parts 0 and 2 checked the result is
          // "<part0>&&<part2>", which becomes task.path.
          for (int i = 0; i < 3; ++i) {
            if (selectedItems[i]) {
              if (selection == null) {
                selection = new StringBuilder().append(options[i]);
              } else {
                selection.append("&&").append(options[i]);
              }
            }
          }
          // These buttons have their own click listener, so the dialog is not dismissed
          // automatically; with nothing checked it stays open after the toast.
          if (selection == null) {
            Toast.makeText(this, R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
          } else {
            dialog.dismiss();
            // The progress helper is created here before any backup or restore task starts, and
            // the 131072 message reads its dialog.
            if (progressHelper == null) {
              progressHelper = new ProgressHelper(this);
            }
            // create and show progress dialog
            progressHelper.showProgress(isBackup ? R.string.backup_in_progress : R.string.restore_in_progress);
            task.path = selection.toString();
            // The task's state carries the action (-1 backup, -2 restore), and the finished
            // message returns it in arg2.
            task.state = id;
            // execute the task
            AppContext.executor.execute(task);
          }
        }
      }
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // create search menu button
    final MenuItem searchItem = setupSearch(this, menu, getString(R.string.manage_app_backup_search_hint), //
      new SearchQueryListener(this));
    // check if the default search filter is set
    final String filter = getIntent().getStringExtra("search");
    // The search view is opened with the intent's filter only when the lowercased package name
    // does not already contain it. The filter itself is not lowercased, so "com.Foo" never
    // matches.
    if (!TextUtils.isEmpty(filter) && appInfo.packageName.toLowerCase().contains(filter) == false) {
      // enter the search view
      searchItem.expandActionView();
      // set the filter string
      final SearchView searchView = (SearchView) searchItem.getActionView();
      searchView.setQuery(filter, false);
    }
    // create help menu button
    menu.add(0, R.string.help, 0, R.string.help).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setIcon(R.drawable.ic_help);
    // create delete backup button
    menu.add(0, R.string.delete_backup, 0, R.string.delete_backup);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (checkBusy(true)) {
      return false;
    }
    // handle item selection
    switch (item.getItemId()) {
      case R.string.delete_backup:
        // Deleting all backups asks for confirmation first; DeleteBackupsListener does the
        // deletion when OK is pressed.
        new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_delete_backup, appInfo.appName)) //
          .setPositiveButton(R.string.ok, new DeleteBackupsListener(this)) //
          .setNegativeButton(R.string.cancel, null) //
          .create().show();
        return true;
      case R.string.help:
        AppBackupRestoreActivity.showHelpDialog(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // If the app record was flagged as changed since it was last checked, the caller is told
    // through RESULT_FIRST_USER.
    if (AppFlags.consumeChanged(appInfo)) {
      setResult(RESULT_FIRST_USER);
    }
    updateBackupButton();
  }

  @Override
  public final void updateBackupButton() {
    bottomBar.bind(appInfo);
    // The backup button is hidden for an app that is not installed, because there is nothing to
    // back up.
    findViewById(R.id.backup).setVisibility(appInfo.installed ? View.VISIBLE : View.GONE);
  }

  @Override
  public final void refreshBackups(boolean success) {
    bottomBar.bind(appInfo);
    if (success) {
      setResult(RESULT_FIRST_USER);
    }
    // Both lists are reset to the record's backups, which also drops any search filter applied to
    // visibleBackups.
    backupAdapter.allBackups = backupAdapter.visibleBackups = appInfo.backups;
    backupAdapter.notifyDataSetChanged();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // Keeps selectedItems in step with the checkboxes, because onClick reads that array and not
    // the dialog when the task is built.
    selectedItems[which] = isChecked;
  }

  @Override
  public final Handler.Callback getCallback() {
    return this;
  }

  @Override
  public final boolean handleMessage(Message msg) {
    switch (msg.what) {
      // Task finished: arg1 of 0 means success, and arg2 is the action, -1 for backup and anything
      // else for restore.
      case 131072: {
        // backup or restore finished
        final int action = msg.arg2;
        boolean success = msg.arg1 == 0;
        int res;
        if (success) {
          final boolean backup = action == -1;
          if (backup) {
            refreshBackups(true);
            res = R.string.backup_success;
          } else {
            updateBackupButton();
            setResult(RESULT_FIRST_USER);
            res = R.string.restore_success;
          }
        } else {
          res = action == -1 ? R.string.backup_failed : R.string.restore_failed;
        }
        final AlertDialog dialog = progressHelper.dialog;
        // A failure reopens the progress dialog if it was closed, so the result title is always
        // visible for failures; the dialog becomes cancelable and its OK button is enabled.
        if (!success && !dialog.isShowing()) {
          dialog.show();
        }
        if (dialog.isShowing()) {
          dialog.setTitle(res);
          dialog.setCancelable(true);
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        Toast.makeText(this, appInfo.appName + ' ' + getString(res), Toast.LENGTH_SHORT).show();
        break;
      }
      case 131073: {
        // show the backup parts selection dialog
        if (dialog != null) {
          break;
        }
        final int action = msg.arg2;
        String[] options = BackupRecord.BACKUP_TYPES;
        CharSequence title;
        // For a backup being managed, the title is the entry's "name" or the app name. It is
        // marked as changed when the installed app's versionCode or versionName differs from the
        // entry's, with optInt giving 0 and optString giving "" when those keys are missing.
        if (msg.arg1 == R.string.manage_app_backup) {
          final String name = backupTask.entry.optString("name", null);
          final SpannableStringBuilder builder = new SpannableStringBuilder(name != null ? name : appInfo.appName);
          title = builder;
          final boolean changed = appInfo.installed && (appInfo.versionCode != backupTask.entry.optInt("versionCode") || !backupTask.entry.optString("versionName").equals(appInfo.versionName));
          AppInfoBinder.bindTitle(appInfo, builder, false, changed, backupTask.entry);
          final String[] labels = new String[3];
          for (int i = 0; i < 3; ++i) {
            final long size = partSize(options[i]);
            // Sizes below 1024 print as bytes, such as "512B"; 1536 prints as "1.50K" and 3145728
            // as "3.00M", formatted in the default locale.
            labels[i] = options[i] + ' ' + (size < 1024L ? size + "B"
              : size < 1048576L ? String.format("%.2fK", size / 1024.0)
              : String.format("%.2fM", size / 1048576.0));
          }
          options = labels;
        } else {
          title = getString(msg.arg1);
        }
        dialog = new AlertDialog.Builder(this) //
        .setTitle(title) //
        .setPositiveButton(action == -1 ? R.string.backup : R.string.restore, null) //
        .setOnDismissListener(this) //
        .setMultiChoiceItems(options, selectedItems, this) //
        .create();
        // The manage dialog gets Delete, and Overwrite when installed; the plain backup dialog
        // gets Cancel. Listeners are attached after show(), because the buttons only exist then.
        if (action == -2) {
          if (appInfo.installed) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.overwrite_backup), (Message) null);
          }
          dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete), (Message) null);
        } else {
          dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (Message) null);
        }
        dialog.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button's id becomes the action, so onClick sees -1 for backup or -2 for
        // restore.
        button.setId(action);
        button.setOnClickListener(this);
        if (action == -2) {
          button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
          // Overwrite is routed as a backup by giving it id BUTTON_POSITIVE (-1), and Delete as
          // deletion by giving it id BUTTON_NEUTRAL (-3).
          button.setId(DialogInterface.BUTTON_POSITIVE);
          button.setOnClickListener(this);

          button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          button.setId(DialogInterface.BUTTON_NEUTRAL);
          button.setOnClickListener(this);

          // The framework title view is found by its "alertTitle" id and made multi-line so a long
          // backup title is not cut off; if no such view is found, the title is left alone.
          TextView titleView = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
          if (titleView != null) {
            titleView.setEllipsize(null);
            titleView.setSingleLine(false);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_primary));
          }
        }
        break;
      }
      case 131074:
        Toast.makeText(this, R.string.delete_prompt, Toast.LENGTH_SHORT).show();
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // reset dialog reference on dismiss
    if (dialog == this.dialog) {
      this.dialog = null;
    }
  }

  @Override
  public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
    final Object item = adapterView.getItemAtPosition(index);
    if (item instanceof JSONObject) {
      showNoteDialog((JSONObject) item);
      return true;
    }
    return false;
  }

  @Override
  public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
    final Object item = adapterView.getItemAtPosition(index);
    if (item instanceof JSONObject) {
      // In pick mode, tapping a backup makes it the latest, reports RESULT_FIRST_USER and closes
      // the screen.
      if (getIntent().getBooleanExtra("sclect_backup", false)) {
        appInfo.setLatestBackup((JSONObject) item);
        setResult(RESULT_FIRST_USER);
        finish();
      } else {
        showNoteDialog((JSONObject) item);
      }
    }
  }

  public final void showNoteDialog(JSONObject entry) {
    EditText editText = new EditText(this);
    // One listener serves both OK and Remove note, distinguished by mode 0 and the button pressed;
    // it finds the entry through the EditText's tag.
    DialogClickListener callback = new DialogClickListener(this, editText, 0);
    AlertDialog noteDialog = new AlertDialog.Builder(this) //
    .setView(editText) //
    .setTitle(R.string.please_enter) //
    .setPositiveButton(R.string.ok, callback) //
    .setNegativeButton(R.string.cancel, null) //
    .setNeutralButton(R.string.remove_note, callback) //
    .create();
    noteDialog.show();
    // Forces the soft keyboard open so the note can be typed at once.
    noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    RootChecker.applyDialogStyle(noteDialog);
    // set tag and note
    editText.setTag(entry);
    // An existing "note" value is pre-filled; with no note the field starts empty.
    final String note = entry.optString("note", null);
    if (note != null) {
      editText.setText(note);
    }
    editText.requestFocus();
  }

  /** Size of one part of the chosen backup: its files "<time>-<part>*" together. */
  public final long partSize(String part) {
    long size = 0;
    final File[] files = new BackupLocation(AppContext.storage.root, appInfo.getBackupDirPath()).listFiles();
    if (files != null) {
      for (File file : files) {
        // With backupTime 1700 and part "p", every file whose name starts with "1700-p" is
        // counted; an unreadable directory gives 0.
        if (file.getName().startsWith(backupTask.backupTime + "-" + part)) size += file.length();
      }
    }
    return size;
  }
}
