package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backup.BackupRecord;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class AppBackupRestoreActivityTest {
	static final String ONE = "com.example.one", TWO = "com.example.two";

	static String log(AppBackupRestoreActivity batch) {
		return batch.progressDialog.logView.getText().toString();
	}

	@Test
	public void backsUpTwoPackagesAndRestoresOne() throws Exception {
		install(ONE);
		install(TWO);
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.string.create_app_backup);
		Intent intent = shadowOf(main).getNextStartedActivity();
		AppBackupRestoreActivity batch = Robolectric.buildActivity(AppBackupRestoreActivity.class, intent).setup().get();
		settle();
		TextView count = batch.findViewById(R.id.count);
		assertEquals(batch.getString(R.string.app_count, 2), count.getText().toString());

		batch.findViewById(R.id.ok).performClick();
		settle();
		assertTrue(log(batch), log(batch).contains("备份 user: " + ONE));
		assertTrue(log(batch), log(batch).contains("备份 user: " + TWO));
		assertEquals(batch.getString(R.string.backup_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertTrue(batch.progressDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertEquals(1, ((BackupRecord) backup.AppInfoLoader.entries.get(TWO)).backups.length());

		write("/data/user/0/" + ONE + "/files/state", "changed");
		write("/data/user/0/" + TWO + "/files/state", "changed");
		shadowOf(batch).clickMenuItem(R.string.switch_to);
		settle();
		assertEquals(batch.getString(R.string.manage_app_backup), batch.getTitle().toString());
		RecyclerView list = batch.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			BackupRecord record = ((adapter.ItemAdapter) list.getAdapter()).getRecord(i);
			if (record.packageName.equals(TWO))
				list.getChildAt(i).findViewById(R.id.icon).performClick();
		}
		assertEquals(batch.getString(R.string.selected, "apk:1 user:1 data:1"),
				((TextView) batch.findViewById(R.id.summary)).getText().toString());
		batch.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(batch.getString(R.string.restore_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertEquals("first", read("/data/user/0/" + ONE + "/files/state"));
		assertEquals("changed", read("/data/user/0/" + TWO + "/files/state"));
		sh("pm uninstall " + ONE + "; pm uninstall " + TWO);
	}
}
