/*
 * Robolectric test that checks each action in the app details header menu against the package's
 * state on the simulated device. The package comes from the statically imported Device helpers and
 * is opened through AppInfoActivityTest.open. act opens the popup menu from the header bar and
 * picks one item, and each step then checks the toast, the state checker, the package's files or
 * the screen.
 */
package torritix.toolkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torritix.toolkit.ui.Device.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import core.AppContext;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {
	static final String PKG = "com.example.actions";

	/** Opens the action menu of the header bar and picks an item, which must be offered. */
	static void act(AppInfoActivity info, int item) {
		info.findViewById(R.id.bt_bar).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		// findItem returns null when the menu does not offer the item, and the failure message
		// names it by its text.
		assertNotNull(info.getString(item), menu.findItem(item));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
	}

	@Test
	public void eachActionChangesThePackage() throws Exception {
		install(PKG);
		// A launcher activity with a MAIN and LAUNCHER filter is registered so start_app has an
		// activity to resolve.
		ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(AppContext.context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(AppContext.context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		AppInfoActivity info = AppInfoActivityTest.open(start(), PKG);

		act(info, R.string.start_app);
		assertEquals(launcher, shadowOf(info).getNextStartedActivity().getComponent());
		act(info, R.string.system_settings);
		Intent settings = shadowOf(info).getNextStartedActivity();
		// The settings intent carries the package as a package: URI.
		assertEquals("package:" + PKG, settings.getDataString());

		act(info, R.string.freeze_app);
		// Freezing gives enabled state 3 for user 0 and dims the header icon to alpha 0x60;
		// thawing gives state 0 again.
		assertEquals(3, AppContext.stateChecker.getEnabledState(0, PKG));
		ImageView icon = info.findViewById(R.id.bt_bar).findViewById(R.id.icon);
		assertEquals(0x60, icon.getImageAlpha());
		act(info, R.string.thaw_app);
		assertEquals(0, AppContext.stateChecker.getEnabledState(0, PKG));

		act(info, R.string.clear_data);
		assertEquals(info.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		// Clearing data removes the files folder under the package's user-0 data dir.
		assertFalse(new File("/data/user/0/" + PKG + "/files").exists());
		act(info, R.string.force_stop);
		assertEquals(info.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		// With no backups, the screen closes once the package is gone.
		act(info, R.string.uninstall_app);
		// After the uninstall, pm list packages prints nothing for the package.
		assertEquals("", sh("pm list packages " + PKG));
		assertTrue(info.isFinishing());
	}
}
