/*
 * Previews a typed color as the background of a dialog. The clicked view's tag holds the EditText,
 * and the EditText's tag holds the dialog. Plain text is looked up as a color name in the app's
 * own package; text starting with @ or ? is parsed as a resource reference. Names that do not
 * resolve change nothing, and any failure is logged.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;


import util.ErrorLog;

public final class ColorPreviewClickListener implements View.OnClickListener{

	public final MainScreen activity;

	public ColorPreviewClickListener(MainScreen activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View view){
		try {
			EditText editText = (EditText) view.getTag();
			String text = editText.getText().toString();
			String defPkg;
			String type;
			if (!text.startsWith("@") && !text.startsWith("?")) {
				defPkg = activity.getPackageName();
				type = "color";
			}
			else {
				// Reference of the form @[package:]type/name or ?[package:]type/name
				int index = text.indexOf('/');
				// For example, "@android:color/white" gives package "android",
				// type "color", name "white".
				type = text.substring(1,index);
				// A colon inside the type part splits off an explicit package; without one, the
				// app's own package is used.
				int colonIndex = type.indexOf(':');
				if (colonIndex > 0) {
					defPkg = type.substring(0,colonIndex);
					type = type.substring(colonIndex + 1);
				}else {
					defPkg = activity.getPackageName();
				}
				text = text.substring(index + 1);
			}
			Context context = activity;
			Resources res = context.getResources();
			int id = res.getIdentifier(text,type,defPkg);
			// getIdentifier returns 0 for an unknown name, so the dialog is left as it is.
			if (id == 0) {
				return;
			}
			int color;
			// Attribute references are resolved through the activity theme and fall back to
			// transparent when unset; other types are read directly as colors.
			if ("attr".equals(type)) {
				TypedArray typedArray = context.obtainStyledAttributes(new int[]{id});
				color = typedArray.getColor(0,Color.TRANSPARENT);
				typedArray.recycle();
			}else {
				color = res.getColor(id);
			}
			AlertDialog dialog = (AlertDialog)editText.getTag();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		}catch (Throwable e) {
			ErrorLog.logError(e);
		}
	}
}
