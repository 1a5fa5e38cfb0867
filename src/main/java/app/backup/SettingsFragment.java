/*
 * Settings screen backed by the "settings" preferences file. onCreate shows current values as
 * summaries and registers this fragment as a listener. A compression level edit is clamped and
 * written to PathProvider.prefs directly. display_time updates the shared BaseRecordView flag and
 * sets the activity result, and the change log item opens the change log. Other changes only
 * refresh the summary.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import torritix.toolkit.R;
import torritix.toolkit.ui.SettingsActivity;

import core.AppContext;
import views.BaseRecordView;
import storage.PathProvider;

public final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener{

	/**
	 * Always sets the summary. When flag is true it registers for changes, and for clicks only
	 * when the preference is exactly Preference, not a subclass such as EditTextPreference.
	 */
	public final void bindPreference(Preference preference,String summary,boolean flag){
		if (flag) {
			if (preference.getClass() == Preference.class) {
				preference.setOnPreferenceClickListener(this);
			}
			preference.setOnPreferenceChangeListener(this);
		}
		preference.setSummary(summary);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		pm.setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.pref_setting);
		pm.getSharedPreferences();
		Preference pref = findPreference("backup_ext");
		SharedPreferences pathPrefs = PathProvider.prefs;
		Resources resources = AppContext.resources;
		String def = resources.getString(R.string.default_backup_ext);
		// The summaries show values from PathProvider.prefs, with resource defaults.
		bindPreference(pref,pathPrefs.getString("backup_ext",def),true);
		pref = findPreference("compress_level");
		def = AppContext.resources.getString(R.integer.default_compress_level);
		bindPreference(pref,pathPrefs.getString("compress_level",def),true);
		((EditTextPreference)pref).setDialogTitle(R.string.compress_level_desc);
		pref = findPreference("change_log");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("display_time");
		pref.setOnPreferenceChangeListener(this);
		pref = findPreference("backup_self");
		// backup_self gets a fixed summary that includes the app name instead of its value.
		bindPreference(pref,getString(R.string.backup_self_summary,getString(R.string.AppName)),true);
	}
	@Override
	public final boolean onPreferenceChange(Preference preference,Object value){
		String newValue = null;
		boolean result = true;
		String key = preference.getKey();
		switch (key){
			case "compress_level":
				int level;
				// Unparsable input falls back to the default level. For example "25" becomes 19
				// and "0" becomes 1.
				try {
					level = Integer.parseInt(String.valueOf(value));
				}catch (Throwable e) {
					level = AppContext.resources.getInteger(R.integer.default_compress_level);
				}
				// Compression level is kept within 1..19
				if (level > 19) {
					level = 19;
				}else if (level < 1) {
					level = 1;
				}
				((EditTextPreference)preference).setText(newValue = String.valueOf(level));
				PathProvider.prefs.edit().putString("compress_level",newValue).apply();
				// Returning false stops the framework from storing the raw value, since the
				// clamped one is already set and saved.
				result = false;
				break;
			// backup_self accepts the change and keeps its fixed summary.
			case "backup_self": return true;
			case  "display_time":
				getActivity().setResult(Activity.RESULT_FIRST_USER);
				BaseRecordView.displayTime =(Boolean)value;
				return true;
		}
		// Other keys show the clamped value if one was made, and the new value as text otherwise.
		bindPreference(preference,newValue == null ? String.valueOf(value): newValue,false);
		return result;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference){
		String key = preference.getKey();
		switch (key){
			case "change_log":
				SettingsActivity.showChangeLog(getActivity(),false);break;
		}
		// Every click is reported as handled.
		return true;
	}

	@Override
	public final void onDestroy(){
		super.onDestroy();
	}
}
