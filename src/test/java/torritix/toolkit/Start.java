package torritix.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import base.BaseActivity;
import core.AppContext;
import provider.ContextProvider;
import torritix.toolkit.ui.SplashActivity;

/**
 * The start command (README "Start"), not part of the test run: Robolectric plays the device.
 * It starts SplashActivity (or, after the app's start, the activity named by -Dactivity=...), lets
 * the app's threads run, prints what each screen shows, answers an open dialog with its positive
 * button, and follows the screens the app starts. The device's installed packages are those the
 * pm stand-in keeps in /data/app, whatever their user.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		installHostPackages();
		String name = System.getProperty("activity");
		Activity activity;
		if (name == null)
			activity = launch();
		else {
			// The app's start runs first, unprinted; the named screen opens instead of the main one.
			boot();
			Class<?> type = Class.forName(name.contains(".") ? name : "torritix.toolkit.ui." + name);
			activity = Robolectric.buildActivity((Class<Activity>) type).setup().get();
		}
		Dialog answered = null;
		for (int screens = 0; screens < 10; screens++) {
			settle();
			print(activity);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != answered && answer(dialog)) {
				answered = dialog;
				continue;
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null)
				break;
			System.out.println("> start " + next.getComponent().getShortClassName());
			activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
	}

	/** Starts the app as in a new process: no root connection, no main shell yet. */
	static SplashActivity launch() throws Exception {
		AppContext.connectRoot(null);
		Process shell = ContextProvider.getContext().process;
		shell.destroy();
		shell.waitFor();
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/** Runs the app's start (accepting the description) up to the main screen's intent, taken. */
	public static void boot() throws Exception {
		SplashActivity splash = launch();
		settle();
		answer(ShadowDialog.getLatestDialog());
		settle();
		shadowOf(splash).getNextStartedActivity();
	}

	/** Presses the positive button of an open dialog, if it has an enabled one. */
	static boolean answer(Dialog dialog) {
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
			return false;
		Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		if (ok == null || !ok.isEnabled())
			return false;
		System.out.println("> " + ok.getText());
		ok.performClick();
		return true;
	}

	/** Registers the pm stand-in's packages with the device's package manager. */
	static void installHostPackages() {
		File[] dirs = new File("/data/app").listFiles();
		if (dirs == null)
			return;
		for (File dir : dirs) {
			File apk = new File(dir, "base.apk");
			if (!apk.isFile())
				continue;
			PackageInfo info = new PackageInfo();
			info.packageName = dir.getName();
			info.versionName = "1.0";
			info.firstInstallTime = info.lastUpdateTime = apk.lastModified();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.sourceDir = apk.getPath();
			info.applicationInfo.dataDir = "/data/user/0/" + dir.getName();
			info.applicationInfo.flags = new File(dir, ".system").exists() ? ApplicationInfo.FLAG_SYSTEM : 0;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			if (new File("/data/system/users/0/disabled/" + dir.getName()).exists())
				RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(info.packageName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		}
	}

	/** Runs the main thread and the app's worker until both are idle. */
	public static void settle() throws Exception {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (AppContext.executor.submit(() -> { }).get(30, TimeUnit.SECONDS) == null
					&& shadowOf(Looper.getMainLooper()).isIdle() && round > 3)
				return;
			Thread.sleep(20);
		}
	}

	static Toast shownToast;

	static void print(Activity activity) {
		System.out.println("==== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		Menu menu = activity instanceof BaseActivity ? ((BaseActivity) activity).optionsMenu : null;
		if (menu != null) {
			StringBuilder items = new StringBuilder("  menu:");
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).isVisible())
					items.append(" [").append(menu.getItem(i).getTitle()).append(']');
			System.out.println(items);
		}
		printTexts(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  ---- dialog" + (dialog instanceof AlertDialog
				? ": " + shadowOf((AlertDialog) dialog).getTitle() : ""));
			printTexts(dialog.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		shownToast = ShadowToast.getLatestToast();
	}

	static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
				: view instanceof Button ? "<" : "";
			System.out.println(indent + mark + ((TextView) view).getText().toString().replace("\n", "\n" + indent)
				+ (mark.equals("<") ? ">" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i), indent);
		}
	}
}
