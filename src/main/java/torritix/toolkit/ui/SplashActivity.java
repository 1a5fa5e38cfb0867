/*
 * Startup screen: it shows a description dialog unless show_app_description is 1, then prepares
 * the environment before opening MainActivity. run() has two roles, chosen by thread. On a worker
 * thread it installs binaries, runs environment setup, stores any error text in pendingMessage and
 * posts itself to the main thread. On the main thread it either shows that error or binds a
 * service through RootServiceBinder. A two-second UiTask is posted during setup and removed by
 * showError, proceedToMain or onDestroy.
 */
package torritix.toolkit.ui;

import core.AppContext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import root.RootChecker;

import setup.SetupActivity;

import binder.RootServiceBinder;

import provider.ContextProvider;

import java.io.IOException;

import torritix.toolkit.R;

import ipc.ShellContext;
import ipc.MainThread;

import backup.EnvironmentInstaller;

import app.backup.RootPermissionListener;
import app.backup.RootServiceConnection;
import app.backup.UiTask;

public class SplashActivity extends Activity implements Runnable
{
	public static final int STATUS_IDLE = 0;
	/**
	 * Error text from the worker half of run(), read and cleared by the main-thread half.
	 */
	public String pendingMessage;
	public UiTask timeoutTask;

	public final void showError(String message)
	{
		if (timeoutTask != null)
		{
			MainThread.handler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		TextView errorView = findViewById(R.id.obj1);
		if (errorView == null)
		{
			errorView = new TextView(this);
			errorView.setTextIsSelectable(true);
			int intervalLong = getResources().getDimensionPixelOffset(R.dimen.interval_long);
			errorView.setPadding(intervalLong, intervalLong, intervalLong, intervalLong);
			errorView.setId(R.id.obj1);
			setContentView(errorView);
		}
		errorView.setText(message);
		// The toast shows only the first line. The full text, including any stack trace, stays
		// selectable in the view.
		message = message.split("\n")[0];
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public final void proceedToMain()
	{
		// Until storage is set up, this starts the background setup instead of leaving.
		if (AppContext.storage == null)
		{
			AppContext.executor.execute(this);
			return;
		}
		if (timeoutTask != null)
			MainThread.handler.removeCallbacks(timeoutTask);
		startActivity(new Intent(this, MainActivity.class));
		// Passing 0 and 0 switches to the main screen without an animation.
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (AppContext.appPrefs.getInt("show_app_description", 0) == 1)
		{
			proceedToMain();
			return;
		}
		String appName = getString(R.string.AppName);
		String description = getString(R.string.app_description, appName);
		// One listener handles both the OK and the Cancel button.
		RootPermissionListener dialogListener = new RootPermissionListener(this);
		new AlertDialog.Builder(this).setMessage(description)
			.setPositiveButton(R.string.ok, dialogListener)
			.setNegativeButton(R.string.cancel, dialogListener)
			.setCancelable(false).create().show();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		if (timeoutTask != null)
			MainThread.handler.removeCallbacks(timeoutTask);
		timeoutTask = null;
		pendingMessage = null;
	}

	@Override
	public final void run()
	{
		if (RootChecker.isMainThread())
		{
			// A splash destroyed while setup ran in the background goes no further.
			if (isDestroyed())
				return;
			if (pendingMessage == null)
			{
				RootServiceBinder.bind(new Intent(AppContext.context, SetupActivity.class),
					new RootServiceConnection(this));
			}
			else {
				showError(pendingMessage);
				pendingMessage = null;
			}
			return;
		}
		ShellContext context = ContextProvider.getContext();
		// The timeout is posted only once, even if run() executes again. It fires after 2000 ms
		// unless removed first.
		if (timeoutTask == null)
			MainThread.handler.postDelayed(timeoutTask = new UiTask(this, 1), 2000L);
		try
		{
			// A non-null result is an error message, so environment setup runs only when
			// installation returned null.
			pendingMessage = EnvironmentInstaller.installBinaries(AppContext.context);
			if (pendingMessage == null)
				EnvironmentInstaller.runEnvSetup(this, context);
		}
		catch (IOException e)
		{
			// The full stack trace becomes the message that showError displays.
			pendingMessage = Log.getStackTraceString(e);
		}
		// Runs again on the main thread, where a pending message is shown instead of binding the
		// service.
		MainThread.postToMain(this);
	}
}
