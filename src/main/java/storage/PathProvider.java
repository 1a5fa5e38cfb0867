package storage;

import android.content.SharedPreferences;
import android.os.Environment;

/**
 * Where backups are kept: the "settings" preferences (set by AppContext) and the backup home, a
 * folder on one of the storage volumes.
 */
public final class PathProvider {
    public static SharedPreferences prefs;
    /** The current backup home; read from the "backup_home" setting on first use. */
    public static String backupHome;

    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getBackupHome() {
        if (backupHome == null) {
            backupHome = prefs.getString("backup_home", getStorageRoot() + "/Backups/BackupToolkit");
        }
        return backupHome;
    }

    /** The folder holding one folder per package and the app's own backup.apk. */
    public static String getBackupRoot() {
        return getBackupHome() + "/AppBackup";
    }
}
