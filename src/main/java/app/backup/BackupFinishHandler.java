/*
 * Progress helper that passes every message except the finish marker on to ProgressHelper. When
 * the marker arrives, it turns the progress dialog into a closable result dialog and clears the
 * shared task's one-shot flags. It then starts a fresh load of the shared app list and sets the
 * activity result, so the caller can tell that data changed.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import torritix.toolkit.R;
import torritix.toolkit.ui.AppBackupRestoreActivity;

import backup.AppInfoLoader;
import backup.BackupTask;
import base.ProgressHelper;

public final class BackupFinishHandler extends ProgressHelper{

	public final AppBackupRestoreActivity backupActivity;

	public BackupFinishHandler(AppBackupRestoreActivity activity,Activity context) {
		super(context);
		backupActivity = activity;
	}

	@Override
	public final String onResult(String message){
		if (!message.equals("结束")) {
			return super.onResult(message);
		}
		BackupTask task = BackupTask.INSTANCE;
		AppBackupRestoreActivity activity = backupActivity;
		// Delete mode takes priority. Otherwise backup mode on the activity or a forced backup
		// picks the backup text, and anything else picks the restore text.
		int messageId = task.deleteMode?
			R.string.delete_finish : activity.backupMode || task.forceBackup? R.string.backup_finish: R.string.restore_finish;
		AlertDialog dialog = this.dialog;
		// AlertDialog buttons only exist once show has created the dialog, so it is shown first
		// and the second check runs the setup only when it is on screen.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		if (dialog.isShowing()) {
			dialog.setTitle(messageId);
			dialog.setCancelable(true);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setEnabled(true);
		}
		// Clear both flags so they do not carry over into the next task run.
		task.deleteMode = false;
		task.forceBackup = false;
		activity.refreshPending = true;
		AppInfoLoader listState = AppBackupRestoreActivity.listState;
		listState.sortStamp = -1;
		listState.startLoad();
		activity.setResult(Activity.RESULT_FIRST_USER);
		Toast.makeText(activity,messageId,Toast.LENGTH_SHORT).show();
		return null;
	}
}
