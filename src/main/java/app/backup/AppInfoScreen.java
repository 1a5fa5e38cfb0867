package app.backup;

import adapter.BackupListAdapter;
import backup.BackupRecord;
import base.BaseActivity;
import base.ProgressHelper;

/**
 * An app details screen as its backup task and listeners use it: the program's AppInfoActivity and
 * the one of ui.App.
 */
public abstract class AppInfoScreen extends BaseActivity {
	public BackupRecord appInfo;
	/**
	 * One flag per BackupRecord.BACKUP_TYPES index. The loops always walk indexes 0 to 2.
	 */
	public final boolean[] selectedItems = new boolean[3];
	public ProgressHelper progressHelper;
	public BackupEntryView bottomBar;
	public BackupListAdapter backupAdapter;

	public abstract void updateBackupButton();

	/** finalUpdate also sets result 1 so the caller knows the backups changed. */
	public abstract void refreshBackups(boolean finalUpdate);
}
