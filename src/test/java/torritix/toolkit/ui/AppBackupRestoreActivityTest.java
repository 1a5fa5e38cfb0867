/*
 * Runs the batch backup and restore screen end to end under Robolectric: each test starts the app,
 * opens AppBackupRestoreActivity through the intent its main-screen menu item started, then drives
 * it with clicks, menu picks and query calls. settle follows most steps so background work and its
 * UI updates finish before the asserts. Packages are installed with pm and registered with the
 * shadow package manager, and their files under /data/user/0 are rewritten between steps, so each
 * step depends on what the earlier ones left. Static state read by the screen
 * (AppInfoLoader.entries, listState, BackupTask.INSTANCE, reverseOrder) carries between calls, and
 * each test uninstalls its packages at the end.
 */
package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adapter.ItemAdapter;
import backup.BackupRecord;
import core.AppContext;
import storage.PathProvider;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class AppBackupRestoreActivityTest {
	/**
	 * GHOST ends up known to the package manager but not installed on the device: the first test
	 * uninstalls it after its backup, and the second only ever adds it to the shadow package
	 * manager.
	 */
	static final String ONE = "com.example.one", TWO = "com.example.two", GHOST = "com.example.ghost";

	/**
	 * Returns the whole log text of the progress dialog; the asserts also pass it as their
	 * message, so a failure prints the log.
	 */
	static String log(AppBackupRestoreActivity batch) {
		return batch.progressDialog.logView.getText().toString();
	}

	/**
	 * Reads package names in adapter position order through getItemCount and getRecord, not
	 * through the views on screen; an empty adapter gives an empty list.
	 */
	static List<String> packages(RecyclerView list) {
		ItemAdapter adapter = (ItemAdapter) list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			names.add(adapter.getRecord(i).packageName);
		return names;
	}

	@Test
	public void aModeSwitchListsThatModesRowsAndRowsChangeOnlyAtTheNotify() throws Exception {
		MainActivity main = start();
		String home = "/sdcard/ctest_switch";
		// Removing the home first keeps backups from earlier runs out of the backup-mode list.
		sh("rm -rf " + home);
		// The assignment sets the static PathProvider.backupHome and yields the same path for the
		// stored backup_home preference, so the two agree.
		PathProvider.prefs.edit().putString("backup_home", PathProvider.backupHome = home).apply();
		for (String pkg : new String[]{ONE, TWO, GHOST})
			install(pkg);
		shadowOf(main).clickMenuItem(R.string.create_app_backup);
		// setup takes the screen through create, start and resume with the intent the menu click
		// started.
		AppBackupRestoreActivity batch = Robolectric.buildActivity(AppBackupRestoreActivity.class,
			shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		// OK in app mode backs up all three packages into the new home.
		batch.findViewById(R.id.ok).performClick();
		settle();
		// Backups of all but TWO, and GHOST no longer installed: both lists are as long.
		sh("rm -rf " + home + "/AppBackup/" + TWO + "; pm uninstall " + GHOST);
		// pm uninstall changes only the device, so the shadow package manager has to drop GHOST as
		// well before the list reloads.
		shadowOf(main.getPackageManager()).deletePackage(GHOST);
		// A query and then an empty query filter the list twice, ending on the unfiltered list
		// before the mode switch.
		batch.onQueryTextChange(GHOST);
		settle();
		batch.onQueryTextChange("");
		settle();
		RecyclerView list = batch.findViewById(R.id.list);
		// After the switch the rows are backups: ONE and GHOST still have folders and TWO's was
		// removed, so both lists have the same length but not the same packages.
		shadowOf(batch).clickMenuItem(R.string.switch_to);
		settle();
		List<String> rows = packages(list);
		assertTrue(rows.toString(), rows.contains(ONE) && rows.contains(GHOST) && !rows.contains(TWO));
		TextView count = batch.findViewById(R.id.count);
		// In backup mode the count line uses app_backup_count with the number of rows shown.
		assertEquals(batch.getString(R.string.app_backup_count, rows.size()), count.getText().toString());
		// Switching back lists installed packages again, where TWO returns and GHOST is gone.
		shadowOf(batch).clickMenuItem(R.string.switch_to);
		settle();
		rows = packages(list);
		assertTrue(rows.toString(), rows.contains(TWO) && !rows.contains(GHOST));

		// The loader rewrites its list on its own thread; a layout and a box tapped before the
		// notify still meet the rows drawn.
		List displayed = ((ItemAdapter) list.getAdapter()).records;
		// displayed is the adapter's own records list; kept is ONE's record, found by its row
		// position.
		BackupRecord kept = (BackupRecord) displayed.get(rows.indexOf(ONE));
		// The thread leaves only ONE in records without notifying the adapter, and join makes sure
		// the change is complete before the layout.
		Thread loader = new Thread(() -> { displayed.clear(); displayed.add(kept); });
		loader.start();
		loader.join();
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The rows still match those drawn, so getItemCount and getRecord must keep answering from
		// the last drawn rows, not from records, until a notify.
		assertEquals(rows, packages(list));
		BackupRecord two = ((ItemAdapter) list.getAdapter()).getRecord(rows.indexOf(TWO));
		Object apk = two.pendingTypes.get("apk");
		// Tapping TWO's apk box in its bound view holder must still change the pendingTypes entry
		// of the record that row shows, although records no longer holds it.
		list.findViewHolderForAdapterPosition(rows.indexOf(TWO)).itemView.findViewById(R.id.mode_apk).performClick();
		assertNotEquals(apk, two.pendingTypes.get("apk"));
		// Only the notify hands the adapter the rewritten list, leaving ONE as the single row.
		list.getAdapter().notifyDataSetChanged();
		settle();
		assertEquals(List.of(ONE), packages(list));
		sh("pm uninstall " + ONE + "; pm uninstall " + TWO + "; rm -rf " + home);
	}

	@Test
	public void backsUpTwoPackagesAndRestoresOne() throws Exception {
		install(ONE);
		install(TWO);
		MainActivity main = start();
		// Known to the package manager but not on the device: its backup fails.
		PackageInfo ghost = new PackageInfo();
		ghost.packageName = GHOST;
		ghost.applicationInfo = new ApplicationInfo();
		ghost.applicationInfo.packageName = GHOST;
		shadowOf(main.getPackageManager()).installPackage(ghost);
		shadowOf(main).clickMenuItem(R.string.create_app_backup);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<AppBackupRestoreActivity> screen = Robolectric.buildActivity(AppBackupRestoreActivity.class, intent).setup();
		AppBackupRestoreActivity batch = screen.get();
		settle();
		TextView count = batch.findViewById(R.id.count);
		// The count of three is ONE, TWO and GHOST.
		assertEquals(batch.getString(R.string.app_count, 3), count.getText().toString());
		RecyclerView list = batch.findViewById(R.id.list);
		// "two" matches only TWO's name, so one row is left; the empty query then brings all rows
		// back.
		batch.onQueryTextChange("two");
		settle();
		assertEquals(1, list.getAdapter().getItemCount());
		batch.onQueryTextChange("");
		settle();

		shadowOf(batch).clickMenuItem(R.string.cancel_option_after_finish);
		// OK backs up every listed package: ONE and TWO write their parts, and GHOST fails.
		batch.findViewById(R.id.ok).performClick();
		settle();
		assertTrue(log(batch), log(batch).contains("备份 user: " + ONE));
		assertTrue(log(batch), log(batch).contains("备份 user: " + TWO));
		assertTrue(log(batch), log(batch).contains("!!应用未安装:" + GHOST));
		// The log ends with the failure count, 1, followed by the failed package names, here only
		// GHOST.
		assertTrue(log(batch), log(batch).endsWith("\n!!失败的数量:1\n!!失败的包名:\n" + GHOST));
		// Once the run is over the dialog title becomes backup_finish and its positive button is
		// enabled.
		assertEquals(batch.getString(R.string.backup_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertTrue(batch.progressDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// TWO's record now holds exactly one backup.
		assertEquals(1, ((BackupRecord) backup.AppInfoLoader.entries.get(TWO)).backups.length());
		// Only the failed package's parts stay ticked.
		TextView summary = batch.findViewById(R.id.summary);
		assertEquals(batch.getString(R.string.selected, "apk:1 user:1 data:1"), summary.getText().toString());

		// Both files change after the backup, so a restore shows up as the text "first" coming
		// back.
		write("/data/user/0/" + ONE + "/files/state", "changed");
		write("/data/user/0/" + TWO + "/files/state", "changed");
		shadowOf(batch).clickMenuItem(R.string.switch_to);
		settle();
		// In backup mode the screen title is manage_app_backup.
		assertEquals(batch.getString(R.string.manage_app_backup), batch.getTitle().toString());
		// The loop taps the icon of TWO's row among the children on screen; the summary stays at
		// one of each part, and the restore below brings back ONE's file while TWO keeps its edit.
		for (int i = 0; i < list.getChildCount(); i++) {
			BackupRecord record = ((adapter.ItemAdapter) list.getAdapter()).getRecord(i);
			if (record.packageName.equals(TWO))
				list.getChildAt(i).findViewById(R.id.icon).performClick();
		}
		assertEquals(batch.getString(R.string.selected, "apk:1 user:1 data:1"), summary.getText().toString());
		batch.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(batch.getString(R.string.restore_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertEquals("first", read("/data/user/0/" + ONE + "/files/state"));
		assertEquals("changed", read("/data/user/0/" + TWO + "/files/state"));
		// The finished parts are unticked; Backup with none ticked leaves OK a restore. The header
		// box ticks apk for the whole list.
		assertEquals(batch.getString(R.string.selected, "apk:0 user:0 data:0"), summary.getText().toString());
		// With nothing ticked, Backup only shows the select_at_least_one toast.
		batch.findViewById(R.id.backup).performClick();
		assertEquals(batch.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());
		// One header tap ticks apk on both rows, so the summary reads apk:2.
		batch.findViewById(R.id.header).findViewById(R.id.mode_apk).performClick();
		assertEquals(batch.getString(R.string.selected, "apk:2 user:0 data:0"), summary.getText().toString());
		// In this mode OK still runs a restore, now of the apk parts, and the log shows TWO's.
		batch.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(batch.getString(R.string.restore_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertTrue(log(batch), log(batch).contains("恢复 apk: " + TWO));
		// Backup writes over the latest backup.
		batch.findViewById(R.id.header).findViewById(R.id.mode_apk).performClick();
		// The header tap just before ticks apk again after the restore cleared it; Backup then
		// writes TWO's apk part.
		batch.findViewById(R.id.backup).performClick();
		settle();
		assertEquals(batch.getString(R.string.backup_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		assertTrue(log(batch), log(batch).contains("备份 apk: " + TWO));
		// Writing over the latest backup adds no entry, so TWO still has one.
		assertEquals(1, ((BackupRecord) backup.AppInfoLoader.entries.get(TWO)).backups.length());
		// Ticks apk again for the delete below.
		batch.findViewById(R.id.header).findViewById(R.id.mode_apk).performClick();

		// Delete needs the second tap within 300 ms; it removes the apk parts only.
		batch.findViewById(R.id.delete).performClick();
		// The real sleep and the looper idle each pass 400 ms, past the 300 ms window, so the lone
		// tap ends as the delete_prompt toast.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(batch.getString(R.string.delete_prompt), ShadowToast.getTextOfLatestToast());
		// Two taps in a row fall inside the window and start the delete.
		batch.findViewById(R.id.delete).performClick();
		batch.findViewById(R.id.delete).performClick();
		settle();
		assertEquals(batch.getString(R.string.delete_finish), shadowOf(batch.progressDialog.dialog).getTitle());
		// Each package keeps two archives, data and user, and the data archive sorts first by
		// name.
		for (String pkg : new String[]{ONE, TWO}) {
			String[] names = AppInfoActivityTest.archives(pkg);
			assertEquals(Arrays.toString(names), 2, names.length);
			assertTrue(names[0], names[0].endsWith("-data.tar.zst"));
		}
		// A record with no backups array takes none as its latest; a second reverse pick turns
		// reverse order off.
		BackupRecord none = new BackupRecord(GHOST);
		AppBackupRestoreActivity.listState.displayedApps.add(none);
		// With the record in the displayed list and a refresh pending, onLoadFinished runs over it
		// and leaves it with no found types.
		batch.refreshPending = true;
		batch.onLoadFinished();
		assertTrue(none.foundTypes.isEmpty());
		android.view.MenuItem reverse = batch.optionsMenu.findItem(R.id.reverse_order);
		// Two picks of the same item turn reverse order on and then off again.
		batch.onOptionsItemSelected(reverse);
		batch.onOptionsItemSelected(reverse);
		settle();
		assertFalse(backup.AppInfoLoader.reverseOrder);
		// A delete whose screen is destroyed (a rotation) before its lines are shown drops them,
		// and the next run is no delete.
		batch.findViewById(R.id.header).findViewById(R.id.mode_data).performClick();
		// Two quick taps start a delete of the data parts the header box has just ticked.
		batch.findViewById(R.id.delete).performClick();
		batch.findViewById(R.id.delete).performClick();
		// get blocks until an empty task on the shared executor has finished, before the screen is
		// destroyed.
		AppContext.executor.submit(() -> { }).get();
		// Pause, stop and destroy, as on a rotation, come before settle could show the delete's
		// lines.
		screen.pause().stop().destroy();
		settle();
		// deleteMode being false shows the next run of the shared task will not be a delete.
		assertFalse(backup.BackupTask.INSTANCE.deleteMode);
		sh("pm uninstall " + ONE + "; pm uninstall " + TWO);
	}
}
