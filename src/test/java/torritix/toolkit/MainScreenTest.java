/*
 * Robolectric tests that drive the main screen on a simulated device, where packages are
 * registered through the shadow package manager. Each test first runs the app's start through
 * Start.boot or Start.launch. It then acts on MainActivity with menu clicks, view clicks or direct
 * listener calls, and calls Start.settle after each action so the app's worker and main looper
 * finish before the asserts read the list. The static helpers install, openMain and names are also
 * used by ToolScreensTest. Tests that change static state, such as AppContext.userId or
 * AppInfoLoader.reverseOrder, set it back themselves.
 */
package torritix.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import backup.AppInfoLoader;
import backup.BackupRecord;
import backup.EnvironmentInstaller;
import base.BaseActivity;
import core.AppContext;
import lists.StorageListAdapter;
import storage.PathProvider;
import torritix.toolkit.ui.AppInfoActivity;
import torritix.toolkit.ui.FileSelectActivity;
import torritix.toolkit.ui.MainActivity;
import torritix.toolkit.ui.SplashActivity;

/** Jobs 1-5: the start, the app list, storage and backup home, user switch, colour preview. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Registers a fake package whose install and update times are both the given time, so sorting
	 * by either time gives the same order. The label goes in nonLocalizedLabel, and system sets
	 * FLAG_SYSTEM, which keeps the package out of the list until system apps are shown.
	 */
	static void install(String pkg, String label, long time, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = time;
		info.lastUpdateTime = time;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Boots the app past the splash, builds MainActivity through its whole lifecycle, and waits
	 * for the first list load to finish before returning it.
	 */
	static MainActivity openMain() throws Exception {
		Start.boot();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.settle();
		return main;
	}

	/**
	 * Reads the displayed app names in adapter order. Positions where getRecord returns null are
	 * skipped, so only rows that hold a record are counted.
	 */
	static List<String> names(MainActivity main) {
		StorageListAdapter adapter = (StorageListAdapter) ((RecyclerView) main.findViewById(R.id.list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (adapter.getRecord(i) != null)
				names.add(adapter.getRecord(i).appName);
		return names;
	}

	/**
	 * Clicks an options-menu item by the id it was added with, then lets the reload it causes
	 * finish. Some items are found by a string resource id rather than an R.id value.
	 */
	static void select(Activity activity, int itemId) throws Exception {
		shadowOf(activity).clickMenuItem(itemId);
		Start.settle();
	}

	@Test
	public void startShowsDescriptionThenEnvironmentAndMainScreen() throws Exception {
		// The first launch is cancelled from the description dialog, so the splash must finish
		// without starting any screen.
		SplashActivity cancelled = Start.launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.settle();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());

		// On the second launch the description is accepted. That stores show_app_description as 1,
		// installs bin/app_backup as an executable under the files dir, sets up storage and
		// stateChecker, and starts MainActivity.
		SplashActivity splash = Start.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("备份工具箱 可以备份"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle();
		assertEquals(1, AppContext.appPrefs.getInt("show_app_description", 0));
		assertTrue(new File(splash.getFilesDir(), "bin/app_backup").canExecute());
		assertTrue(AppContext.storage != null && AppContext.stateChecker != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Remembered: the next start goes on without the dialog.
		ShadowDialog.reset();
		SplashActivity again = Start.launch();
		Start.settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appListSortsSearchesTogglesSystemAppsAndOpensDetails() throws Exception {
		// The install times 3000, 1000 and 2000 are in a different order from the names, so the
		// two sorts give visibly different lists. The lower-case apple sorting before Banana shows
		// that name order ignores case, since a plain compare would put B before a.
		install("com.t.cherry", "Cherry", 3000, false);
		install("com.t.apple", "apple", 1000, false);
		install("com.t.banana", "Banana", 2000, false);
		install("com.t.sys", "Sys", 4000, true);
		MainActivity main = openMain();
		select(main, R.id.sort_by_name);
		assertEquals(List.of("apple", "Banana", "Cherry"), names(main));
		select(main, R.id.sort_by_install_time);
		// Install-time order is newest first: 3000, 2000, 1000.
		assertEquals(List.of("Cherry", "Banana", "apple"), names(main));
		// The menu's own item: a second pick turns reverse order off.
		android.view.MenuItem reverse = main.optionsMenu.findItem(R.id.reverse_order);
		main.onOptionsItemSelected(reverse);
		Start.settle();
		assertEquals(List.of("apple", "Banana", "Cherry"), names(main));
		main.onOptionsItemSelected(reverse);
		Start.settle();
		assertEquals(List.of("Cherry", "Banana", "apple"), names(main));
		// Showing system apps puts Sys, with time 4000, at the head of the newest-first order.
		select(main, R.string.display_system_app);
		assertEquals(List.of("Sys", "Cherry", "Banana", "apple"), names(main));
		// The query t.ban matches only the package name com.t.banana and no label, so search
		// covers package names.
		main.onQueryTextChange("t.ban");
		Start.settle();
		assertEquals(List.of("Banana"), names(main));
		RecyclerView list = main.findViewById(R.id.list);
		// With one match, the first child is the Banana row. Its click passes both the package and
		// the current query to the details screen.
		list.getChildAt(0).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("com.t.banana", details.getStringExtra("pkg"));
		assertEquals("t.ban", details.getStringExtra("search"));
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, details).setup().get();
		assertEquals("Banana null(0)", ((android.widget.TextView) info.findViewById(R.id.name)).getText().toString());
		// Pull-to-refresh clears the search and reloads.
		install("com.t.date", "Date", 500, false);
		// SwipeRefreshLayout keeps its refresh listener in the private field mListener with no
		// getter, so reflection fetches it to fire a refresh the way a pull would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh))).onRefresh();
		Start.settle();
		// Date, installed at 500, comes last, and Sys is still listed, so the refresh keeps the
		// show-system setting while it clears the search.
		assertEquals(List.of("Sys", "Cherry", "Banana", "apple", "Date"), names(main));
	}

	@Test
	public void sortOrdersAndSearchRules() throws Exception {
		// Old was backed up at 1, Recent at 5, and None at 0, meaning no backup. Their creation
		// times 100, 300 and 200 follow yet another order.
		BackupRecord old = record("Old", 100, 1), none = record("None", 300, 0), recent = record("Recent", 200, 5);
		AppInfoLoader loader = new AppInfoLoader();
		// handleCommonItem returns true for a sort item and stores its index in app_sort; sort by
		// backup time is stored as 3.
		assertTrue(BaseActivity.handleCommonItem(R.id.sort_by_backup_time));
		assertEquals(3, AppContext.appPrefs.getInt("app_sort", 0));
		List<BackupRecord> list = new ArrayList<>(List.of(old, none, recent));
		list.sort(loader);
		// Newest backup first: Recent (5), then Old (1), then None, which has no backup.
		assertEquals(List.of(recent, old, none), list);
		AppInfoLoader.reverseOrder = true;
		// reverseOrder is a static flag read by compare, so it is put back to false below.
		assertTrue(loader.compare(old, recent) < 0);
		// A record with no backup stays after the others in reverse order too.
		assertTrue(loader.compare(none, recent) > 0);
		ArrayList<BackupRecord> reversed = new ArrayList<>(List.of(none, recent, old));
		// sortList sorts the list in place and returns true for this input.
		assertTrue(loader.sortList(reversed));
		assertEquals(List.of(old, recent, none), reversed);
		AppInfoLoader.reverseOrder = false;
		// In update-time order None has the newest time, 300, but it is marked uninstalled and
		// still ends last, so uninstalled records go after installed ones.
		BaseActivity.handleCommonItem(R.id.sort_by_update_time);
		none.installed = false;
		list.sort(loader);
		assertEquals(List.of(recent, old, none), list);
		// reverse_order is not one of the common items, so handleCommonItem returns false.
		// MainActivity's own onOptionsItemSelected toggles it instead.
		assertFalse(BaseActivity.handleCommonItem(R.id.reverse_order));

		// Search: name or package; notes only while backups alone are listed.
		old.backups.optJSONObject(0).put("note", "Trip Photos");
		// Records go straight into installedApps and loadListener does nothing, so loadApps only
		// filters, with no package scan and no UI update.
		loader.installedApps.addAll(List.of(old, none, recent));
		loader.loadListener = () -> { };
		loader.filterText = "trip";
		loader.loadApps();
		// While installed apps are listed, a match in a backup note does not count, even though
		// trip matches Trip Photos when case is ignored.
		assertTrue(loader.displayedApps.isEmpty());
		loader.listInstalled = false;
		// With listInstalled false, the note match selects Old.
		loader.loadApps();
		assertEquals(List.of(old), loader.displayedApps);
		loader.filterText = "NON";
		// Case is ignored here as well: NON finds None.
		loader.loadApps();
		assertEquals(List.of(none), loader.displayedApps);
	}

	/**
	 * Builds an installed record with one backup entry whose backupTime equals lastBackupTime. The
	 * package is com.r. followed by the lower-cased name.
	 */
	static BackupRecord record(String name, long time, long backupTime) throws Exception {
		BackupRecord record = new BackupRecord("com.r." + name.toLowerCase());
		record.appName = name;
		record.installed = true;
		record.creationTime = record.updateTime = time;
		record.lastBackupTime = backupTime;
		record.backups = new org.json.JSONArray().put(new JSONObject().put("backupTime", backupTime));
		return record;
	}

	@Test
	public void choosingAVolumeOrItsPickedFolderMakesItTheBackupHome() throws Exception {
		MainActivity main = openMain();
		RadioGroup group = main.findViewById(R.id.storage_list);
		// The internal volume's default home is Backups/BackupToolkit under the storage root,
		// shown as the radio button with id 1 and checked at start.
		String internal = PathProvider.getStorageRoot() + "/Backups/BackupToolkit";
		assertEquals(internal, ((RadioButton) group.findViewById(1)).getText().toString());
		assertTrue(((RadioButton) group.findViewById(1)).isChecked());
		// The device gets a second volume (an SD card mounted by vold).
		File card = Files.createTempDirectory("card").toFile();
		new File(card, "Backups/BackupToolkit").mkdirs();
		// A mount function defined in the shell that later jobs share answers the app's mount
		// query with one vold public block device on the temp card. After a reload, the card
		// appears as radio id 2.
		EnvironmentInstaller.createShell().command("mount() { echo '/dev/block/vold/public:179,1 on "
			+ card + " type vfat'; }").execute();
		select(main, R.string.reload);
		RadioButton volume = group.findViewById(2);
		assertEquals(card + "/Backups/BackupToolkit", volume.getText().toString());
		volume.performClick();
		Start.settle();
		// Clicking the card's button saves its backup folder as backup_home.
		assertEquals(card + "/Backups/BackupToolkit", PathProvider.prefs.getString("backup_home", null));
		// A long click opens the folder picker rooted at the card itself, not at its backup
		// folder.
		assertTrue(volume.performLongClick());
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(FileSelectActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(card.getPath(), picker.getStringExtra("root_path"));
		new File(card, "Mine").mkdirs();
		// Result code 1 with select_path is what the picker returns for a pick. The choice is
		// stored under sd2 as a path relative to the card, and it becomes both the backup home and
		// the button's text.
		shadowOf(main).receiveResult(picker, 1, new Intent(picker).putExtra("select_path", card + "/Mine"));
		Start.settle();
		assertEquals("/Mine", PathProvider.prefs.getString("sd2", null));
		assertEquals(card + "/Mine", PathProvider.getBackupHome());
		assertEquals(card + "/Mine", ((RadioButton) group.findViewById(2)).getText().toString());
		assertTrue(((RadioButton) group.findViewById(2)).isChecked());
	}

	@Test
	public void userIdTapListsUsersAndChoosingOneListsThatUsersApps() throws Exception {
		// Both gets a data folder under /data/user/97 and Mine does not, so the list for user 97
		// includes Both and leaves out Mine.
		install("com.t.both", "Both", 1000, false);
		install("com.t.mine", "Mine", 2000, false);
		install("com.t.theirs", "Theirs", 3000, false);
		File user = new File("/data/user/97");
		// mkdirs reports whether this test created the user folder, so the cleanup removes it only
		// in that case.
		boolean made = user.mkdirs();
		new File(user, "com.t.both").mkdir();
		// Installed by pm for user 97 only.
		File kept = new File("/data/app/com.t.theirs");
		kept.mkdirs();
		new File(user, "com.t.theirs").mkdir();
		try {
			MainActivity main = openMain();
			android.widget.TextView userId = main.findViewById(R.id.tv_user_id);
			// The label shows user 0 before any choice.
			assertEquals("用户:0", userId.getText().toString());
			chooseUser(main, "97");
			assertEquals(97, AppContext.userId);
			assertEquals("用户:97", userId.getText().toString());
			assertTrue(names(main).contains("Both"));
			assertFalse(names(main).contains("Mine"));
			assertTrue(names(main).contains("Theirs"));
			chooseUser(main, "0");
			// Back on user 0, Theirs, which exists only for user 97, is no longer listed.
			assertTrue(names(main).containsAll(List.of("Both", "Mine")));
			assertFalse(names(main).contains("Theirs"));
		} finally {
			// userId is static, so it is restored here along with the folders, and later tests
			// start as user 0.
			AppContext.userId = 0;
			new File(user, "com.t.both").delete();
			new File(user, "com.t.theirs").delete();
			kept.delete();
			if (made)
				user.delete();
		}
	}

	@Test
	public void rowsChangeOnlyAtTheNotifyAfterTheLoaderRewritesItsListOnItsThread() throws Exception {
		install("com.t.one", "One", 1000, false);
		install("com.t.two", "Two", 2000, false);
		MainActivity main = openMain();
		RecyclerView list = main.findViewById(R.id.list);
		List<String> before = names(main);
		// items is the adapter's live list, so the thread below edits the list the adapter reads.
		ArrayList displayed = ((StorageListAdapter) list.getAdapter()).items;
		BackupRecord kept = (BackupRecord) displayed.get(displayed.size() - 1);
		// The worker thread empties the list in place and keeps only the last record.
		Thread loader = new Thread(() -> { displayed.clear(); displayed.add(kept); });
		loader.start();
		loader.join();
		// A layout pass and half a second on the looper must not change the rows; names still
		// returns the old list until the adapter is notified.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(before, names(main));
		// Only notifyDataSetChanged makes the rows show the rewritten list.
		list.getAdapter().notifyDataSetChanged();
		Start.settle();
		assertEquals(List.of(kept.appName), names(main));
	}

	/**
	 * Opens the user popup from the user-id label and clicks the visible item titled with the
	 * given id. Hidden items with the same title are skipped, and the last visible match wins.
	 */
	static void chooseUser(MainActivity main, String user) throws Exception {
		main.findViewById(R.id.tv_user_id).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		android.view.MenuItem item = null;
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (user.contentEquals(popup.getMenu().getItem(i).getTitle()) && popup.getMenu().getItem(i).isVisible())
				item = popup.getMenu().getItem(i);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		Start.settle();
	}

	@Test
	public void colourPreviewPaintsTheDialogAndIgnoresUnknownNames() throws Exception {
		MainActivity main = openMain();
		// The obj1 menu item opens a dialog with a text field for a colour resource name.
		select(main, R.id.obj1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText("@android:color/holo_red_dark");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		int red = main.getColor(android.R.color.holo_red_dark);
		// A name such as @android:color/holo_red_dark paints the dialog's background with that
		// colour.
		assertEquals(red, ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
		input.setText("no_such_colour");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An unknown name leaves the previous colour in place.
		assertEquals(red, ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
		// The positive button does not close this dialog, so colours can be tried one after
		// another.
		assertTrue(dialog.isShowing());
	}
}
