/*
 * Builds the list of app records shown to the user by merging packages that have backups under the
 * backup root with installed packages, then sorting and filtering that list. startLoad hands the
 * loader to the shared executor, where run calls loadApps. With an empty filterText, loadApps
 * rebuilds installedApps from shell scans of the backup directories and from the package list;
 * otherwise it only narrows installedApps into displayedApps. Records live in the static entries
 * map keyed by package name, so every loader reuses and updates the same record objects. The sort
 * settings are static fields read by compare, and sortList skips sorting while sortStamp and
 * sortedReverse still match them.
 */
package backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import core.AppContext;
import ipc.BackupLocation;
import ipc.ShellSession;
import ipc.StorageEnvironment;
import util.ErrorLog;
import storage.PathProvider;
import sort.SortOrder;
import util.IoUtils;

public class AppInfoLoader implements Runnable, Comparator {
	public static final PackageManager packageManager = AppContext.context.getPackageManager();
	
	public final ArrayList installedApps;
	public final ArrayList displayedApps;
	/**
	 * Package name to BackupRecord, shared by all loaders, so a record is created once and then
	 * updated in place on later loads.
	 */
	public static final HashMap entries = new HashMap();
	
	public LoadListener loadListener;
	
	public static final SortOrder sortComparator = new SortOrder(1);
	/**
	 * 1 orders by install time, 2 by update time, 3 by last backup time, and any other value,
	 * including the initial -1, by app label.
	 */
	public static int sortMode = -1;
	public static boolean reverseOrder;
	
	/**
	 * True only while the filter loop in loadApps is running.
	 */
	public volatile boolean loading;
	
	public volatile String filterText;
	
	public static final Collator collator = Collator.getInstance(Locale.getDefault());
	
	/**
	 * Holds the sortMode the list was last sorted with; code that changes record data sets it to
	 * -1 to mark the order stale.
	 */
	public int sortStamp;
	public boolean sortedReverse;
	
	public AppInfoLoader() {
		installedApps = new ArrayList();
		displayedApps = new ArrayList();
		filterText = "";
		sortStamp = -1;
		// Starts as the opposite of reverseOrder so that the first sortList call can never match
		// and always sorts.
		sortedReverse = !reverseOrder;
	}
	
	@Override //: Comparator
	public final int compare(Object first, Object second) {
		BackupRecord obj1 = ((BackupRecord) first);
		BackupRecord obj2 = ((BackupRecord) second);
		
		int result = 0;
		long val1 = 0;
		long val2 = 0;
		
		switch(sortMode) {
			case 1:
				// The time only counts for an installed app; otherwise it stays 0, so those
				// records tie with each other and sort after any record with a time.
				if(obj1.installed) {
					val1 = obj1.creationTime;
				}
				if(obj2.installed) {
					val2 = obj2.creationTime;
				}
				if(val1 != val2) {
					result = val1 <= val2 ? 1 : -1;
				}
				break;
			case 2:
				if(obj1.installed) {
					val1 = obj1.updateTime;
				}
				if(obj2.installed) {
					val2 = obj2.updateTime;
				}
				if(val1 != val2) {
					result = val1 <= val2 ? 1 : -1;
				}
				break;
			case 3:
				val1 = obj1.lastBackupTime;
				val2 = obj2.lastBackupTime;
				if(val1 != val2) {
					// Same newest-first rule for backup times; equal times fall through to the
					// label comparison.
					result = val1 > val2 ? -1 : 1;
				}
				if(result != 0) {
					// A record with no backup time returns before the reversal below, so it is
					// placed after the other record even in reverse order.
					if(val1 == 0 || val2 == 0) {
						return result;
					}
					break;
				}
				result = collator.compare(obj1.appName, obj2.appName);
				break;
			default:
				result = collator.compare(obj1.appName, obj2.appName);
				break;
		}
		
		// Applies to every result except the early return in case 3.
		if(reverseOrder) {
			result = -result;
		}
		
		return result;
	}
	
	/**
	 * Requires a listener, because loadApps reports every finished load through it; the load
	 * itself runs on the executor, not the caller's thread.
	 */
	public void startLoad() {
		if(loadListener == null) {
			throw new NullPointerException("LoadAppUtils.onLoadFinish is null");
		}
		AppContext.executor.execute(this);
	}
	
