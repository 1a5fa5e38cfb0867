package base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

import torritix.toolkit.R;

/**
 * The log dialog of a running task: titled, not closable until a finisher enables its button, and
 * showing each output line that onResult lets through.
 */
public class ProgressHelper {
	public final Activity activity;
	public AlertDialog dialog;
	public ScrollView scrollView;
	public TextView logView;

	public ProgressHelper(Activity activity) {
		this.activity = activity;
	}

	/** (Re)shows the dialog with the title and no lines. */
	public void showProgress(int titleRes) {
		if (dialog == null) {
			logView = new TextView(activity);
			logView.setTextIsSelectable(true);
			int padding = activity.getResources().getDimensionPixelOffset(R.dimen.interval_long);
			logView.setPadding(padding, padding, padding, padding);
			scrollView = new ScrollView(activity);
			scrollView.addView(logView);
			dialog = new AlertDialog.Builder(activity).setView(scrollView)
				.setPositiveButton(R.string.ok, null).create();
		}
		logView.setText("");
		dialog.setTitle(titleRes);
		dialog.setCancelable(false);
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/** Shows one output line of the task; runs on the main thread. */
	public final void showMessage(String line) {
		String text = onResult(line);
		if (text == null || logView == null)
			return;
		if (logView.length() > 0)
			logView.append("\n");
		logView.append(text);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/** The text shown for a line, or null to show nothing. */
	public String onResult(String line) {
		return line;
	}
}
