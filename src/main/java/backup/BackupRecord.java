/*
 * Keeps the backup state of one package: a JSON manifest whose backupList array holds one entry
 * per backup, plus the newest entry whose archives were confirmed on disk. addBackup appends
 * entries, and for a newer backup time it checks the archives through setLatestBackup and
 * findBackupFiles, which run find in the package's backup directory. loadManifest restores state
 * from a parsed manifest, and removeBackup drops an entry and recomputes the newest one.
 * saveBackupInfo writes the manifest to the .BackupInfo file, or deletes that file when no backups
 * remain.
 */
package backup;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import util.ErrorLog;
import ipc.StorageEnvironment;
import ipc.BackupLocation;
import ipc.ShellSession;
import storage.PathProvider;
import util.IoUtils;

public final class BackupRecord {
    /**
     * Archive kinds looked for in file names; foundTypes gets one Status per kind, keyed by these
     * strings.
     */
    public static final String[] BACKUP_TYPES = {"apk", "user", "data"};
    public static Drawable DEFAULT_ICON = null;

    public String appName;
    public ApplicationInfo applicationInfo;
    /**
     * The same JSONArray object that the manifest holds under backupList, so edits here are
     * written out by saveBackupInfo.
     */
    public JSONArray backups;
    public boolean userApp;
    public long creationTime;
    /**
     * Maps each BACKUP_TYPES string to Status.STATUS_FOUND or STATUS_MISSING for the latest
     * backup's archives.
     */
    public HashMap foundTypes;
    public Drawable icon;
    /**
     * Largest backupTime seen; addBackup compares each new time against it to decide whether the
     * new entry must become the latest.
     */
    public long lastBackupTime;
    public JSONObject manifest;
    public boolean installed;

    public HashMap pendingTypes;
    public final String packageName;
    /**
     * Manifest entry whose archives were last found on disk by setLatestBackup; removeBackup
     * compares it by identity, not by value.
     */
    public JSONObject latestBackup;
    public long updateTime;
    public int enabledState;
    public String versionName;
    public int versionCode;

    public final boolean saveBackupInfo() {
        final StorageEnvironment storage = AppContext.storage;
        final String backupDirPath = getBackupDirPath();
        final BackupLocation backupLocation = new BackupLocation(storage.root, backupDirPath, ".BackupInfo");
        // A null or empty backup list removes the info file, and also the package directory if
        // that leaves the directory empty.
        if ((this.backups != null ? this.backups.length() : 0) == 0) {
            backupLocation.delete();
            final File parentFile = backupLocation.getParentFile();
            if (parentFile.exists() && parentFile.list().length == 0) {
                parentFile.delete();
            }
            return true;
        }
        OutputStream openForWrite = null;
        try {
            openForWrite = backupLocation.openForWrite();
            // The manifest is written as a whole, and the backups array is nested inside it under
            // backupList.
            openForWrite.write(this.manifest.toString().getBytes("utf-8"));
            openForWrite.flush();
        }
        catch (Throwable t) {
            try {
                ErrorLog.logError(t);
            } finally {
                IoUtils.closeQuietly(openForWrite);
            }
            return false;
        }
        IoUtils.closeQuietly(openForWrite);
        return true;
    }

    public final boolean addBackup(final long n, final boolean b) {
        // Locks on the package name string so that concurrent addBackup calls on this record do
        // not interleave their manifest edits.
        synchronized (this.packageName) {
            try {
                if (this.manifest == null) {
                    (this.manifest = new JSONObject()).put("pkg", this.packageName);
                }
                final JSONObject backup = new JSONObject();
                if (b && !writeAppInfo(backup)) {
                    return false;
                }
                backup.put("backupTime", n);
                // Only a newer backup must have its archives found on disk; if none are found, the
                // method returns false and the entry is not added. An older time is appended
                // without that check.
                if (n > this.lastBackupTime) {
                    if (!setLatestBackup(backup)) {
                        return false;
                    }
                    this.lastBackupTime = n;
                }
                // The array is created lazily and linked into the manifest once, so later puts
                // show up in the saved JSON.
                if (this.backups == null) {
                    this.backups = new JSONArray();
                    this.manifest.put("backupList", this.backups);
                }
                this.backups.put(backup);
                return true;
            }
            catch (Throwable t) {
                ErrorLog.logError(t);
                return false;
            }
        }
    }

