/*
 * Background job for one app on the info screen that either checks which parts of a chosen backup
 * exist or runs a backup or restore. With no path it only checks files. Otherwise state -1 means
 * backup and any other state means restore. Results go back to the screen's handler as messages,
 * and after a backup or restore the path, entry, backupTime and state fields are reset for the
 * next run. Task log text is shown through the screen's progress helper.
 */
package app.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

import torritix.toolkit.R;

import backup.AppInfoLoader;
import backup.BackupRecord;
import backup.BackupTask;
import backup.EnvironmentInstaller;
import ipc.ShellSession;
import task.LogTask;
import util.ErrorLog;

public final class BackupJob extends LogTask implements Runnable{

	public int state = 0;
	public final AppInfoScreen activity;
	public String path;
	public JSONObject entry;
	public long backupTime;

	@Override
	public final void onMessage(Object msg){
		activity.progressHelper.showMessage((String)msg);
	}

	public BackupJob(AppInfoScreen activity) {
		this.activity = activity;
	}

	@Override
	public final void run(){
		if (path == null) {
			// Without a path only check which parts of the selected backup exist
			backupTime = entry.optLong("backupTime");
			// Lists the regular files directly inside the app's backup directory whose names start
			// with the backup timestamp. Errors are discarded, so a missing directory gives an
			// empty list.
			String findCommand = "find '" + activity.appInfo.getBackupDirPath() + "' -maxdepth 1 -type f -name '" + backupTime+"*' 2>/dev/null";
			ShellSession session = EnvironmentInstaller.createShell();
			session.output = new ArrayList();
			session.command(findCommand);
			List fileNames = session.execute().getOutput();
			String[] suffixes = BackupRecord.BACKUP_TYPES;
			// For each of the first three backup types, the flag becomes true if any listed name
			// (after cutPathName) contains that type's suffix, and false otherwise. The labelled
			// continue skips the true assignment.
			types:
			for (int i = 0; i < 3; i++) {
				ListIterator files = fileNames.listIterator();
				do {
					if (!files.hasNext()) {
						activity.selectedItems[i] = false;
						continue types;
					}
				}while (!AppInfoLoader.cutPathName(0,(String)files.next()).contains(suffixes[i]));
				activity.selectedItems[i] = true;
			}
			activity.handler.obtainMessage(0x20001,R.string.manage_app_backup,state).sendToTarget();
			fileNames.clear();
			return;
		}
		long timeStamp = backupTime;
		// A zero backupTime is replaced by the current time and stored back, so addBackup later
		// registers the same stamp.
		if (timeStamp == 0L) {
			timeStamp = System.currentTimeMillis();
			backupTime = timeStamp;
		}
		boolean backup = state == -1;
		int result = 0;
		try {
			// The init step must return 0 before the backup or restore itself runs; a nonzero init
			// code becomes the result.
			result = BackupTask.runAppInit(backup,this);
			if (result == 0) {
				if (backup) {
					result = BackupTask.backupApp(activity.appInfo.packageName,timeStamp,path,this);
				}else {
					result = BackupTask.restoreApp(activity.appInfo.packageName,backupTime,path,this);
				}
			}
		}catch (final Throwable e) {
			ErrorLog.logError(e);
			// A step that throws fails the run, so no metadata is written for it.
			result = -1;
		}
		boolean success = true;
		// The do/while(false) lets a successful save break out. Any other outcome of a successful
		// backup falls through to result -5, while restores and failed runs skip the block.
		do if (backup && result == 0){
			JSONObject info = entry;
			// For an existing entry, its info is rewritten and its files are scanned again. The
			// record's cached foundTypes map is passed only when that entry is the latest backup.
			if (info != null) {
				if (activity.appInfo.writeAppInfo(info)) {
					BackupRecord backupRecord = activity.appInfo;
					HashMap foundTypes = backupRecord.foundTypes;
					if (entry != backupRecord.latestBackup) {
						foundTypes = null;
					}
					success = activity.appInfo.findBackupFiles(entry,foundTypes);
				}else {
					success = false;
				}
			}else {
				// Without an entry, a new backup is registered under backupTime.
				success = activity.appInfo.addBackup(backupTime,true);
			}
			if (success && activity.appInfo.saveBackupInfo()) {
				break;
			}
			result = -5;
		} while (false);
		// The screen gets the result code and state, and the fields are then cleared so the next
		// run starts fresh.
		activity.handler.obtainMessage(0x20000,result,state).sendToTarget();
		path = null;
		entry = null;
		backupTime = 0L;
		state = 0;
	}
}
