/*
 * Runs batch backup, restore or delete work over the records in targets as shell commands, and
 * reports each step through LogTask's add, which onMessage forwards to the screen's handler. run
 * calls doWork: delete mode removes every found type's files of the latest backup, while the other
 * modes first run runAppInit and then pass each record's chosen types, joined with &&, to
 * app_backup or app_restore. A successful new backup is recorded on the record and saved. The
 * shared INSTANCE holds the flags and targets, which are set before a run; the closing end-marker
 * line signals that the run is finished.
 */
package backup;

import android.content.SharedPreferences;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import torritix.toolkit.R;
import torritix.toolkit.ui.AppBackupRestoreActivity;

import core.AppContext;
import app.backup.BackupFinishHandler;
import ipc.ShellSession;
import util.ErrorLog;
import storage.PathProvider;
import root.RootChecker;
import task.LogTask;

public final class BackupTask extends LogTask implements Runnable {
	public static final BackupTask INSTANCE = new BackupTask();
	/**
	 * When set, new backups of each record's pendingTypes are made; otherwise the types come from
	 * foundTypes.
	 */
	public boolean backupSelected;
	public BackupFinishHandler logger;
	public boolean deleteMode;
	public ArrayList targets;
	/**
	 * Backs up into the time of the latest existing backup instead of the current time.
	 */
	public boolean forceBackup;
	
	public BackupTask() {
		forceBackup = false;
	}
	
	/**
	 * Runs app_init with user id, backup root and mode flag. In backup mode, compress_init runs
	 * only if app_init exited with 0 (the $? test), and the own-apk copy runs only when that exit
	 * code is also 0. Returns that exit code.
	 */
	public static int runAppInit(boolean backupMode, LogTask output) {
		ShellSession shell = EnvironmentInstaller.createShell();
		shell.output = output;
		shell.command(String.format("app_init %s %s %s", Integer.valueOf(AppContext.userId),
				PathProvider.getBackupRoot(), Integer.valueOf(backupMode ? 1 : 0)));
		int n;
		if(backupMode) {
			Object[] args = new Object[2];
			String defaultExt = AppContext.resources.getString(R.string.default_backup_ext);
			SharedPreferences prefs = PathProvider.prefs;
			args[0] = prefs.getString("backup_ext", defaultExt);
			args[1] = prefs.getString("compress_level", AppContext.resources.getString(R.integer.default_compress_level));
			shell.command(String.format("test $? -eq 0 && compress_init %s %s", args));
			n = shell.execute().exitCode;
			if(n == 0) {
				ShellSession shellCommand = EnvironmentInstaller.createShell();
				shellCommand.output = output;
				shellOrCreate(shellCommand).execute();
			}
		} else {
			n = shell.execute().exitCode;
		}
		return n;
	}
	
	public static int backupApp(String packageName, long latestBackupTime, String backupNames, LogTask output) throws RemoteException {
		// Unless the apk type is among the requested types, the package must be installed,
		// otherwise -1 is returned with no shell call.
		if(!backupNames.contains("apk") && !AppContext.stateChecker.isInstalled(AppContext.userId, packageName)) {
			output.add("!!应用未安装:" + packageName);
			return -1;
		}
		ShellSession shell = EnvironmentInstaller.createShell();
		shell.output = output;
		shell.command(String.format("app_backup %s %s %s", quote(packageName), Long.valueOf(latestBackupTime), quote(backupNames)));
		return shell.execute().exitCode;
	}
	
	public static int restoreApp(String packageName, long latestBackupTime, String backupNames, LogTask output) throws RemoteException {
		if(!backupNames.contains("apk") && !AppContext.stateChecker.isInstalled(AppContext.userId, packageName)) {
			output.add("!!应用未安装:" + packageName);
			return -1;
		}
		ShellSession shell = EnvironmentInstaller.createShell();
		shell.output = output;
		shell.command(String.format("app_restore %s %s %s", quote(packageName), Long.valueOf(latestBackupTime), quote(backupNames)));
		return shell.execute().exitCode;
	}
	
