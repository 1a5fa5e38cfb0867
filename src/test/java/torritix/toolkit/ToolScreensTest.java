/*
 * Robolectric tests for the tool screens: the command runner, the error log viewer, the folder
 * picker, the file backup list and settings. Work the app does on its threads is awaited through
 * Start.settle. Where the finish time depends on a shell, waitFor repeats settle until a condition
 * holds. Tests that need the app's environment begin with Start.boot, and the settings test uses
 * MainScreenTest's helpers to check that the main list reloads after a change.
 */
package torritix.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.SettingsFragment;
import storage.PathProvider;
import torritix.toolkit.ui.FileBackupRestoreActivity;
import torritix.toolkit.ui.FileSelectActivity;
import torritix.toolkit.ui.LogsActivity;
import torritix.toolkit.ui.MainActivity;
import torritix.toolkit.ui.RunCmdActivity;
import torritix.toolkit.ui.SettingsActivity;
import views.BaseRecordView;

/** Jobs 10-14: run command, error log, picker, file backup list, settings. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
	/**
	 * Repeats Start.settle until done returns true or 30 seconds pass. It returns quietly on
	 * timeout and leaves the following assertion to fail.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			Start.settle();
	}

	@Test
	public void runCommandUsesTheEnvironmentClearsAndOutlivesExit() throws Exception {
		Start.boot();
		RunCmdActivity activity = Robolectric.buildActivity(RunCmdActivity.class).setup().get();
		EditText cmd = activity.findViewById(R.id.cmd);
		TextView log = activity.findViewById(R.id.tv_log);
		// command -v prints the path it finds, so the answer shows that the runner's shell finds
		// app_backup in the files dir's bin folder after boot.
		cmd.setText("command -v app_backup");
		activity.findViewById(R.id.run).performClick();
		// The log begins with the echoed command line, and a newline appears only once output
		// follows it.
		waitFor(() -> log.getText().toString().contains("\n"));
		assertEquals("> command -v app_backup\n" + activity.getFilesDir() + "/bin/app_backup", log.getText().toString());
		cmd.setText("clear");
		activity.findViewById(R.id.run).performClick();
		// clear empties the log at once, with no wait for a shell.
		assertEquals("", log.getText().toString());
		// After "exit" the next command gets a new shell.
		cmd.setText("exit");
		activity.findViewById(R.id.run).performClick();
		// runningProcess is static on RunCmdActivity. The wait ends when the shell that ran exit
		// has ended.
		waitFor(() -> !RunCmdActivity.runningProcess.process.isAlive());
		cmd.setText("echo again");
		activity.findViewById(R.id.run).performClick();
		waitFor(() -> log.getText().toString().endsWith("\nagain"));
		// The log keeps the exit line and appends the new shell's output, so exit does not clear
		// the log.
		assertEquals("> exit\n> echo again\nagain", log.getText().toString());
	}

	@Test
	public void errorLogShowsOldThenCurrentAndClears() throws Exception {
		// error.log.old holds the earlier log, and the viewer shows it before error.log.
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("log");
		Files.writeString(new File(dir, "error.log.old").toPath(), "old\n");
		Files.writeString(new File(dir, "error.log").toPath(), "new\n");
		LogsActivity activity = Robolectric.buildActivity(LogsActivity.class).setup().get();
		TextView log = activity.findViewById(R.id.tv_log);
		waitFor(() -> log.length() > 0);
		assertEquals("old\nnew\n", log.getText().toString());
		shadowOf(activity).clickMenuItem(R.string.clear_log);
		// Clearing deletes error.log, and the view falls back to the No error log text.
		waitFor(() -> log.getText().toString().equals("No error log"));
		assertFalse(new File(dir, "error.log").exists());
	}

	@Test
	public void folderPickerBrowsesMakesFoldersAndReturnsThePath() throws Exception {
		Start.boot();
		File root = Files.createTempDirectory("volume").toFile();
		new File(root, "a").mkdir();
		new File(root, "b").mkdir();
		new File(root, "f.txt").createNewFile();
		// The start path a/missing does not exist, so the picker opens at the nearest existing
		// parent, a.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
			.putExtra("root_path", root.getPath()).putExtra("path", root + "/a/missing").putExtra("select_folder", true);
		FileSelectActivity picker = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
		ListView list = picker.findViewById(R.id.list);
		assertEquals(root + "/a", ((TextView) picker.findViewById(R.id.path)).getText().toString());
		// Position 0 is the entry that goes up one level. At the root the list holds that entry
		// plus a and b, giving 3, and f.txt is left out because only folders are wanted.
		list.performItemClick(null, 0, 0);
		assertEquals(root.getPath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
		assertEquals(3, list.getAdapter().getCount());
		// New folder: an empty name is ignored.
		for (String name : new String[] {"", "c"}) {
			shadowOf(picker).clickMenuItem(R.string.new_folder);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Start.settle();
		}
		// Only c was created, so the count goes from 3 to 4.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(new File(root, "c").isDirectory());
		// The root itself is refused.
		picker.findViewById(R.id.ok).performClick();
		assertEquals(picker.getString(R.string.not_recommend_using_root_directory), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		// Position 2 is b, since 0 is the up entry. ok then returns result code 1 with the full
		// path and finishes.
		list.performItemClick(null, 2, 0);
		picker.findViewById(R.id.ok).performClick();
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals(root + "/b", shadowOf(picker).getResultIntent().getStringExtra("select_path"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void fileBackupListShowsTheDefaultFoldersWithBoxes() throws Exception {
		FileBackupRestoreActivity activity = Robolectric.buildActivity(FileBackupRestoreActivity.class).setup().get();
		Start.settle();
		ListView list = activity.findViewById(R.id.list);
		// Three default folders are listed, with Download at position 1.
		assertEquals(3, list.getChildCount());
		assertEquals("Download", ((TextView) list.getChildAt(1)).getText().toString());
		list.getChildAt(1).performClick();
		// A click toggles the row's check state, which is kept by folder name.
		assertEquals(Boolean.TRUE, activity.adapter.checkedStates.get("Download"));
		assertEquals(PathProvider.getBackupRoot(), ((TextView) activity.findViewById(R.id.path)).getText().toString());
	}

	static SettingsFragment settings(Activity activity) {
		// SettingsActivity hosts the fragment in android.R.id.content through the platform
		// fragment manager.
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void compressionLevelIsClampedAndTextFallsBackToTheDefault() throws Exception {
		SettingsFragment fragment = settings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		Preference level = fragment.findPreference("compress_level");
		// Each case is the input followed by the stored value: above 19 gives 19, below 1 gives 1,
		// a value in range is kept, and text that is not a number gives the default 3.
		String[][] cases = {{"25", "19"}, {"0", "1"}, {"7", "7"}, {"fast", "3"}};
		for (String[] c : cases) {
			// Returning false tells the preference framework not to save the raw input; the
			// fragment has already stored the clamped value and its summary.
			assertFalse(fragment.onPreferenceChange(level, c[0]));
			assertEquals(c[1], PathProvider.prefs.getString("compress_level", null));
			assertEquals(c[1], level.getSummary().toString());
		}
	}

	@Test
	public void settingsChangeReloadsTheMainListAndShowsTheChangeLog() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		shadowOf(main).clickMenuItem(R.string.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		SettingsFragment fragment = settings(activity);
		Preference ext = fragment.findPreference("backup_ext");
		// Other preferences return true, so the framework saves them as given.
		assertTrue(fragment.onPreferenceChange(ext, ".tar.gz"));
		assertEquals(".tar.gz", ext.getSummary().toString());
		assertTrue(fragment.onPreferenceChange(fragment.findPreference("display_time"), false));
		// The display_time change affects the static BaseRecordView.displayTime, which is set back
		// to true here.
		BaseRecordView.displayTime = true;
		// A change sets result RESULT_FIRST_USER for the caller.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		fragment.onPreferenceClick(fragment.findPreference("change_log"));
		assertEquals(activity.getString(R.string.change_log),
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		MainScreenTest.install("com.t.late", "Late", 1, false);
		// Delivering that result to MainActivity reloads its list, which then includes Late,
		// installed after the screen opened.
		shadowOf(main).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
		Start.settle();
		assertTrue(MainScreenTest.names(main).contains("Late"));
	}
}
