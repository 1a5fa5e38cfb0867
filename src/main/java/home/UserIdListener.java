package home;

import android.content.DialogInterface;
import android.os.Process;
import android.os.UserManager;
import android.widget.EditText;

import core.AppContext;
import util.ErrorLog;

import torritix.toolkit.ui.Main.MainActivity;

/**
 * OK of the rename dialog of ui.Main.MainActivity's user id: gives the current user the name typed
 * (through the user manager) and shows it.
 */
public final class UserIdListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final EditText editText;
	public final String oldName;

	public UserIdListener(MainActivity activity, EditText editText, String oldName) {
		this.activity = activity;
		this.editText = editText;
		this.oldName = oldName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String name = editText.getText().toString();
		if (name.isEmpty() || name.equals(oldName)) return;
		try {
			UserManager users = activity.getSystemService(UserManager.class);
			// The app's own user is renamed through the call for the calling user.
			if (AppContext.userId == Process.myUserHandle().getIdentifier()) users.setUserName(name);
			else users.setUserName(AppContext.userId, name);
			activity.setUserIdText(null);
		} catch (Throwable e) {
			ErrorLog.logError(e);
		}
	}
}
