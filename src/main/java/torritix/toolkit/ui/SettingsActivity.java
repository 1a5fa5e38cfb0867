/*
 * Hosts the settings fragment and reads the change log from the app's assets into a dialog;
 * whether the dialog shows depends on whether it is called after an update.
 */
package torritix.toolkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import torritix.toolkit.R;

import app.backup.SettingsFragment;
import util.ErrorLog;
import util.IoUtils;

/**
 * Hosts the settings (SettingsFragment); also shows the change log.
 */
public final class SettingsActivity extends Activity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		// On re-creation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	/**
	 * Shows assets/change_log.txt; after an update (afterUpdate) only when there is one.
	 */
	public static void showChangeLog(Activity activity, boolean afterUpdate)
	{
		String text = "";
		InputStream in = null;
		try
		{
			in = activity.getAssets().open("change_log.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			text = out.toString("utf-8");
		}
		catch (Throwable e)
		{
			// After an update, a missing or unreadable log is not written to the error log, and
			// the text stays empty.
			if (!afterUpdate)
				ErrorLog.logError(e);
		}
		finally
		{
			IoUtils.closeQuietly(in);
		}
		// When the user asks for it, the dialog shows even with empty text.
		if (afterUpdate && text.isEmpty())
			return;
		new AlertDialog.Builder(activity).setTitle(R.string.change_log).setMessage(text)
			.setPositiveButton(R.string.ok, null).show();
	}
}
