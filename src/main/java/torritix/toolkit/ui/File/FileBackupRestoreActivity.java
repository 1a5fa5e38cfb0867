/*
 * Shows a list of folder names for a backup or restore screen, with the mode taken from the
 * "isBackup" intent extra (backup when absent). In backup mode the names come from the
 * colon-separated "file_backup_list" preference, and in restore mode the adapter gets no list.
 * Button listeners and the backup-root label are set only while firstLaunch is true. Later calls
 * reuse the adapter and swap its items. Checkbox clicks store each row's checked state under its
 * tag name.
 */
package torritix.toolkit.ui.File;

import adapter.FileBackupAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import base.BaseActivity;

import java.util.Arrays;
import java.util.List;

import torritix.toolkit.R;
import storage.PathProvider;

public class FileBackupRestoreActivity extends BaseActivity implements View.OnClickListener {
	public boolean firstLaunch = true;
	public List backupPaths;
	public FileBackupAdapter adapter;

	@Override
	public final Handler.Callback getCallback() {
		return null;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_backup_restore);

		boolean isBackup = getIntent().getBooleanExtra("isBackup", true);
		Button positive = findViewById(R.id.positive);
		Button negative = findViewById(R.id.negative);
		if (firstLaunch) {
			firstLaunch = false;
			positive.setOnClickListener(this);
			negative.setOnClickListener(this);

			TextView path = findViewById(R.id.path);
			path.setText(PathProvider.getBackupRoot());
		}

		// Stays null in restore mode, so the adapter is built or refilled with a null list there.
		List paths = null;
		int label;
		if (isBackup) {
			negative.setText(R.string.remove);
			label = R.string.backup_file;
			if ((paths = backupPaths) == null) {
				// Parsed once and cached: the default "DCIM:Download:Pictures" splits into three
				// names, DCIM, Download and Pictures.
				backupPaths = paths = Arrays.asList(PathProvider.prefs.getString("file_backup_list", "DCIM:Download:Pictures").split(":"));
			}
		} else {
			negative.setText(R.string.delete);
			label = R.string.restore;
		}
		positive.setText(label);
		setTitle(label);

		FileBackupAdapter adapter = this.adapter;
		if (adapter == null) {
			adapter = new FileBackupAdapter(getLayoutInflater(), paths, this);
			this.adapter = adapter;
			ListView list = findViewById(R.id.list);
			list.setAdapter(this.adapter);
		} else {
			adapter.items.clear();
			adapter.items = paths;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		// Only the row checkboxes are handled here; clicks on the positive and negative buttons
		// match no branch and do nothing.
		if (view.getId() == R.id.cb) {
			CheckBox checkbox = (CheckBox) view;
			String name = (String) view.getTag();
			adapter.checkedStates.put(name, checkbox.isChecked());
		}
	}
}
