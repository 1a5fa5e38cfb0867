package widget;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import org.json.JSONObject;

import backup.BackupRecord;

/**
 * Title of the parts dialog of ui.App.AppInfoActivity: the backup's version after the name, in red
 * when it differs from the installed version.
 */
public final class AppInfoBinder {
	public static void bindTitle(BackupRecord record, SpannableStringBuilder title, boolean showTime,
			boolean changed, JSONObject backup) {
		int start = title.length();
		title.append(String.format(" %s(%s)", backup.optString("versionName"), backup.optInt("versionCode")));
		if (changed) title.setSpan(new ForegroundColorSpan(Color.RED), start, title.length(), 0);
	}
}
