/*
 * Lets the user browse directories and pick a file or folder, returning it as "select_path".
 * onCreate opens at the "path" extra under AppContext.storage.root and moves up to the nearest
 * existing directory. Each listing passes through accept and is ordered by compare. Taps on rows
 * call navigateTo, which updates selectedFile and the shown directory. The ".." header row and
 * back press climb upward until rootPath. The OK button returns result 1 with the choice, or -1
 * when nothing changed.
 */
package torritix.toolkit.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.DialogClickListener;

import adapter.FileListAdapter;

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

import root.RootChecker;

public final class FileSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		FileFilter, Comparator, View.OnClickListener {
	/**
	 * rootPath is the highest directory the user may climb to; initialPath is the starting
	 * selection, and choosing it again counts as no change.
	 */
	public String rootPath, initialPath;
	/**
	 * Last chosen file or directory; null until the user picks something.
	 */
	public File selectedFile;
	public File currentDir;
	public FileListAdapter fileAdapter;
	/**
	 * True when only folders may be chosen; then only directories are listed.
	 */
	public boolean folderMode;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_select);
		Intent i = getIntent();
		folderMode = i.getBooleanExtra("select_folder", false);
		rootPath = i.getStringExtra("root_path");
		initialPath = i.getStringExtra("path");
		File initialDir = new BackupLocation(AppContext.storage.root, initialPath);
		// Climbs parents until a directory exists or rootPath is reached, so "x/a/b/missing" opens
		// at "x/a/b".
		while (!initialDir.isDirectory() && !initialDir.getPath().equals(rootPath)) {
			initialDir = initialDir.getParentFile();
		}
		currentDir = initialDir;
		((TextView) findViewById(R.id.path)).setText(initialDir.getPath());
		List list = Arrays.asList(initialDir.listFiles(this));
		Collections.sort(list, this);
		LayoutInflater inflater = getLayoutInflater();
		fileAdapter = new FileListAdapter(inflater, list);
		// The header row, labelled "··", lies outside the adapter; tapping it runs the non-File
		// branch of onItemClick.
		View header = inflater.inflate(R.layout.item_file, null, false);
		ImageView icon = (ImageView) header.findViewById(R.id.icon);
		TextView name = (TextView) header.findViewById(R.id.name);
		icon.setImageResource(R.drawable.ic_folder_outline);
		name.setText("··");
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setHeaderDividersEnabled(true);
		listView.addHeaderView(header);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(this);
		setTitle(folderMode ? R.string.select_folder_prompt : R.string.select_file_prompt);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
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
		switch (item.getItemId()) {
			case R.string.new_folder:
			EditText edittext = new EditText(this);
			DialogClickListener lis = new DialogClickListener(this, edittext, 1);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(edittext)
					.setTitle(R.string.new_folder).setPositiveButton(R.string.ok, lis)
					.setNegativeButton(R.string.cancel, null).create();
			dialog.show();
			edittext.setText("");
			RootChecker.applyDialogStyle(dialog);return true;
			case R.string.reload:
			listDirectory(currentDir);return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	public final void listDirectory(File parent) {
		List files = Arrays.asList(parent.listFiles(this));
		Collections.sort(files, this);
		fileAdapter.items = files;
		// notifyDataSetInvalidated makes the list redraw fully with the new array. currentDir is
		// updated so that reload and onStorageChanged relist the same place.
		fileAdapter.notifyDataSetInvalidated();
		currentDir = parent;
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if (object instanceof File) {
			navigateTo((File) object);
		} else {
			// The header row selects the current directory if nothing was chosen, so the back step
			// below moves to its parent.
			if (selectedFile == null)
				selectedFile = currentDir;
			onBackPressed();
		}
	}
	public final void navigateTo(File dir) {
		// A directory is listed and selected. A file is only selected and named in the title, and
		// the listing stays where it is.
		if (dir.isDirectory()) {
			listDirectory(dir);
			if (folderMode) {
				setTitle(getString(R.string.selected, dir.getName()));
			} else {
				setTitle(R.string.select_file_prompt);
			}
			((TextView) findViewById(R.id.path)).setText(dir.getPath());
		} else {
			setTitle(getString(R.string.selected, dir.getName()));
		}
		selectedFile = dir;
	}
	@Override
	public final void onBackPressed() {
		File parent;
		// Back moves to the selection's parent until the selection is rootPath; with no selection,
		// or at rootPath, the activity closes normally.
		if (selectedFile != null && !rootPath.equals(selectedFile.getPath())
				&& (parent = selectedFile.getParentFile()) != null) {
			navigateTo(parent);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.ok:
			Intent i = getIntent();
			String path;
			// Picking nothing or the starting path returns -1. rootPath itself is refused with a
			// toast, and a directory is refused unless folderMode is on.
			if (selectedFile == null || (path = selectedFile.getPath()).equals(initialPath)) {
				setResult(-1);
			} else {
				if (path.equals(rootPath)) {
					Toast.makeText(this, R.string.not_recommend_using_root_directory,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (folderMode || !selectedFile.isDirectory()) {
					i.putExtra("select_path", selectedFile.getPath());
					setResult(1, i);
				} else {
					Toast.makeText(this, R.string.select_file_prompt, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			finish();break;
			case R.id.cancel:
			setResult(-1);
			finish();break;
		}
	}
	@Override
	public final boolean accept(File path) {
		// Outside folder mode every entry passes.
		return !folderMode || path.isDirectory();
	}
	@Override
	public final int compare(Object object1, Object object2) {
		File o1 = (File) object1;
		File o2 = (File) object2;
		boolean o1d = o1.isDirectory(), o2d = o2.isDirectory();
		// Files sort before directories, and each group is ordered by name ignoring case. For
		// example, "b.txt" comes before folder "A".
		return o1d && !o2d ? 1 : !o1d && o2d ? -1 : o1.getName().compareToIgnoreCase(o2.getName());
	}
	@Override
	public final Handler.Callback getCallback() {
		return null;
	}
	@Override
	public final void onStorageChanged() {
		// Storage changes before onCreate has built the adapter are ignored; afterwards the
		// current directory is relisted.
		if (fileAdapter != null)
			listDirectory(currentDir);
	}
}
