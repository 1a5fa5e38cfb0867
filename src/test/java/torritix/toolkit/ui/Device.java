package torritix.toolkit.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

import backup.AppInfoLoader;
import backup.BackupRecord;
import core.AppContext;
import torritix.toolkit.Start;

/** Test helpers: the app's start, packages on the stand-in device, and waiting for the worker. */
final class Device {
	static void settle() throws Exception {
		Start.settle();
	}

	/**
	 * Starts the app as Start.boot does and returns the main screen it opens; the app list an
	 * earlier test left in a static field is dropped first, as a new process would have it.
	 */
	static MainActivity start() throws Exception {
		AppInfoLoader.entries.clear();
		Start.boot();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	/** Output of a command of the stand-in device. */
	static String sh(String command) throws Exception {
		Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		return out.trim();
	}

	static void write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
	}

	/**
	 * Installs a package through the stand-in pm (with a private and an external file) and
	 * registers it with the PackageManager.
	 */
	static void install(String pkg) throws Exception {
		sh("pm uninstall " + pkg);
		File apk = File.createTempFile(pkg, ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + pkg + "\"/>").getBytes(UTF_8));
		}
		assertEquals("Success", sh("pm install " + apk));
		write("/data/user/0/" + pkg + "/files/state", "first");
		write("/sdcard/Android/data/" + pkg + "/cache.txt", "external");
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
		shadowOf(AppContext.context.getPackageManager()).installPackage(info);
	}

	/** Clicks the row of a package in a list of app rows. */
	static void clickRow(RecyclerView list, String pkg) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int position = list.getChildAdapterPosition(row);
			BackupRecord record = ((lists.RecyclerAdapterBase) list.getAdapter()).getRecord(position);
			if (record != null && record.packageName.equals(pkg)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row for " + pkg);
	}
}
