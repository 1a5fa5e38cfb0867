package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import torritix.toolkit.R;


/**
 * The backups of one app (entries of its backupList), newest first, with their notes; the manage
 * button of a row carries the entry as tag.
 */
public class BackupListAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	public JSONArray allBackups;
	public JSONArray visibleBackups;
	public View.OnClickListener manageListener;
	/** Shown for a backup without a note (null: nothing). */
	public static String noNoteText;
	public String packageName;

	public BackupListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** Keeps the entries whose note contains the text, ignoring case; "" keeps all. */
	public void filter(String text) {
		if (text.isEmpty() || allBackups == null) {
			visibleBackups = allBackups;
		} else {
			visibleBackups = new JSONArray();
			text = text.toLowerCase();
			for (int i = 0; i < allBackups.length(); i++) {
				JSONObject entry = allBackups.optJSONObject(i);
				if (entry.optString("note").toLowerCase().contains(text))
					visibleBackups.put(entry);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleBackups == null ? 0 : visibleBackups.length();
	}

	@Override
	public Object getItem(int position) {
		return visibleBackups.optJSONObject(getCount() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_backup, parent, false);
			view.findViewById(R.id.manage).setOnClickListener(manageListener);
		}
		JSONObject entry = (JSONObject) getItem(position);
		String title = DateFormat.getDateTimeInstance().format(new Date(entry.optLong("backupTime")));
		if (entry.has("versionName"))
			title += "  " + entry.optString("versionName") + "(" + entry.optInt("versionCode") + ")";
		((TextView) view.findViewById(R.id.name)).setText(title);
		((TextView) view.findViewById(R.id.summary)).setText(entry.optString("note", noNoteText));
		view.findViewById(R.id.manage).setTag(entry);
		return view;
	}
}
