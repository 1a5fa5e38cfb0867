/*
 * Exercises the activities under torritix.toolkit.ui.Main, ui.App and ui.File, each built with
 * Robolectric after start has booted the app. mainScreen checks the list's row tap, reverse order,
 * renaming the user, choosing the home through the picker's result and the directory-structure
 * update, plus menu items that open screens of torritix.toolkit.ui. appDetails backs up, notes,
 * restores, freezes and deletes for one installed package, picker browses, creates and returns a
 * folder, and fileBackupList checks the folder list of the backup root. The two tests that install
 * PKG uninstall it at the end.
 */
package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import core.AppContext;

import storage.PathProvider;
import torritix.toolkit.R;

/** The screens of another version (ui.Main, ui.App, ui.File), each started by intent after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {
	static final String PKG = "com.example.other";

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Class name of the activity the given one started last; getNextStartedActivity takes it off
	 * the queue, so each check reads one start.
	 */
	static String next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainScreen() throws Exception {
		install(PKG);
		start();
		torritix.toolkit.ui.Main.MainActivity main = Robolectric.buildActivity(torritix.toolkit.ui.Main.MainActivity.class).setup().get();
		settle();
		RecyclerView list = main.findViewById(R.id.list);
		// A row tap starts the details screen under ui.App.
		clickRow(list, PKG);
		assertEquals(torritix.toolkit.ui.App.AppInfoActivity.class.getName(), next(main));
		// A second pick of the menu's reverse item turns reverse order off.
		android.view.MenuItem reverse = main.optionsMenu.findItem(R.id.reverse_order);
		main.onOptionsItemSelected(reverse);
		main.onOptionsItemSelected(reverse);
		settle();
		assertFalse(backup.AppInfoLoader.reverseOrder);

		// The user id: a long press renames the user.
		TextView user = main.findViewById(R.id.tv_user_id);
		// The long press opens a dialog with a text field; the saved name then shows as user id 0,
		// a colon and the name.
		user.performLongClick();
		EditText name = (EditText) shadowOf(dialog()).getView();
		name.setText("Owner B");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.user_id, "0:Owner B"), user.getText().toString());

		// Storage: the home's button is checked; a long press opens the picker, whose folder
		// becomes that volume's folder ("sd1") and the home.
		RadioButton internal = main.findViewById(1);
		// The view with id 1 is the radio button of volume 1, whose text is the backup home.
		assertTrue(internal.isChecked());
		assertEquals(PathProvider.getBackupHome(), internal.getText().toString());
		// A long press starts the picker with sd_id 1 and the volume's root_path.
		internal.performLongClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(1, pick.getIntExtra("sd_id", -1));
		String chosen = pick.getStringExtra("root_path") + "/OtherBackups";
		// The result comes back with code 1 and select_path, as the picker sends it.
		shadowOf(main).receiveResult(pick, 1, new Intent(pick).putExtra("select_path", chosen));
		settle();
		// The key sd1 stores the folder relative to root_path, here /OtherBackups, while the home
		// takes the full path.
		assertEquals("/OtherBackups", PathProvider.prefs.getString("sd1", null));
		assertEquals(chosen, PathProvider.getBackupHome());

		// Update backup directory structure: a folder of archives, not the home, gets its .BackupInfo.
		String legacy = pick.getStringExtra("root_path") + "/OtherLegacy";
		// An empty archive named with time 5, in a folder with no .BackupInfo.
		write(legacy + "/com.example.legacy/5-apk.tar", "");
		shadowOf(main).clickMenuItem(R.string.update_backup_directory_structure);
		EditText folder = (EditText) shadowOf(dialog()).getView();
		// The dialog proposes the home's AppBackup folder; it is replaced with the legacy folder.
		assertEquals(chosen + "/AppBackup", folder.getText().toString());
		folder.setText(legacy);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The written .BackupInfo holds backupTime 5, taken from the file name.
		assertTrue(read(legacy + "/com.example.legacy/.BackupInfo").contains("\"backupTime\":5"));

		// Menus open the program's screens and About.
		shadowOf(main).clickMenuItem(R.string.settings);
		// Each menu item starts one of the torritix.toolkit.ui screens.
		assertEquals(SettingsActivity.class.getName(), next(main));
		shadowOf(main).clickMenuItem(R.string.manage_app_backup);
		assertEquals(AppBackupRestoreActivity.class.getName(), next(main));
		shadowOf(main).clickMenuItem(R.string.about);
		assertEquals(AboutActivity.class.getName(), next(main));
		sh("pm uninstall " + PKG);
	}

	@Test
	public void appDetails() throws Exception {
		install(PKG);
		start();
		torritix.toolkit.ui.App.AppInfoActivity info = Robolectric.buildActivity(torritix.toolkit.ui.App.AppInfoActivity.class,
				new Intent().putExtra("pkg", PKG)).setup().get();
		ListView list = info.findViewById(R.id.list);
		info.findViewById(R.id.backup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		String dir = PathProvider.getBackupRoot() + "/" + PKG;
		// The backup writes three archives and adds one row, whose summary is no_note.
		assertEquals(3, new File(dir).list((d, n) -> n.contains(".tar")).length);
		assertEquals(1, list.getCount());
		// getView builds the row straight from the adapter, so the steps below can click inside it
		// without a layout.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(info.getString(R.string.no_note), ((TextView) row.findViewById(R.id.summary)).getText().toString());

		// A note on the backup.
		list.performItemClick(row, 0, 0);
		((EditText) shadowOf(dialog()).getView()).setText("before update");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The note is saved into .BackupInfo.
		assertTrue(read(dir + "/.BackupInfo").contains("before update"));

		// Restore from the parts dialog, whose parts show their sizes.
		write("/data/user/0/" + PKG + "/files/state", "changed");
		row.findViewById(R.id.manage).performClick();
		settle();
		// Item 1 reads user followed by a size of digits, dots or commas and a B, K or M unit.
		assertTrue(dialog().getListView().getAdapter().getItem(1).toString().matches("user [0-9.,]+[BKM]"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The positive button restored the "first" that install wrote.
		assertEquals("first", read("/data/user/0/" + PKG + "/files/state"));

		// An app action: freeze.
		info.findViewById(R.id.bt_bar).performClick();
		// The bar opens a popup menu, and its listener is handed the freeze item directly.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.string.freeze_app));
		// After the freeze the state checker reports 3 for user 0 and PKG.
		assertEquals(3, AppContext.stateChecker.getEnabledState(0, PKG));

		// Delete the backup's apk part (second tap), then all backups.
		row.findViewById(R.id.manage).performClick();
		settle();
		// Items 1 and 2 untick user and data, leaving apk, which the two negative taps delete.
		dialog().getListView().performItemClick(null, 1, 1);
		dialog().getListView().performItemClick(null, 2, 2);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, new File(dir).list((d, n) -> n.contains(".tar")).length);
		shadowOf(info).clickMenuItem(R.string.delete_backup);
		// Confirming delete_backup removes every backup and empties the list.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, list.getCount());
		sh("pm uninstall " + PKG);
	}

	@Test
	public void picker() throws Exception {
		start();
		String root = PathProvider.getBackupRoot();
		// The pick folder holds one subfolder, inner, and one file, note.txt; select_folder asks
		// for a folder.
		new File(root + "/pick/inner").mkdirs();
		write(root + "/pick/note.txt", "");
		torritix.toolkit.ui.File.FileSelectActivity picker = Robolectric.buildActivity(torritix.toolkit.ui.File.FileSelectActivity.class,
				new Intent().putExtra("root_path", root).putExtra("path", root + "/pick").putExtra("select_folder", true)).setup().get();
		RecyclerView list = picker.findViewById(R.id.list);
		// Measure and layout make view holders exist for the positions used below.
		list.measure(0, 0);
		list.layout(0, 0, 100, 1000);
		assertEquals(2, list.getAdapter().getItemCount());
		// Of the two entries, position 1 is inner, and its tap writes its path into the path
		// field.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		EditText path = picker.findViewById(R.id.path);
		assertEquals(root + "/pick/inner", path.getText().toString());

		// A typed path is opened; one that does not exist is put back.
		path.setText(root + "/pick");
		// Reload opens a typed folder as currentDir; for a missing one the field is set back to
		// the current folder.
		shadowOf(picker).clickMenuItem(R.string.reload);
		assertEquals(picker.currentDir.getPath(), root + "/pick");
		path.setText(root + "/missing");
		shadowOf(picker).clickMenuItem(R.string.reload);
		assertEquals(root + "/pick", path.getText().toString());

		shadowOf(picker).clickMenuItem(R.string.new_folder);
		((EditText) shadowOf(dialog()).getView()).setText("made");
		// The dialog creates made under pick, adding a third entry; a fresh layout binds it, and
		// the tap on position 2 selects it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(root + "/pick/made").isDirectory());
		assertEquals(3, list.getAdapter().getItemCount());
		list.layout(0, 0, 100, 1000);
		list.findViewHolderForAdapterPosition(2).itemView.performClick();

		// OK returns result code 1 with the selected folder in select_path.
		picker.findViewById(R.id.ok).performClick();
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals(root + "/pick/made", shadowOf(picker).getResultIntent().getStringExtra("select_path"));
	}

	@Test
	public void fileBackupList() throws Exception {
		start();
		torritix.toolkit.ui.File.FileBackupRestoreActivity files = Robolectric.buildActivity(
				torritix.toolkit.ui.File.FileBackupRestoreActivity.class).setup().get();
		ListView folders = files.findViewById(R.id.list);
		// Three folders are listed for the backup root, whose path the path field shows.
		assertEquals(3, folders.getCount());
		assertEquals(PathProvider.getBackupRoot(), ((TextView) files.findViewById(R.id.path)).getText().toString());
		// Row 1 is a CheckBox; checking it stores TRUE under Download in checkedStates.
		CheckBox box = (CheckBox) folders.getAdapter().getView(1, null, folders);
		box.performClick();
		assertEquals(Boolean.TRUE, files.adapter.checkedStates.get("Download"));
	}
}
