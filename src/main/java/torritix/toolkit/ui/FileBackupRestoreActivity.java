/*
 * Lists folders for file backup or restore and records which ones the user ticks. In backup mode
 * the list comes from the colon-separated "file_backup_list" preference. Clicks on a row check box
 * store its state under the row's tag.
 */
package torritix.toolkit.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import adapter.FileBackupAdapter;

import base.BaseActivity;

import java.util.Arrays;
import java.util.List;

import torritix.toolkit.R;

import storage.PathProvider;

public class FileBackupRestoreActivity extends BaseActivity implements View.OnClickListener {
	public FileBackupAdapter adapter;
	public List backupFiles;
	public boolean needsSetup = true;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_backup_restore);
		boolean isBackup = getIntent().getBooleanExtra("isBackup", true);
		Button ok = (Button) findViewById(R.id.positive), cancel = (Button) findViewById(R.id.negative);
		// needsSetup is true only on a fresh instance, so listeners and the path are set once.
		if (needsSetup) {
			needsSetup = false;
			ok.setOnClickListener(this);
			cancel.setOnClickListener(this);
			((TextView) findViewById(R.id.path)).setText(PathProvider.getBackupRoot());
		}
		List items = null;
		int textRes = R.string.backup_file;
		if (isBackup) {
			cancel.setText(R.string.remove);
			if (backupFiles == null) {
				// The default "DCIM:Download:Pictures" splits into three entries: DCIM, Download
				// and Pictures.
				backupFiles = Arrays.asList(PathProvider.prefs.getString(
						"file_backup_list", "DCIM:Download:Pictures").split(":"));
			}
			// In restore mode items stays null, so the adapter is given no list.
			items = backupFiles;
		} else {
			cancel.setText(R.string.delete);
			textRes = R.string.restore;
		}
		ok.setText(textRes);
		setTitle(textRes);
		if (adapter == null) {
			adapter = new FileBackupAdapter(getLayoutInflater(), items, this);
			((ListView) findViewById(R.id.list)).setAdapter(adapter);
		} else {
			adapter.items.clear();
			adapter.items = items;
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public final void onClick(View view) {
		int id = view.getId();
		if (id == R.id.cb) {
			CheckBox cb = (CheckBox) view;
			String tag = (String) view.getTag();
			// Each check box carries its folder name as its tag, which is the key into
			// checkedStates.
			adapter.checkedStates.put(tag, cb.isChecked());
		}
	}
	@Override
	public final Handler.Callback getCallback() {
		return null;
	}
}