    public final void loadManifest(final JSONObject manifest) {
        if (manifest == null) {
            this.manifest = null;
            this.backups = null;
            this.lastBackupTime = 0L;
            return;
        }
        this.latestBackup = null;
        this.manifest = manifest;
        // The last entry of backupList is taken as the newest, and its backupTime becomes
        // lastBackupTime; latestBackup stays cleared until a later setLatestBackup sets it.
        this.backups = this.manifest.optJSONArray("backupList");
        final JSONObject optJSONObject = this.backups.optJSONObject(this.backups.length() - 1);
        this.lastBackupTime = optJSONObject.optLong("backupTime", 0L);
        // For packages that are not installed, the name and version come from the newest entry;
        // without a name, the package name is used and the version fields keep their old values.
        if (!this.installed) {
            final String optString = optJSONObject.optString("name", null);
            if (optString == null) {
                this.appName = this.packageName;
                return;
            }
            this.appName = optString;
            this.versionCode = optJSONObject.optInt("versionCode");
            this.versionName = optJSONObject.optString("versionName");
        }
    }

    public final boolean setLatestBackup(final JSONObject latestBackup) {
        if (this.foundTypes == null) {
            // Capacity 3 matches the three BACKUP_TYPES.
            this.foundTypes = new HashMap(3);
        }
        final boolean backupFiles = this.findBackupFiles(latestBackup, this.foundTypes);
        if (backupFiles) {
            this.latestBackup = latestBackup;
        }
        else {
            // The failed scan overwrote foundTypes with missing entries, so the previous latest
            // backup is scanned again to restore its status; with no previous latest, the scan
            // returns at once and foundTypes keeps the failed results.
            this.findBackupFiles(this.latestBackup, this.foundTypes);
        }
        return backupFiles;
    }

    public final String getBackupDirPath() {
        return PathProvider.getBackupRoot() + "/" + this.packageName;
    }

    // Looks for the archives of one backup and records, per type, whether one was found
    public final boolean findBackupFiles(final JSONObject jsonObject, final HashMap map) {
        boolean b = false;
        if (jsonObject != null) {
            final ShellSession session = EnvironmentInstaller.createShell();
            session.output = new ArrayList<>();
            // Lists regular files directly in the package directory whose names start with the
            // backup time; for example, backupTime 1700 gives the pattern '1700-*.tar*'. Errors
            // from find are discarded.
            session.command("find " + quoteForShell(this.getBackupDirPath()) + " -maxdepth 1 -type f -name '" + jsonObject.optLong("backupTime") + "-*.tar*' 2>/dev/null");
            final List output = session.execute().getOutput();
            // A type counts as found when the cut path of any listed file contains its name. With
            // a null map, the first match returns true at once as an existence check; otherwise
            // each type is marked FOUND or MISSING, and the result is true if any type was found.
            for (final String s : BackupRecord.BACKUP_TYPES) {
                boolean found = false;
                for (final Object s2 : output) {
                    if (AppInfoLoader.cutPathName(0, (String) s2).contains(s)) {
                        if (map == null) {
                            return true;
                        }
                        map.put(s, Status.STATUS_FOUND);
                        b = true;
                        found = true;
                        break;
                    }
                }
                if (!found && map != null) {
                    map.put(s, Status.STATUS_MISSING);
                }
            }
        }
        return b;
    }

    private static String quoteForShell(final String s) {
        // Wraps the string in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen), so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public final boolean writeAppInfo(final JSONObject jsonObject) {
        try {
            jsonObject.put("name", this.appName);
            jsonObject.put("versionCode", this.versionCode);
            jsonObject.put("versionName", this.versionName);
            return true;
        }
        catch (JSONException t) {
            ErrorLog.logError(t);
            return false;
        }
    }

    public final void removeBackup(final long n) {
        // Only the first entry with the given backupTime is removed; if none matches, nothing is
        // changed or saved.
        for (int length = this.backups.length(), i = 0; i < length; ++i) {
            final JSONObject optJSONObject = this.backups.optJSONObject(i);
            if (n == optJSONObject.optLong("backupTime")) {
                this.backups.remove(i);
                if (optJSONObject == this.latestBackup) {
                    this.latestBackup = null;
                    // length is the count before removal, so length > 1 means entries remain and
                    // the last one is checked as the new latest; otherwise the found-type map is
                    // emptied.
                    if (length > 1) {
                        final JSONArray backups = this.backups;
                        this.setLatestBackup(backups.optJSONObject(((backups != null) ? backups.length() : 0) - 1));
                    }
                    else {
                        this.foundTypes.clear();
                    }
                }
                if (n == this.lastBackupTime) {
                    // After removal, index i - 1 is the entry that came before the removed one;
                    // when i is 0 there is no such entry and lastBackupTime falls to 0.
                    final JSONObject optJSONObject2 = this.backups.optJSONObject(i - 1);
                    if (optJSONObject2 != null) {
                        this.lastBackupTime = optJSONObject2.optLong("backupTime");
                    }
                    else {
                        this.lastBackupTime = 0L;
                    }
                }
                // Rewrites the manifest, or deletes the info file if the list is now empty.
                this.saveBackupInfo();
                return;
            }
        }
    }

    public BackupRecord(final String packageName) {
        this.enabledState = -1;
        this.packageName = packageName;
    }

    @Override
    public final String toString() {
        return "pkg:" + this.packageName;
    }
}