	/**
	 * Wraps the value in single quotes and turns each ' into '\'', so a'b becomes 'a'\''b'.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * When backup_self is on and the .V file next to backup.apk does not hold the expected marker,
	 * commands are added to delete old apks, copy this app's apk and write the marker. They go to
	 * nextCmd, or to a new shell when nextCmd is null; otherwise nextCmd is returned as passed,
	 * possibly null.
	 */
	public static ShellSession shellOrCreate(ShellSession nextCmd) {
		boolean defaultBackupSelf = AppContext.resources.getBoolean(R.bool.default_backup_self);
		boolean backupSelf = PathProvider.prefs.getBoolean("backup_self", defaultBackupSelf);
		if(backupSelf && (!"1.0.6_106".equals(RootChecker.runForOutput(String.format("test -f '%s' && cat '%1$s.V' 2>/dev/null", PathProvider.getBackupRoot() + "/backup.apk")).trim()))) {
			String rm = String.format("rm '%s/'*.apk '%1$s/'*.apk.V 2>/dev/null", PathProvider.getBackupRoot());
			String echoBackupSelf = AppContext.context.getString(R.string.backup_self);
			String srcDir = AppContext.context.getApplicationInfo().sourceDir;
			String curDir = PathProvider.getBackupRoot() + "/backup.apk";
			String backupCmd = String.format("echo '%s'; cp '%s' '%s' && echo '%s' > '%3$s.V'", echoBackupSelf, srcDir, curDir, "1.0.6_106");
			String[] commands = {rm, backupCmd};
			if(nextCmd == null) {
				ShellSession shell = EnvironmentInstaller.createShell();
				shell.command(commands);
				return shell;
			}
			nextCmd.command(commands);
		}
		return nextCmd;
	}
	
