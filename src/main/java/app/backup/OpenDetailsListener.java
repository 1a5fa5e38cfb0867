package app.backup;

import android.content.Intent;

import views.ItemActionListener;
import base.BaseActivity;
import backup.BackupRecord;
import torritix.toolkit.ui.AppInfoActivity;
import torritix.toolkit.ui.MainActivity;

/**
 * Opens an app row's details from its owner activity; index tells the main list (1) from the
 * batch screen (0).
 */
public final class OpenDetailsListener implements ItemActionListener{

	public final int index;
	public final BaseActivity owner;

	public OpenDetailsListener(BaseActivity activity,int index){
		this.index = index;
		owner = activity;
	}

	/**
	 * Opens the row's app details: index 1 (main list) with the search text, index 0 (batch
	 * screen) to pick the backup to use.
	 */
	@Override
	public final void onItemAction(BackupRecord record){
		// The main screen of ui.Main opens the app details of ui.App.
		Intent intent = new Intent(owner,owner instanceof torritix.toolkit.ui.Main.MainActivity ? torritix.toolkit.ui.App.AppInfoActivity.class : AppInfoActivity.class).putExtra("pkg",record.packageName);
		if (index == 1) {
			intent.putExtra("search",MainActivity.viewState.filterText);
			owner.startActivityForResult(intent,65536);
		}else {
			intent.putExtra("sclect_backup",true);
			owner.startActivityForResult(intent,196608);
		}
	}
}
