/*
 * Fills one app row from a BackupRecord. It loads the icon and the enabled state once and caches
 * both on the record, so later binds of the same record reuse them.
 */
package views;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import torritix.toolkit.R;

import backup.BackupRecord;
import core.AppContext;
import storage.PathProvider;
import util.ErrorLog;

/**
 * Draws a BackupRecord into a row: icon, label, package and, with displayTime, the last backup
 * time. A frozen app's icon is dimmed; the record's enabledState caches it (-1 = look again).
 */
public class BaseRecordView {
	/**
	 * Read once when the class loads, so PathProvider.prefs must be set before first use, and a
	 * later change of the setting is not seen here.
	 */
	public static boolean displayTime = PathProvider.prefs.getBoolean("display_time", true);

	public final View root;
	public final ImageView icon;
	public final TextView name;
	public final TextView summary;

	public BaseRecordView(View root) {
		this.root = root;
		icon = root.findViewById(R.id.icon);
		name = root.findViewById(R.id.name);
		summary = root.findViewById(R.id.summary);
	}

	public String describe(BackupRecord record) {
		return record.appName == null ? record.packageName : record.appName;
	}

	public void bind(BackupRecord record) {
		if (record.icon == null) {
			if (record.applicationInfo != null)
				record.icon = record.applicationInfo.loadIcon(root.getContext().getPackageManager());
			else {
				// One default icon is loaded and shared by every record without application info.
				if (BackupRecord.DEFAULT_ICON == null)
					BackupRecord.DEFAULT_ICON = root.getContext().getDrawable(android.R.drawable.sym_def_app_icon);
				record.icon = BackupRecord.DEFAULT_ICON;
			}
		}
		if (record.enabledState == -1) {
			// Set to 0 before asking. An uninstalled app, a missing checker or a failed call then
			// leaves 0, and the next bind does not ask again.
			record.enabledState = 0;
			if (record.installed && AppContext.stateChecker != null) {
				try {
					record.enabledState = AppContext.stateChecker.getEnabledState(AppContext.userId, record.packageName);
				} catch (Throwable e) {
					ErrorLog.logError(e);
				}
			}
		}
		icon.setImageDrawable(record.icon);
		icon.setImageAlpha(record.enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ? 0x60 : 0xff);
		name.setText(describe(record));
		String text = record.packageName;
		// Date reads the value as milliseconds; 0 or less means no backup and no time line.
		if (displayTime && record.lastBackupTime > 0)
			text += "\n" + DateFormat.getDateTimeInstance().format(new Date(record.lastBackupTime));
		summary.setText(text);
	}
}
