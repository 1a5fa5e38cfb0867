/*
 * Loads the error log into an editable text view and lets the user clear it. onCreate starts a
 * single-thread executor that runs run(). run() joins error.log.old and error.log from the
 * external "log" directory into one buffer and sends the text as message 262144. handleMessage
 * sets that text on the main thread. Clearing closes ErrorLog's stream, deletes the log directory
 * through a shell and queues run() again on the same executor.
 */
package torritix.toolkit.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;

import util.IoUtils;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import torritix.toolkit.R;

import ipc.ShellSession;

import util.ErrorLog;

import backup.EnvironmentInstaller;

import app.backup.UiTask;

public class LogsActivity extends BaseActivity implements Handler.Callback, Runnable
{
	@Override
	public final Handler.Callback getCallback()
	{
		return this;
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		// Message carrying the loaded log text
		if (msg.what != 262144)
			return false;
		// The text is set here on the main thread because run() builds it on the executor thread.
		logView.setText((String)msg.obj);
		logView.post(new UiTask(this, 0));
		return true;
	}

	/**
	 * Appends the whole file to stream in 1024-byte chunks until read returns 0 or -1. A path that
	 * does not exist, or that names a directory, adds nothing.
	 */
	public static void appendFileContents(ByteArrayOutputStream stream, String path) throws IOException
	{
		final File file = new File(path);
		if (!file.exists() || !file.isFile()) return;
		final FileInputStream in = new FileInputStream(file);
		byte[] buf = new byte[1024];
		int length;
		while ((length = in.read(buf)) > 0)
		{
			stream.write(buf, 0, length);
		}
		IoUtils.closeQuietly(in);
	}

	public ScrollView scrollView;
	public EditText logView;
	public ExecutorService executor;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		scrollView = findViewById(R.id.scrollview);
		logView = findViewById(R.id.tv_log);
		// One worker thread runs each load in turn, so a reload queued after clearing never
		// overlaps an earlier load.
		executor = Executors.newSingleThreadExecutor();
		executor.execute(this);
		setTitle(R.string.error_log);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		executor.shutdown();
	}

	@Override
	public final void run()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String path = getExternalFilesDir("log") + "/error.log";
			// The .old file is read first, so its text comes before the text of error.log.
			appendFileContents(out, path + ".old");
			appendFileContents(out, path);
			// When both files are absent or empty, the view shows a placeholder instead of an
			// empty field.
			if (out.size() == 0)
				out.write("No error log".getBytes());
			handler.obtainMessage(262144, out.toString()).sendToTarget();
			IoUtils.closeQuietly(out);
		}
		catch (Throwable e)
		{
			// On any failure nothing is sent, so the view keeps the text it had.
			ErrorLog.logError(e);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, R.string.clear_log, 0, R.string.clear_log);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.string.clear_log)
			return super.onOptionsItemSelected(item);
		// The stream is closed and set to null first, so ErrorLog no longer holds a file in the
		// directory being deleted.
		IoUtils.closeQuietly(ErrorLog.logStream);
		ErrorLog.logStream = null;
		ShellSession shell = EnvironmentInstaller.createShell();
		// The path is single-quoted so a space in it stays part of one shell argument.
		shell.command("rm -rf '" + getExternalFilesDir("log") + "'");
		shell.execute();
		executor.execute(this);
		return true;
	}
}
