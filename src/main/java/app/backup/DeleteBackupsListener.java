/*
 * Confirmation handler that deletes an app's backup archives through a shell. It then clears the
 * record's backup list and last backup time, saves the record and refreshes the screen's backup
 * list.
 */
package app.backup;

import android.content.DialogInterface;
import android.widget.Toast;

import torritix.toolkit.R;

import backup.BackupRecord;
import backup.EnvironmentInstaller;
import ipc.ShellSession;

public final class DeleteBackupsListener implements DialogInterface.OnClickListener{

	public final AppInfoScreen activity;

	public DeleteBackupsListener(AppInfoScreen activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which){
		// Only the positive button deletes; other buttons do nothing.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		// Removes every backup archive of this app
		ShellSession session = EnvironmentInstaller.createShell();
		// The quote closes before the pattern, so the shell expands *-*.tar* inside the quoted
		// backup directory.
		String command = "rm -rf '" + activity.appInfo.getBackupDirPath() + "/'*-*.tar*";
		session.command(command);
		session.execute();
		BackupRecord appInfo = activity.appInfo;
		appInfo.lastBackupTime = 0L;
		appInfo.backups = null;
		appInfo.saveBackupInfo();
		activity.refreshBackups(true);
		Toast.makeText(activity,activity.getString(R.string.delete_finish),Toast.LENGTH_SHORT).show();
	}
}
