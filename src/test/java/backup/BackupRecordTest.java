/*
 * Walks one record through its backup life cycle in a temporary backup home: adding times found
 * from archive names, saving .BackupInfo, and removing times until the file goes.
 */
package backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;
import setup.SetupActivity;
import storage.PathProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addsSavesFindsAndRemovesBackups() throws Exception {
        // Points the backup root at folder/AppBackup and connects the root service before any
        // record is made.
        PathProvider.backupHome = folder.getRoot().getPath();
        assertNull(AppContext.connectRoot(new SetupActivity().onBind(new Intent())));
        // Time 100 has the apk and data archives and time 200 only user, so each time sets
        // different found types.
        File dir = folder.newFolder("AppBackup", "com.example");
        new File(dir, "100-apk.tar.gz").createNewFile();
        new File(dir, "100-data.tar.gz").createNewFile();
        new File(dir, "200-user.tar.gz").createNewFile();
        BackupRecord record = new BackupRecord("com.example");
        // A time with no archives is not added.
        assertFalse(record.addBackup(300, false));
        assertTrue(record.addBackup(100, false));
        assertEquals(Status.STATUS_FOUND, record.foundTypes.get("apk"));
        assertEquals(Status.STATUS_FOUND, record.foundTypes.get("data"));
        assertEquals(Status.STATUS_MISSING, record.foundTypes.get("user"));
        // Adding 200 turns user from missing to found, since its archive carries that time.
        assertTrue(record.addBackup(200, false));
        assertEquals(Status.STATUS_FOUND, record.foundTypes.get("user"));
        assertTrue(record.saveBackupInfo());
        File info = new File(dir, ".BackupInfo");
        JSONArray saved = new JSONObject(new String(Files.readAllBytes(info.toPath()), UTF_8)).getJSONArray("backupList");
        assertEquals(2, saved.length());
        // Saved entries are in ascending time, so the later backup, 200, is at index 1.
        assertEquals(200, saved.getJSONObject(1).getLong("backupTime"));

        // Removing the latest makes the one before it the latest, and saves.
        record.removeBackup(200);
        assertEquals(100, record.latestBackup.getLong("backupTime"));
        // With 200 gone, only the archives of 100 count, so user is missing again.
        assertEquals(Status.STATUS_MISSING, record.foundTypes.get("user"));
        // The rewrite after the removal leaves one entry in the file.
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(info.toPath()), UTF_8))
                .getJSONArray("backupList").length());
        // With none left, .BackupInfo goes; the folder stays while it holds archives.
        record.removeBackup(100);
        assertFalse(info.exists());
        assertTrue(dir.isDirectory());
    }
}
