/*
 * Terminal screen that sends typed commands to a non-root shell with stderr merged into stdout.
 * The shell is kept in the static runningProcess, so a live shell carries over to the next
 * instance of this screen. onClick replaces an exited shell and runs environment setup on it. It
 * then hands each command to a CommandRunnable on a single-thread executor. Output comes back
 * through appendLine, which counts lines and posts a scroll to the newest one.
 */
package torritix.toolkit.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import base.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import torritix.toolkit.R;

import ipc.ShellContext;
import ipc.ShellProcessBuilder;

import backup.EnvironmentInstaller;

import app.backup.CommandOutputCallback;
import app.backup.CommandRunnable;
import app.backup.ScrollToLineTask;

public final class RunCmdActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	public final Handler.Callback getCallback()
	{
		return null;
	}

	/**
	 * onCreate and onDestroy set this to null once the process has exited, so a later onClick
	 * starts a fresh shell.
	 */
	public static ShellContext runningProcess;
	public final CommandOutputCallback outputListener = new CommandOutputCallback(this);
	public ScrollView scrollView;
	public EditText logView;
	public ExecutorService executor;
	public int lineCount;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmd);
		// Drop the shell if it is no longer running
		if (runningProcess != null)
		{
			boolean running = false;
			// exitValue throws IllegalThreadStateException only while the process still runs, so
			// reaching the catch means the shell is alive. A negative pid counts as not running.
			if (runningProcess.pid >= 0)
			{
				try
				{
					runningProcess.process.exitValue();
				}
				catch (IllegalThreadStateException e)
				{
					running = true;
				}
			}
			if (!running)
				runningProcess = null;
		}
		scrollView = findViewById(R.id.scrollview);
		logView = findViewById(R.id.tv_log);
		findViewById(R.id.run).setOnClickListener(this);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		if (executor != null)
		{
			executor.shutdown();
			executor = null;
		}
		if (runningProcess != null)
		{
			boolean running = false;
			if (runningProcess.pid >= 0)
			{
				try
				{
					runningProcess.process.exitValue();
				}
				catch (IllegalThreadStateException e)
				{
					running = true;
				}
			}
			if (!running)
				runningProcess = null;
		}
		// With logView set to null, later appendLine calls from the executor return early.
		logView = null;
	}

	public final void appendLine(String text)
	{
		EditText logView = this.logView;
		if (logView == null)
			return;
		// Locking on the view keeps the counter increment, the append and the scroll target paired
		// when output arrives from several threads.
		synchronized (logView)
		{
			int lineToScroll = ++lineCount;
			// The first line gets no separator and every later line is prefixed with "\n", so a
			// count of 3 means three lines.
			logView.append((lineToScroll == 1 ? "" : "\n") + text);
			scrollView.post(new ScrollToLineTask(this, lineToScroll));
		}
	}

	@Override
	public final void onClick(View v)
	{
		if (v.getId() != R.id.run)
			return;
		EditText cmd = findViewById(R.id.cmd);
		boolean running = false;
		// A shell that has exited (e.g. after "exit") is replaced by a new one
		if (runningProcess == null || !runningProcess.isAlive())
		{
			ShellProcessBuilder builder = new ShellProcessBuilder();
			builder.flags = ShellContext.FLAG_NON_ROOT_SHELL | ShellContext.FLAG_REDIRECT_STDERR;
			runningProcess = builder.build();
			EnvironmentInstaller.runEnvSetup(this, runningProcess);
		}
		// Commands are only accepted while the shell process is alive
		if (runningProcess.pid >= 0)
		{
			try
			{
				runningProcess.process.exitValue();
			}
			catch (IllegalThreadStateException e)
			{
				running = true;
			}
		}
		// The command is dropped if the shell is not running.
		if (!running)
			return;
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
		String cmdText = cmd.getText().toString().trim();
		cmd.setText("");
		if (cmdText.equals("clear"))
		{
			lineCount = 0;
			logView.setText("");
		}
		else
		{
			// Commands run one at a time, in the order they were entered.
			executor.execute(new CommandRunnable(this, cmdText));
		}
	}
}
