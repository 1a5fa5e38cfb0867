/*
 * Checks that, with the backup_self preference on, starting the main screen copies the app's own
 * installed apk into the backup root as backup.apk, beside a backup.apk.V marker that holds
 * versionName_versionCode. A menu reload copies again only when the marker differs from the
 * running version. The test proves this by overwriting the apk with short text first and seeing
 * whether that text survives.
 */
package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;
import storage.PathProvider;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class SelfBackupTest {
	@Test
	public void copiesTheAppsApkOncePerVersion() throws Exception {
		PathProvider.prefs.edit().putBoolean("backup_self", true).commit();
		String root = PathProvider.getBackupRoot();
		// The root directory exists before the main screen starts, and the first copy happens
		// during that start.
		new File(root).mkdirs();
		MainActivity main = start();
		String apk = AppContext.context.getApplicationInfo().sourceDir;
		assertEquals("1.0.6_106", read(root + "/backup.apk.V").trim());
		// Equal lengths are taken as the sign of a full copy of the installed apk.
		assertEquals(new File(apk).length(), new File(root, "backup.apk").length());

		// A reload with the marker of this version copies nothing; an older marker is replaced.
		write(root + "/backup.apk", "kept");
		shadowOf(main).clickMenuItem(R.string.reload);
		settle();
		assertEquals("kept", read(root + "/backup.apk"));
		// An older marker makes the next reload replace both the apk and the marker.
		write(root + "/backup.apk.V", "1.0.5_105");
		shadowOf(main).clickMenuItem(R.string.reload);
		settle();
		assertEquals(new File(apk).length(), new File(root, "backup.apk").length());
		assertEquals("1.0.6_106", read(root + "/backup.apk.V").trim());
	}
}
