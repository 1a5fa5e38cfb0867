/*
 * Handles the root permission explanation dialog. The positive button removes
 * show_root_permission_desc, stores show_app_description as 1 and continues to the main screen;
 * any other button finishes the splash activity.
 */
package app.backup;

import android.content.DialogInterface;

import torritix.toolkit.ui.SplashActivity;

import core.AppContext;

public final class RootPermissionListener implements DialogInterface.OnClickListener{

	public final SplashActivity activity;

	public RootPermissionListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which){
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AppContext.appPrefs
				.edit()
				.remove("show_root_permission_desc")
				.putInt("show_app_description",1)
				.apply();
			activity.proceedToMain();
		}else {
			activity.finish();
		}
	}
}
