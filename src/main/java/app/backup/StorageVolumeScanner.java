/*
 * App list loader that also rebuilds the main screen's shared storage list. Before an unfiltered
 * load with no rescan pending, it blocks touches and schedules a handler message. loadApps lists
 * internal storage and the vold block mounts, then fills or reuses one row per mount with its
 * backup location and blanks the labels of rows beyond those. A rescan stops after notifying the
 * screen; otherwise an optional self-backup runs before the normal app load.
 */
package app.backup;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

import torritix.toolkit.R;
import torritix.toolkit.ui.MainActivity;

import core.AppContext;
import backup.AppInfoLoader;
import backup.BackupTask;
import backup.EnvironmentInstaller;
import root.RootChecker;
import ipc.BackupLocation;
import ipc.ShellSession;
import ipc.StorageEnvironment;
import storage.PathProvider;

public final class StorageVolumeScanner extends AppInfoLoader{

	public MainScreen activity;
	public volatile boolean rescanRequested = false;

	@Override
	public final void startLoad() {
		// Applies only to a normal load with an empty filter, not to a rescan or a search.
		if (activity!= null && "".equals(filterText) && !rescanRequested) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			activity.handler.sendMessageDelayed(activity.handler.obtainMessage(0x10002,1,0),500L);
		}
		super.startLoad();
	}

	@Override
	public final void loadApps() throws RemoteException {
		if (activity == null) {
			return;
		}
		// The mount list is rebuilt on a rescan or while filterText is empty.
		if (rescanRequested || "".equals(MainActivity.viewState.filterText)) {
			ArrayList storageList = MainActivity.storageList;
			ArrayList mounts = new ArrayList();
			// Shell output lines are appended after the storage root added here.
			mounts.add(PathProvider.getStorageRoot());
			ShellSession session = EnvironmentInstaller.createShell();
			session.output = mounts;
			session.command("mount 2>/dev/null | grep -oE '/dev/block/vold/[^ ]* on [^ ]*'");
			session.execute();
			// The first entry is the internal storage, the others are vold mount lines
			int pos = 0;
			for (Iterator mount = mounts.iterator(); mount.hasNext(); pos++) {
				String arg = (String)mount.next();
				// Empty lines are skipped but still advance pos, so their row slot stays unused.
				if ("".equals(arg)) {
					continue;
				}
				String mountName;
				if (pos > 0) {
					// The search for "on " starts past the 16-character vold prefix. For example
					// "/dev/block/vold/x on /mnt/sd" finds it at 18 and gives "/mnt/sd"; a line
					// without a device name or without "on " is skipped.
					int index = arg.indexOf("on ",16);
					if (index <= 16) {
						continue;
					}
					mountName = arg.substring(index + 3).trim();
				}else {
					mountName = arg;
				}
				RowHolder entry;
				// Rows are reused by position, and missing ones are appended.
				if (storageList.size() > pos) {
					entry = (RowHolder)storageList.get(pos);
				}else {
					entry = null;
				}
				if (entry == null) {
					entry = new RowHolder();
					storageList.add(entry);
				}
				StorageEnvironment storage = AppContext.storage;
				SharedPreferences prefs = PathProvider.prefs;
				// The backup folder setting is keyed by slot, so the first mount reads "sd1", with
				// "/Backups/BackupToolkit" as the default.
				String name = "sd" + Integer.toString(pos + 1);
				arg = prefs.getString(name,"/Backups/BackupToolkit");
				BackupLocation currentDir = new BackupLocation(storage.root,mountName,arg);
				entry.label = mountName;
				entry.backupDir = currentDir;
				entry.volumeRoot = null;
			}
			int size = storageList.size();
			// Rows left over from an earlier, longer scan get a null label.
			for (int i = pos; i < size; i++) {
				((RowHolder)storageList.get(i)).label = null;
			}
			// A rescan only refreshes the storage list: it notifies the screen, clears the flag
			// and skips the app load.
			if (rescanRequested) {
				activity.handler.sendEmptyMessage(0x10001);
				rescanRequested = false;
				return;
			}
			boolean defaultBackupSelf = AppContext.resources.getBoolean(R.bool.default_backup_self);
			// Self-backup runs only when it is enabled and the backup root directory passes the
			// shell test.
			if (PathProvider.prefs
					.getBoolean("backup_self",defaultBackupSelf)
					&& RootChecker.runCommand("test -d " +PathProvider.getBackupRoot())){
				ShellSession backupAction = BackupTask.shellOrCreate(null);
				if (backupAction != null) {
					backupAction.execute();
				}
			}
		}
		super.loadApps();
	}
}
