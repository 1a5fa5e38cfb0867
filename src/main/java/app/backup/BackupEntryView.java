/*
 * Row view for a backup record, described by its app name followed by its version name and code.
 */
package app.backup;

import android.view.View;

import views.BaseRecordView;

import backup.BackupRecord;

public final class BackupEntryView extends BaseRecordView{

	@Override
	public final String describe(BackupRecord info){
		// For example appName "Foo", versionName "1.2" and versionCode 12 give "Foo 1.2(12)".
		return info.appName + String.format(" %s(%s)", info.versionName,info.versionCode);
	}

	public BackupEntryView(View root) {
		super(root);
	}
}
