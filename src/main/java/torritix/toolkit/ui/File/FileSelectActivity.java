/*
 * Lets the user pick a file or, with "select_folder", a folder, starting from the "path" extra and
 * not going above "root_path". Each folder's entries are filtered by accept, sorted by compare and
 * put in the adapter under a "··" header row that goes up one level. selectedFile follows every
 * move, and going back climbs from it. OK returns the choice as "select_path" with
 * RESULT_FIRST_USER, and the path field with the reload action lets the user jump to a typed path.
 */
package torritix.toolkit.ui.File;

import files.FileViewHolder;
import files.FileListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import core.AppContext;

import ipc.BackupLocation;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import torritix.toolkit.R;
import torritix.toolkit.widget.AdaptiveIconView;

import app.backup.DialogClickListener;

import root.RootChecker;

final public class FileSelectActivity extends BaseActivity implements adapters.ItemClickListener, FileFilter, Comparator, View.OnClickListener {
	public String rootPath, initialPath;
	public FileListAdapter adapter;
	public boolean selectFolder;
	public File currentDir, selectedFile;

	/**
	 * Uses this activity as the filter, so only writable entries (and only folders in folder mode)
	 * are listed. A null listing, from an unreadable or non-directory path, gives an empty list.
	 * onCreate passes false because it sets currentDir itself and has nothing to clear.
	 */
	public final void loadDirectory(File directory, boolean modifyList) {
		File[] files = directory.listFiles(this);
		if (files == null) {
			adapter.items = Collections.<File> emptyList();
		} else {
			List list = Arrays.asList(files);
			Collections.sort(list, this);
			adapter.items = list;
		}

		if (modifyList) {
			adapter.clearSelection();
			currentDir = directory;
		}
	}

	@Override
	public final int compare(Object o1, Object o2) {
		File f1 = (File) o1;
		File f2 = (File) o2;
		boolean d1 = f1.isDirectory();
		boolean d2 = f2.isDirectory();
		// Directories sort after files: a file "b.txt" against a folder "A" gives -1, so the file
		// comes first. Two of the same kind compare by name ignoring case, so "apple" comes before
		// "Banana".
		return d1 && !d2 ? 1 : !d1 && d2 ? -1 : f1.getName().compareToIgnoreCase(f2.getName());
	}

	public final void navigateTo(File file) {
		// Anything that is not a regular file, including a path that does not exist, is loaded as
		// a folder and shown in the path field.
		if (!file.isFile()) {
			loadDirectory(file, true);
			if (selectFolder) showSelected(file);
			else setTitle(R.string.select_file_prompt);
			((TextView) findViewById(R.id.path)).setText(file.getPath());
		} else {
			showSelected(file);
		}
		// Set after showSelected, which relies on the old value to tell whether this is the first
		// selection.
		selectedFile = file;
	}

	@Override
	public final void onItemClick(widget.SimpleViewHolder holder) {
		if (holder != null) {
			// position 0 is taken by the header row
			int index = holder.getPosition() - 1;
			navigateTo((File) adapter.items.get(index));
		} else {
			// A null holder is the header row ("··"); with nothing chosen, going up starts from the
			// current folder.
			if (selectedFile == null) {
				selectedFile = currentDir;
			}
			// Moves to the parent of selectedFile, or closes the screen once the root is reached.
			onBackPressed();
		}
	}

	@Override
	public final Handler.Callback getCallback() {
		return null;
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_file_select_b);

		Intent intent = getIntent();
		selectFolder = intent.getBooleanExtra("select_folder", false);
		rootPath = intent.getStringExtra("root_path");

		RecyclerView list = findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		LayoutInflater inflater = getLayoutInflater();
		adapter = new FileListAdapter(inflater);
		adapter.setItemClickListener(this);
		View headerView = inflater.inflate(R.layout.item_file_b, list, false);
		FileViewHolder holder = new FileViewHolder(headerView);
		holder.icon = (AdaptiveIconView) headerView.findViewById(R.id.icon);
		holder.label = (TextView) headerView.findViewById(R.id.name);
		adapter.setHeaderView(headerView);
		holder.icon.setAdaptiveIconDrawable(R.drawable.ic_folder_outline);
		holder.label.setText("··");
		// the header row leads to the parent folder
		if (adapter.parentHolder != holder) {
			adapter.parentHolder = holder;
		}