	/**
	 * True until one unfiltered load completes; while true, backup directories without .BackupInfo
	 * are scanned and all app info is refilled.
	 */
	public boolean firstLoad = true;
	public boolean scanBackups = true;
	/**
	 * When false, only packages with backups are listed and the filter also matches backup notes.
	 */
	public boolean listInstalled = true;

	public void loadApps() throws RemoteException {
		HashMap entries = AppInfoLoader.entries;
		
		ArrayList displayed = displayedApps;
		ArrayList all = this.installedApps;
		
		// A non-empty filter works only on the already loaded list and runs no shell scan.
		if(!"".equals(this.filterText)) {
			loading = true;
			// Sorting first keeps displayed in sorted order, since the filter copies records in
			// list order.
			sortList(all);
			String filter = this.filterText.toLowerCase();
			// filter again as long as the text changed while filtering
			while(true) {
				displayed.clear();
				for(BackupRecord record : (ArrayList<BackupRecord>) all) {
					if(!record.appName.toLowerCase().contains(filter) && !record.packageName.toLowerCase().contains(filter)) {
						// Notes are searched only in backup-only mode; otherwise a record matches
						// by label or package name alone.
						if(!this.listInstalled) {
							JSONArray backups = record.backups;
							if(backups != null) {
								int size = backups.length();
								for(int idx = 0; idx < size; idx++) {
									String note = record.backups.optJSONObject(idx).optString("note");
									if(note != null && note.toLowerCase().contains(filter)) {
										displayed.add(record);
										break;
									}
								}
							}
						}
						continue;
					}
					displayed.add(record);
				}
				// filterText is volatile and can change from another thread during the pass; a
				// changed value starts another pass with the new text.
				String current = this.filterText.toLowerCase();
				if(filter.equals(current)) {
					loading = false;
					break;
				}
				filter = current;
			}
		} else {
			// The unfiltered path rebuilds the full list from scratch on every call.
			all.clear();
			// Ends up holding the package names whose manifest was read, so the installed-package
			// loop can skip those records.
			ArrayList backupPackages = new ArrayList();
			if(this.scanBackups) {
				// For each directory under the backup root, test -f succeeds when .BackupInfo
				// exists and find then does not run, leaving files empty; otherwise find lists
				// archives whose names start with digits and a dash.
				if(firstLoad) {
					ArrayList dirs = new ArrayList();
					ShellSession shellSession = EnvironmentInstaller.createShell();
					shellSession.output = dirs;
					shellSession.command("find '" + PathProvider.getBackupRoot() + "/'* -maxdepth 0 -type d 2>/dev/null");
					shellSession.execute();
					if(!dirs.isEmpty()) {
						ArrayList files = new ArrayList();
						ArrayList times = new ArrayList();
						ListIterator listIterator = dirs.listIterator();
						while(listIterator.hasNext()) {
							String path = (String) listIterator.next();
							// Escapes single quotes for the shell: a ' becomes '\'' inside the
							// quoted path.
							String quotedPath = path.replace("'", "'\\''");
							ShellSession fileShell = EnvironmentInstaller.createShell();
							fileShell.output = files;
							fileShell.command("test -f '" + quotedPath + "/.BackupInfo' || find '" + quotedPath
									+ "' -maxdepth 1 -type f -name '[0-9]*-*.tar*' 2>/dev/null");
							fileShell.execute();
							if(!files.isEmpty()) {
								String packageName = cutPathName(0, path);
								// Skips "path/" so the text up to the next dash is the time: path
								// "/b/com.x" gives idx 9, and "/b/com.x/1700-data.tar" yields
								// "1700".
								int idx = path.length() + 1;
								for(String file : (ArrayList<String>) files) {
									int end = file.indexOf('-', idx);
									if(end > 0) {
										try {
											// A prefix that is not a number throws and is logged;
											// the file is then ignored, and repeated times are
											// kept once.
											Long time = Long.valueOf(file.substring(idx, end));
											if(!times.contains(time)) {
												times.add(time);
											}
										} catch (Throwable e) {
											ErrorLog.logError(e);
										}
									}
								}
								if(!times.isEmpty()) {
									Collections.sort(times, sortComparator);
									BackupRecord record = (BackupRecord) entries.get(packageName);
									if(record == null) {
										record = new BackupRecord(packageName);
										entries.put(packageName, record);
									} else {
										// Existing backups are dropped so that the record holds
										// only the times found in this scan.
										record.backups = null;
									}
									for(Long time : (ArrayList<Long>) times) {
										record.addBackup(time, false);
									}
									record.saveBackupInfo();
									times.clear();
								}
								files.clear();
							}
						}
						dirs.clear();
					}
				}
				// Second scan: every .BackupInfo file one level below the backup root names a
				// package that has backups.
				ShellSession shellSession1 = EnvironmentInstaller.createShell();
				shellSession1.command("find '" + PathProvider.getBackupRoot()
						+ "/'*/ -type f -maxdepth 1 -name '.BackupInfo' 2>/dev/null");
				shellSession1.output = backupPackages;
				shellSession1.execute();
				if(!backupPackages.isEmpty()) {
					byte[] bytes = new byte[1024];
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					ListIterator listIterator = backupPackages.listIterator();
					InputStream inputStream = null;
					// While listInstalled is true these keep their start values; the
					// installed-package loop later sets the real values for packages that are
					// installed.
					boolean userApp = true;
					boolean installed = false;
					while(listIterator.hasNext()) {
						String path = (String) listIterator.next();
						// Level 1 skips the file name: "/b/com.x/.BackupInfo" gives "com.x".
						String packageName = cutPathName(1, path);
						// Replacing the path with the package name is what makes the contains
						// check in the installed loop work.
						listIterator.set(packageName);
						BackupRecord backupRecord = (BackupRecord) entries.get(packageName);
						// The manifest is read again on the first load or whenever the record has
						// none.
						if(firstLoad || backupRecord == null || backupRecord.manifest == null) {
							try {
								StorageEnvironment storage = AppContext.storage;
								inputStream = new BackupLocation(storage.root, path).openStream();
								while(true) {
									int n = inputStream.read(bytes);
									if(n <= 0) {
										break;
									}
									byteArrayOutputStream.write(bytes, 0, n);
								}
								JSONObject manifest = new JSONObject(byteArrayOutputStream.toString("utf-8"));
								if(backupRecord == null) {
									backupRecord = new BackupRecord(packageName);
									entries.put(packageName, backupRecord);
								}
								backupRecord.loadManifest(manifest);
							} catch (Throwable e) {
								ErrorLog.logError(new Throwable(path, e));
								// A record whose manifest cannot be read or parsed is left out of
								// the backups; an installed one is still listed by the loop below.
								// The finally block still resets the buffer.
								listIterator.remove();
								continue;
							} finally {
								byteArrayOutputStream.reset();
								IoUtils.closeQuietly(inputStream);
							}
						}
						if(!this.listInstalled) {
							PackageInfo packageInfo;
							try {
								packageInfo = AppContext.stateChecker.getPackageInfo(AppContext.userId, backupRecord.packageName);
								if(packageInfo != null) {
									userApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM;
									// fillAppInfo stores lastUpdateTime in updateTime, so a later
									// update time means the package changed since its info was
									// filled.
									if(packageInfo.lastUpdateTime > backupRecord.updateTime || firstLoad) {
										// Label and times change in fillAppInfo, so the current
										// order is marked stale.
										sortStamp = -1;
										fillAppInfo(backupRecord, packageInfo);
									}
									installed = true;
								}
							} catch (Throwable e) {
								// A failed lookup is treated the same as a package that is not
								// installed.
								packageInfo = null;
							}
							if(packageInfo == null) {
								userApp = true;
								installed = false;
							}
						}
						backupRecord.installed = installed;
						backupRecord.userApp = userApp;
						all.add(backupRecord);
					}
					IoUtils.closeQuietly(byteArrayOutputStream);
				} else {
					// Null tells the installed loop that no package has a readable backup
					// manifest, so it skips the contains check.
					backupPackages = null;
				}
			}
			if(this.listInstalled) {
				List packages = AppContext.stateChecker.getInstalledPackages(AppContext.userId).getList();
				boolean showSystem = AppContext.appPrefs.getBoolean("display_system_app", false);
				String selfPackage = AppContext.context.getPackageName();
				for(PackageInfo packageInfo : (List<PackageInfo>) packages) {
					String packageName = packageInfo.packageName;
					boolean userApp;
					if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
						userApp = true;
					} else {
						userApp = false;
					}
					// System apps are hidden unless display_system_app is set, the "android"
					// package is always hidden, and so is this app's own package.
					if(!userApp && (!showSystem || packageName.equals("android")) || selfPackage.equals(packageName)) {
						continue;
					}
					BackupRecord record = (BackupRecord) entries.get(packageName);
					if(record == null) {
						record = new BackupRecord(packageName);
						entries.put(packageName, record);
						this.sortStamp = -1;
						fillAppInfo(record, packageInfo);
					} else if(packageInfo.lastUpdateTime > record.updateTime || firstLoad) {
						this.sortStamp = -1;
						fillAppInfo(record, packageInfo);
					}
					record.installed = true;
					record.userApp = userApp;
					// A package already added from its backup manifest is not added a second time.
					if(backupPackages != null && backupPackages.contains(record.packageName)) {
						continue;
					}
					if(firstLoad && scanBackups) {
						record.loadManifest(null);
					}
					all.add(record);
				}
			}
			// A change in list size marks the order stale even when no record info was refilled.
			if(displayed.size() != all.size()) {
				sortStamp = -1;
			}
			// displayed is replaced only when sortList reports that it sorted.
			if(sortList(all)) {
				displayed.clear();
				displayed.addAll(all);
			}
			firstLoad = false;
		}
		this.loadListener.onLoadFinished();
	}
	
	/**
	 * Returns the path component that comes after the (level+1)-th slash counted from the end; if
	 * the path has too few slashes it throws NullPointerException.
	 */
	public static String cutPathName(int level, String pathName) {
		char[] chars = pathName.toCharArray();
		int end = chars.length;
		int count = 0;
		for(int idx = end - 1; idx >= 0; idx--) {
			if(chars[idx] == '/') {
				if(count == level) {
					return pathName.substring(idx + 1, end);
				}
				count++;
				end = idx;
			}
		}
		throw new NullPointerException("cutPathName path: " + pathName + " ,ii" + level);
	}
	
	@Override
	public final void run() {
		// Any failure is logged, and the listener is then not called for this load.
		try {
			loadApps();
		} catch (Throwable e) {
			ErrorLog.logError(e);
		}
	}
	
	/**
	 * Returns false without sorting when the last sort used the current mode and direction. Sort
	 * errors are ignored, and the list is sorted again if the static settings changed meanwhile;
	 * true is returned after the settings used are stored.
	 */
	public final boolean sortList(ArrayList arrayList) {
		int stamp = this.sortStamp;
		int mode = AppInfoLoader.sortMode;
		if(stamp == mode && sortedReverse == AppInfoLoader.reverseOrder) {
			return false;
		}
		boolean reverse = AppInfoLoader.reverseOrder;
		// sort again while the sort settings changed during sorting
		while(true) {
			try {
				Collections.sort(arrayList, this);
			} catch (Throwable e) {
			}
			int currentMode = AppInfoLoader.sortMode;
			if(currentMode == mode) {
				boolean currentReverse = AppInfoLoader.reverseOrder;
				if(reverse == currentReverse) {
					this.sortStamp = currentMode;
					this.sortedReverse = currentReverse;
					return true;
				}
			}
			reverse = AppInfoLoader.reverseOrder;
			mode = currentMode;
		}
	}

	/**
	 * applicationInfo is stored only while the record has no icon; enabledState is reset to -1 on
	 * every fill.
	 */
	public static void fillAppInfo(BackupRecord record, PackageInfo packageInfo) {
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		if (record.icon == null) {
			record.applicationInfo = applicationInfo;
		}
		record.appName = packageManager.getApplicationLabel(applicationInfo).toString();
		record.versionName = packageInfo.versionName;
		record.versionCode = packageInfo.versionCode;
		record.creationTime = packageInfo.firstInstallTime;
		record.updateTime = packageInfo.lastUpdateTime;
		record.enabledState = -1;
	}
}
