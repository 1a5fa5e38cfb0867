package app.backup;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import torritix.toolkit.ui.FileSelectActivity;

import base.BaseActivity;
import fs.ExtendedFile;
import util.ErrorLog;

/**
 * Mode 0 edits a backup note and needs an AppInfoScreen, mode 2 updates the backup directory
 * structure for the main screen of ui.Main; any other mode makes a folder and needs a
 * FileSelectActivity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener{

	public final int mode;
	public final BaseActivity target;
	public final EditText input;

	@Override
	public final void onClick(DialogInterface dialog,int which){
		switch (mode) {
			case 0: {
				Object tag = input.getTag();

				// A tag that is not a JSONObject makes the click do nothing.
				if (tag instanceof JSONObject) {
					final JSONObject info = (JSONObject) tag;
					try {
						// The neutral button clears the note, and empty text also removes the key
						// instead of storing "".
						String note = which == DialogInterface.BUTTON_NEUTRAL? null : input.getText().toString();
						if (TextUtils.isEmpty(note)) {
							info.remove("note");
						}else {
							info.put("note",note);
						}
						((AppInfoScreen) target).refreshBackups(((AppInfoScreen) target).getIntent().getBooleanExtra("sclect_backup",false));
						((AppInfoScreen) target).appInfo.saveBackupInfo();
					}catch (JSONException e) {
						ErrorLog.logError(e);
					}
				}
				return;
			}
			case 2: {
				// "Update backup directory structure" of the main screen of ui.Main, for the folder typed
				((torritix.toolkit.ui.Main.MainActivity) target).updateBackupDirectoryStructure(input.getText().toString());
				return;
			}
			default:{
				String name = input.getText().toString();
				// An empty name is ignored; otherwise the folder is made and the current directory
				// listed again.
				if (!"".equals(name)) {
					File currentDir = target instanceof FileSelectActivity ? ((FileSelectActivity) target).currentDir : ((torritix.toolkit.ui.File.FileSelectActivity) target).currentDir;
					((ExtendedFile) currentDir).getChildFile(name).mkdirs();
					target.onStorageChanged();
				}return;
			}
		}	}

	public DialogClickListener(BaseActivity activity,EditText editText,int type){
		mode = type;
		target = activity;
		input = editText;
	}
}