		String path = intent.getStringExtra("path");
		initialPath = path;
		File directory = new BackupLocation(AppContext.storage.root, path);
		// Climbs until it reaches a real folder or the root path: a starting path that names a
		// file, such as a/b.txt, ends at folder a.
		while (!directory.isDirectory() && !directory.getPath().equals(rootPath)) {
			directory = directory.getParentFile();
		}
		currentDir = directory;
		((TextView) findViewById(R.id.path)).setText(directory.getPath());

		loadDirectory(directory, false);

		list.setAdapter(adapter);

		setTitle(selectFolder ? R.string.select_folder_prompt : R.string.select_file_prompt);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Item ids reuse the string resource ids, and onOptionsItemSelected matches on those same
		// ids.
		MenuItem item = menu.add(0, R.string.new_folder, 0, R.string.new_folder);
		item.setIcon(R.drawable.ic_plus);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0, R.string.reload, 0, R.string.reload);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(R.drawable.ic_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// If the path field was edited, the typed path is opened only when it starts with rootPath
		// and exists, and in folder mode a file opens its parent folder. Otherwise the field is
		// reset to the current folder. An unedited field just reloads the current folder.
		if (id == R.string.reload) {
			EditText path = findViewById(R.id.path);
			String source = path.getText().toString();
			String current = currentDir.getPath();
			if (!source.equals(current)) {
				if (source.startsWith(rootPath)) {
					File pathFile = new BackupLocation(AppContext.storage.root, source);
					if (pathFile.exists()) {
						if (selectFolder && pathFile.isFile()) {
							navigateTo(pathFile.getParentFile());
						} else {
							navigateTo(pathFile);
						}
						return true;
					}
				}
				path.setText(current);
			} else {
				loadDirectory(currentDir, true);
			}
			return true;
		} else if (id == R.string.new_folder) {
			EditText newFolder = new EditText(this);
			DialogClickListener listener = new DialogClickListener(this, newFolder, 1);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(newFolder).setTitle(R.string.new_folder)
					.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).create();
			dialog.show();
			// Keeps the keyboard open so the folder name can be typed at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			newFolder.setText("");
			RootChecker.applyDialogStyle(dialog);
			newFolder.requestFocus();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onStorageChanged() {
		// Skipped until onCreate has built the adapter, since currentDir is set at the same point.
		if (adapter != null) {
			loadDirectory(currentDir, true);
		}
	}

	public final void showSelected(File file) {
		String name = file.getName();
		TextView selected = findViewById(R.id.selected);

		// The label is made visible only on the first selection, while selectedFile is still null.
		if (this.selectedFile == null) selected.setVisibility(View.VISIBLE);

		// A file with an empty name, such as a filesystem root, is shown by its full path instead.
		selected.setText(getString(R.string.selected, TextUtils.isEmpty(name) ? file.getPath() : name));
	}

	@Override
	public final boolean accept(File file) {
		if (selectFolder && !file.isDirectory()) return false;
		else return file.canWrite();
	}

	@Override
	public final void onBackPressed() {
		// Back walks up one level from the current selection. At rootPath, or where there is no
		// parent, it falls through to the default back action.
		if (selectedFile != null && !rootPath.equals(selectedFile.getPath())) {
			File parent = selectedFile.getParentFile();
			if (parent != null) {
				navigateTo(parent);
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ok) {
			Intent intent = getIntent();
			// A new choice is returned only if it differs from the starting path. In file mode a
			// chosen folder shows a prompt and keeps the screen open. No choice, or an unchanged
			// one, returns plain RESULT_OK, the same as cancel.
			if (selectedFile != null && !selectedFile.getPath().equals(initialPath)) {
				if (!selectFolder && selectedFile.isDirectory()) {
					Toast.makeText(this, R.string.select_file_prompt, Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("select_path", selectedFile.getPath());
				setResult(Activity.RESULT_FIRST_USER, intent);
			} else {
				setResult(Activity.RESULT_OK);
			}
			finish();
		} else if (id == R.id.cancel) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
