/*
 * Shows a popup of user ids taken from numeric folder names. It reads /data/user first and falls
 * back to /data/system/users when that gives none. Each sorted name gets a visible item whose id
 * is its position, and items beyond the names are hidden. Clicks go to an AppActionMenuListener
 * with mode 1, and failures are logged with the menu still shown.
 */
package app.backup;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.Arrays;
import java.util.Collections;


import core.AppContext;
import ipc.BackupLocation;
import ipc.StorageEnvironment;
import util.ErrorLog;

public final class UserMenuClickListener implements View.OnClickListener{

	public final MainScreen activity;
	public NumericDirFilter userDirFilter;

	public UserMenuClickListener(MainScreen activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View anchorView){
		PopupMenu menu = new PopupMenu(activity,anchorView);
		PopupMenu.OnMenuItemClickListener defListener = new AppActionMenuListener(this,1);
		menu.setOnMenuItemClickListener(defListener);
		if (userDirFilter == null) {
			// The filter is made once and kept for later clicks.
			userDirFilter = new NumericDirFilter();
		}
		try {
			// User ids are the numeric directory names in the user data folders
			StorageEnvironment storage = AppContext.storage;
			String[] userDirNames = new BackupLocation(storage.root,"/data/user").list(userDirFilter);
			if (userDirNames == null || userDirNames.length == 0) {
				storage = AppContext.storage;
				userDirNames = new BackupLocation(storage.root,"/data/system/users").list(userDirFilter);
			}
			// Sorting the list view sorts the array in place, in plain string order, so "10" comes
			// before "2".
			Collections.sort(Arrays.asList(userDirNames));
			Menu menuImpl = menu.getMenu();
			int items = menuImpl.size();
			int maxItems = userDirNames.length;
			// The loop runs over the larger of the name count and the existing item count, so
			// surplus items can be hidden.
			if (maxItems <= items) {
				maxItems = items;
			}
			for (int i = 0; i < maxItems; i++) {
				String label = i < userDirNames.length? userDirNames[i] : null;
				MenuItem menuItem = i < items? menuImpl.getItem(i) : null;
				if (label != null) {
					if (menuItem == null) {
						menuItem = menuImpl.add(Menu.NONE,i,Menu.NONE,null);
					}
					menuItem.setVisible(true);
					menuItem.setTitle(label);
				}else if (menuItem != null) {
					menuItem.setVisible(false);
				}
			}
		}catch (Throwable e) {
			ErrorLog.logError(e);
		}
		menu.show();
	}
}
