/*
 * Drives the app details screen, AppInfoActivity, through backing up, restoring, overwriting and
 * deleting parts, editing and searching notes, deleting all backups, a backup step that throws,
 * and select mode. The first test opens it from the main list after installing a package with pm;
 * the others use openWithTwoBackups, which points the backup home at a temporary folder, creates
 * empty archive files for backups 100 and 200 and puts a matching BackupRecord into
 * AppInfoLoader.entries before starting the screen by intent. Dialogs are reached through choice,
 * which returns the latest alert dialog, so each step fetches it after the click that shows it.
 * AppBackupRestoreActivityTest also uses archives to count the part files left.
 */
package torritix.toolkit.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.SearchQueryListener;
import backup.AppInfoLoader;
import backup.BackupRecord;
import core.AppContext;
import setup.SetupActivity;

import storage.PathProvider;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {
	static final String PKG = "com.example.notes";

	/**
	 * Clicks the package's row in the main list, then builds the details screen from the intent
	 * that click started.
	 */
	static AppInfoActivity open(MainActivity main, String pkg) {
		clickRow((RecyclerView) main.findViewById(R.id.list), pkg);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
	}

	static AlertDialog choice() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Taps the manage button in the given child row, which opens the parts dialog, then settles.
	 */
	static void manage(AppInfoActivity info, int row) throws Exception {
		ListView list = info.findViewById(R.id.list);
		list.getChildAt(row).findViewById(R.id.manage).performClick();
		settle();
	}

	/**
	 * Names of the .tar files in the package's folder under the backup root, sorted so the parts
	 * of one backup come as apk, data, user; when the folder is missing, list returns null and the
	 * sort throws.
	 */
	static String[] archives(String pkg) {
		String[] names = new File(PathProvider.getBackupRoot(), pkg).list((dir, name) -> name.contains(".tar"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void backsUpRestoresAndDeletesPartsInTheDetailsScreen() throws Exception {
		install(PKG);
		AppInfoActivity info = open(start(), PKG);

		// Backup opens its dialog once the main looper idles; the positive button confirms, and
		// settle waits for the archives.
		info.findViewById(R.id.backup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		String[] names = archives(PKG);
		// Three archives, one each for apk, data and user; sorting puts apk first, named after the
		// backupTime kept in latestBackup.
		assertEquals(Arrays.toString(names), 3, names.length);
		long time = info.appInfo.latestBackup.getLong("backupTime");
		assertEquals(time + "-apk.tar.zst", names[0]);
		// The .BackupInfo JSON in the folder records the same time as the first entry of
		// backupList.
		JSONObject saved = new JSONObject(read(PathProvider.getBackupRoot() + "/" + PKG + "/.BackupInfo"));
		assertEquals(time, saved.getJSONArray("backupList").getJSONObject(0).getLong("backupTime"));
		View bar = info.findViewById(R.id.bt_bar);
		// The bar shows the package with version name 1.0 from install and version code 0, the
		// field's default.
		assertEquals(PKG + " 1.0(0)", ((TextView) bar.findViewById(R.id.name)).getText().toString());
		assertEquals(PKG + "\n" + DateFormat.getDateTimeInstance().format(new Date(time)),
				((TextView) bar.findViewById(R.id.summary)).getText().toString());

		write("/data/user/0/" + PKG + "/files/state", "changed");
		// In the parts dialog of row 0 the positive button restores, bringing back the "first"
		// that install wrote.
		manage(info, 0);
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("first", read("/data/user/0/" + PKG + "/files/state"));

		// Overwrite backs up over the chosen backup: a later restore brings the newer files.
		write("/data/user/0/" + PKG + "/files/state", "second");
		manage(info, 0);
		// The neutral button writes a new backup over the chosen one.
		choice().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		write("/data/user/0/" + PKG + "/files/state", "third");
		manage(info, 0);
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("second", read("/data/user/0/" + PKG + "/files/state"));
		// Overwriting leaves a single backup entry.
		assertEquals(1, info.appInfo.backups.length());

		// Only the data part stays chosen; the second tap within 300 ms deletes it.
		manage(info, 0);
		AlertDialog dialog = choice();
		// Items 0 and 1 untick apk and user, leaving data, the third item; the two negative taps
		// within the window delete it.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		names = archives(PKG);
		// apk and user remain, and user sorts last.
		assertEquals(Arrays.toString(names), 2, names.length);
		assertTrue(names[1], names[1].endsWith("-user.tar.zst"));
		sh("pm uninstall " + PKG);
	}

	/** A package with backups 100 (apk, user) and 200 (data), opened by intent. */
	AppInfoActivity openWithTwoBackups(boolean select) throws Exception {
		// With the home set to the temporary folder, the backup root is its AppBackup folder,
		// where the package folder below is made.
		PathProvider.backupHome = folder.getRoot().getPath();
		// connectRoot with the binder from SetupActivity.onBind must return null for the setup to
		// count as done.
		assertNull(AppContext.connectRoot(new SetupActivity().onBind(new Intent())));
		File dir = folder.newFolder("AppBackup", PKG);
		// Empty files suffice; only the names, a time and then a part, matter here.
		for (String name : new String[]{"100-apk.tar", "100-user.tar", "200-data.tar"})
			new File(dir, name).createNewFile();
		BackupRecord record = new BackupRecord(PKG);
		// Two backups, 100 and 200, added in that order.
		record.addBackup(100, false);
		record.addBackup(200, false);
		AppInfoLoader.entries.put(PKG, record);
		// The extra key sclect_backup carries select; true starts select mode, as
		// selectModePicksTheTappedBackup shows.
		Intent intent = new Intent().putExtra("pkg", PKG).putExtra("sclect_backup", select);
		return Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
	}

	@Test
	public void choosesTheFoundPartsAndDeletesOnlyOnTheSecondTap() throws Exception {
		AppInfoActivity info = openWithTwoBackups(false);
		// Row 0 is backup 200, whose only part found is data; row 1 is 100 with apk and user, so
		// the newest is listed first.
		manage(info, 0);
		assertArrayEquals(new boolean[]{false, false, true}, info.selectedItems);
		choice().dismiss();
		manage(info, 1);
		assertArrayEquals(new boolean[]{true, true, false}, info.selectedItems);

		// A tap with none after it within 300 ms only prompts; the next tap starts again.
		Button delete = choice().getButton(DialogInterface.BUTTON_NEGATIVE);
		// One tap, then 400 ms on both the real clock and the looper, longer than the 300 ms
		// window.
		delete.performClick();
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(info.getString(R.string.delete_prompt), ShadowToast.getTextOfLatestToast());
		// This tap only starts a new window, so all three files remain; the next tap deletes
		// backup 100's parts.
		delete.performClick();
		assertEquals(3, archives(PKG).length);
		delete.performClick();
		assertEquals("[200-data.tar]", Arrays.toString(archives(PKG)));
		// Backup 100 is gone from both the record and the list.
		assertEquals(1, info.appInfo.backups.length());
		assertEquals(1, ((ListView) info.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void editsNotesSearchesThemAndDeletesAll() throws Exception {
		AppInfoActivity info = openWithTwoBackups(false);
		ListView list = info.findViewById(R.id.list);
		// Tapping row 1, backup 100, opens the note editor.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AlertDialog editor = choice();
		EditText text = (EditText) shadowOf(editor).getView();
		text.setText("Before update");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String saved = read(PathProvider.getBackupRoot() + "/" + PKG + "/.BackupInfo");
		// The note lands in backupList entry 0, so backup 100 is stored first in the file.
		assertEquals("Before update", new JSONObject(saved).getJSONArray("backupList").getJSONObject(0).getString("note"));
		// The search matches "Before update" even though the case differs, leaving one row.
		new SearchQueryListener(info).onQueryTextChange("UPDATE");
		assertEquals(1, list.getAdapter().getCount());
		new SearchQueryListener(info).onQueryTextChange("");
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The editor's neutral button removes the note key.
		choice().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		saved = read(PathProvider.getBackupRoot() + "/" + PKG + "/.BackupInfo");
		assertFalse(saved, new JSONObject(saved).getJSONArray("backupList").getJSONObject(0).has("note"));
		shadowOf(info).clickMenuItem(R.string.help);
		String help = info.getString(R.string.backup_restore_description);
		// The help dialog shows the description from after its first blank line on.
		assertEquals(help.substring(help.indexOf("\n\n") + 2), shadowOf(choice()).getMessage().toString());

		shadowOf(info).clickMenuItem(R.string.delete_backup);
		// Confirming delete_backup removes the package's whole folder and empties the list.
		choice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(PathProvider.getBackupRoot(), PKG).exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aStepThatThrowsFailsTheBackupAndRecordsNothing() throws Exception {
		// start boots the app first; openWithTwoBackups then moves the home to the temporary
		// folder.
		start();
		AppInfoActivity info = openWithTwoBackups(false);
		// Row 1 is backup 100; item 0 unticks its apk part.
		manage(info, 1);
		choice().getListView().performItemClick(null, 0, 0);
		// Without the root service's package checker, the backup step's installed check throws.
		AppContext.stateChecker = null;
		try {
			// The neutral button overwrites; finally reconnects root so the state checker is back
			// for later code.
			choice().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			settle();
		} finally {
			AppContext.connectRoot(new SetupActivity().onBind(new Intent()));
		}
		// The failure shows as the app name followed by backup_failed.
		assertEquals(info.appInfo.appName + " " + info.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
		// Nothing is recorded: the folder still has no .BackupInfo, and openWithTwoBackups never
		// wrote one.
		assertFalse(new File(PathProvider.getBackupRoot(), PKG + "/.BackupInfo").exists());
	}

	@Test
	public void selectModePicksTheTappedBackup() throws Exception {
		// In select mode, tapping row 1 picks backup 100, sets result code 1 and finishes the
		// screen.
		AppInfoActivity info = openWithTwoBackups(true);
		ListView list = info.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(100, info.appInfo.latestBackup.getLong("backupTime"));
		assertEquals(1, shadowOf(info).getResultCode());
		assertTrue(info.isFinishing());
	}
}
