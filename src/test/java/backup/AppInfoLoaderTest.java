/*
 * Runs the loader synchronously against a temporary backup home, after connecting the root
 * service's binder. It checks the listed packages, and that a package folder without .BackupInfo
 * gets one rebuilt from its archive names.
 */
package backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;
import setup.SetupActivity;
import storage.PathProvider;

@RunWith(RobolectricTestRunner.class)
public class AppInfoLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void connect() {
        // The backup root then becomes folder/AppBackup, where the test makes its package folders.
        PathProvider.backupHome = folder.getRoot().getPath();
        assertNull(AppContext.connectRoot(new SetupActivity().onBind(new Intent())));
    }

    private static List<String> load(AppInfoLoader loader) {
        // A no-op listener is set before run is called directly on this thread; the package names
        // are then read from displayedApps in their shown order.
        loader.loadListener = () -> { };
        loader.run();
        List<String> names = new ArrayList<>();
        for (Object record : loader.displayedApps) {
            names.add(((BackupRecord) record).packageName);
        }
        return names;
    }

    @Test
    public void listsBackupsAndRebuildsAMissingBackupInfo() throws Exception {
        File kept = folder.newFolder("AppBackup", "com.kept");
        new File(kept, "5-apk.tar").createNewFile();
        Files.write(new File(kept, ".BackupInfo").toPath(),
                "{\"pkg\":\"com.kept\",\"backupList\":[{\"backupTime\":5,\"name\":\"A kept app\"}]}".getBytes(UTF_8));
        File rebuilt = folder.newFolder("AppBackup", "com.rebuilt");
        new File(rebuilt, "7-user.tar.zst").createNewFile();
        new File(rebuilt, "3-apk.tar.zst").createNewFile();
        new File(rebuilt, "3-data.tar.zst").createNewFile();
        AppInfoLoader loader = new AppInfoLoader();
        // Only backup folders are listed, so the expected names do not depend on what is
        // installed.
        loader.listInstalled = false;

        List<String> names = load(loader);
        assertEquals(List.of("com.kept", "com.rebuilt"), names);
        BackupRecord keptRecord = (BackupRecord) AppInfoLoader.entries.get("com.kept");
        assertEquals("A kept app", keptRecord.appName);
        JSONArray times = new JSONObject(new String(Files.readAllBytes(new File(rebuilt, ".BackupInfo").toPath()), UTF_8))
                .getJSONArray("backupList");
        assertEquals(2, times.length());
        // The rebuilt list is in ascending time: archives 7-user and 3-apk/3-data give entries 3
        // then 7, and the latest, 7, becomes lastBackupTime.
        assertEquals(3, times.getJSONObject(0).getLong("backupTime"));
        assertEquals(7, times.getJSONObject(1).getLong("backupTime"));
        assertEquals(7, ((BackupRecord) AppInfoLoader.entries.get("com.rebuilt")).lastBackupTime);
    }
}
