package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import storage.PathProvider;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {
	static final String PKG = "com.example.notes";

	static AppInfoActivity open(MainActivity main, String pkg) {
		clickRow((RecyclerView) main.findViewById(R.id.list), pkg);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
	}

	static AlertDialog choice() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void manageLatest(AppInfoActivity info) throws Exception {
		ListView list = info.findViewById(R.id.list);
		list.getChildAt(0).findViewById(R.id.manage).performClick();
		settle();
	}

	static String[] archives(String pkg) {
		String[] names = new File(PathProvider.getBackupRoot(), pkg).list((dir, name) -> name.contains(".tar"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void backsUpRestoresAndDeletesPartsInTheDetailsScreen() throws Exception {
		install(PKG);
		AppInfoActivity info = open(start(), PKG);

		info.findViewById(R.id.backup).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		String[] names = archives(PKG);
		assertEquals(Arrays.toString(names), 3, names.length);
		long time = info.appInfo.latestBackup.getLong("backupTime");
		assertEquals(time + "-apk.tar.zst", names[0]);
		JSONObject saved = new JSONObject(read(PathProvider.getBackupRoot() + "/" + PKG + "/.BackupInfo"));
		assertEquals(time, saved.getJSONArray("backupList").getJSONObject(0).getLong("backupTime"));

		write("/data/user/0/" + PKG + "/files/state", "changed");
		manageLatest(info);
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("first", read("/data/user/0/" + PKG + "/files/state"));

		// Only the data part stays chosen; the second tap within 300 ms deletes it.
		manageLatest(info);
		AlertDialog dialog = choice();
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		names = archives(PKG);
		assertEquals(Arrays.toString(names), 2, names.length);
		assertTrue(names[1], names[1].endsWith("-user.tar.zst"));
		sh("pm uninstall " + PKG);
	}
}
