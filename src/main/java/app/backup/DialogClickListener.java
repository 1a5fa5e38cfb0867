package app.backup;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import torritix.toolkit.ui.AppInfoActivity;
import torritix.toolkit.ui.FileSelectActivity;

import base.BaseActivity;
import fs.MenuAction;
import util.AppState;

/**
 * Mode 0 edits a backup note and needs an AppInfoActivity; any other mode makes a folder and needs
 * a FileSelectActivity.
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
						((AppInfoActivity) target).refreshBackups(((AppInfoActivity) target).getIntent().getBooleanExtra("sclect_backup",false));
						((AppInfoActivity) target).appInfo.saveBackupInfo();
					}catch (JSONException e) {
						AppState.logError(e);
					}
				}
				return;
			}
			default:{
				String name = input.getText().toString();
				// An empty name is ignored; otherwise the folder is made and the current directory
				// listed again.
				if (!"".equals(name)) {
					FileSelectActivity activity =(FileSelectActivity)target;
					((MenuAction) activity.currentDir).getChildFile(name).mkdirs();
					activity.listDirectory(activity.currentDir);
				}return;
			}
		}	}

	public DialogClickListener(BaseActivity activity,EditText editText,int type){
		mode = type;
		target = activity;
		input = editText;
	}
}