	public final void doWork() throws RemoteException {
		String[] types = BackupRecord.BACKUP_TYPES;
		Short statusFound = Status.STATUS_FOUND;
		Short statusUnknown = Status.STATUS_UNKNOWN;
		Short statusMissing = Status.STATUS_MISSING;
		// All delete commands are collected into one shell and run once after the loop.
		if(deleteMode) {
			ShellSession shell = EnvironmentInstaller.createShell();
			shell.output = this;
			Iterator iter = targets.iterator();
			while(iter.hasNext()) {
				BackupRecord backup = (BackupRecord) iter.next();
				Iterator iterEntries = backup.foundTypes.entrySet().iterator();
				// -1 when the latest backup has no backupTime.
				long backupTime = backup.latestBackup.optLong("backupTime", -1L);
				String path = backup.getBackupDirPath();
				boolean fullDelete = true;
				while (iterEntries.hasNext()) {
					Map.Entry kv = (Map.Entry) iterEntries.next();
					Short value = (Short) kv.getValue();
					// A missing state counts as found; == compares against the shared Status
					// constant objects.
					if(value == null || value == statusFound) {
						// Files are named time-type with any suffix, and removing apk also removes
						// that time's obb files.
						shell.command("rm " + quote(path + "/" + backupTime + "-" + (String) kv.getKey()) + "*");
						if(((String) kv.getKey()).equals("apk")) {
							shell.command("rm " + quote(path + "/" + backupTime + "-obb") + "*");
						}
						kv.setValue(statusMissing);
					} else if(value == statusUnknown) {
						// A type in the unknown state keeps the directory and the backup entry.
						fullDelete = false;
					}
				}
				if(fullDelete) {
					// rmdir runs only when ls finds nothing left in the directory.
					shell.command("ls " + quote(path + "/") + "* >/dev/null 2>&1 || rmdir " + quote(path));
					backup.removeBackup(backupTime);
				}
			}
			shell.execute();
		} else {
			boolean backupSelected = this.backupSelected;
			boolean forceBackup = this.forceBackup;
			boolean backupMode;
			// Restore mode is used only when neither backupSelected nor forceBackup is set.
			if(!backupSelected && !forceBackup) {
				backupMode = false;
			} else {
				backupMode = true;
			}
			if(runAppInit(backupMode, this) == 0) {
				StringBuilder tasks = new StringBuilder();
				StringBuilder failedPackages = new StringBuilder();
				HashMap states = AppBackupRestoreActivity.modeStates;
				boolean finishCancel = AppContext.appPrefs.getBoolean("finish_cancel", false);
				int errCount = 0;
				long latestBackupTime = -1L;
				Iterator iter = targets.iterator();
				while (iter.hasNext()) {
					BackupRecord backup = (BackupRecord) iter.next();
					HashMap currentStates = backupSelected ? backup.pendingTypes : backup.foundTypes;
					// Only the first three backup types are considered; two found types A and B
					// give the task string "A&&B".
					for(int j = 0; j < 3; j++) {
						String currentAction = types[j];
						Object state = currentStates.get(currentAction);
						if((state == null ? statusFound : state) == statusFound) {
							if(tasks.length() > 0) {
								tasks.append("&&");
							}
							tasks.append(currentAction);
						}
					}
					// A record with no selected type is skipped with no shell call and no error.
					if(tasks.length() < 1)
						continue;
					int errorCode;
					run: {
						// A new backup uses the current time; restore and force backup reuse the
						// latest backup's time, failing with -3 or -4 when it is missing.
						if(backupSelected && !forceBackup) {
							latestBackupTime = System.currentTimeMillis();
						} else {
							JSONObject latestBackup = backup.latestBackup;
							String packageName = backup.packageName;
							if(latestBackup == null) {
								add("!!未找到备份:" + packageName);
								errorCode = -3;
								break run;
							}
							latestBackupTime = latestBackup.optLong("backupTime", -1L);
							if(latestBackupTime == -1L) {
								add("!!未找到备份:" + packageName);
								errorCode = -4;
								break run;
							}
						}
						if(backupMode) {
							errorCode = backupApp(backup.packageName, latestBackupTime, tasks.toString(), this);
						} else {
							errorCode = restoreApp(backup.packageName, latestBackupTime, tasks.toString(), this);
						}
					}
					// Cleared even after break run, so the next record starts with no types.
					tasks.setLength(0);
					if(errorCode == 0) {
						boolean changed;
						if(backupSelected) {
							// A new backup time is added to the record, while a forced backup
							// rewrites the app info of the latest backup.
							changed = backup.addBackup(latestBackupTime, true);
						} else if(forceBackup) {
							changed = backup.writeAppInfo(backup.latestBackup);
						} else {
							changed = false;
						}
						// -5 marks a run whose shell work succeeded but whose backup info could
						// not be saved.
						if(changed && !backup.saveBackupInfo()) {
							errorCode = -5;
						}
						// With finish_cancel, every type that was just processed is set to the
						// unknown state.
						if(errorCode == 0 && finishCancel) {
							for(String type : types) {
								if((currentStates.get(type) == null ? statusFound : currentStates.get(type)) == statusFound) {
									currentStates.put(type, statusUnknown);
								}
							}
						}
					}
					if(errorCode != 0) {
						errCount++;
						failedPackages.append('\n');
						failedPackages.append(backup.packageName);
					}
				}
				// Summary lines list the failure count and one failed package name per line.
				if(errCount > 0) {
					add("!!失败的数量:" + errCount);
					add("!!失败的包名:" + failedPackages);
				}
			}
		}
		add("结束");
	}
	
	@Override
	public final void onMessage(Object message) {
		// The screen's onDestroy clears logger: the lines of a run it leaves behind are dropped,
		// and its end clears the task flags as the screen's finish would.
		BackupFinishHandler logger = this.logger;
		if (logger != null)
			logger.showMessage((String) message);
		else if ("结束".equals(message))
			deleteMode = forceBackup = false;
	}
	
	@Override
	public final void run() {
		try {
			doWork();
		} catch (Throwable throwable) {
			ErrorLog.logError(throwable);
			return;
		}
	}
}
