package views;

import backup.BackupRecord;

/**
 * Receives the click on a row of an app list.
 */
public interface ItemActionListener {
	void onItemAction(BackupRecord record);
}
