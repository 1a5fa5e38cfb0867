package app.backup;

import torritix.toolkit.ui.RunCmdActivity;

import ipc.ShellContext;
import ipc.MainThread;
import ipc.ShellSession;

public final class CommandRunnable implements Runnable{

	public final String command;
	public final RunCmdActivity activity;
	public boolean started;

	public CommandRunnable(RunCmdActivity activity,String command){
		this.activity = activity;
		this.command = command;
	}

	@Override
	public final void run(){
		String cmd = command;
		RunCmdActivity activity =this.activity;
		// The same instance can run more than once: the first run executes the command, and later
		// runs only echo it with "> ".
		if (started) {
			activity.appendLine("> " + cmd);
			return;
		}
		// The flag is set before this is passed to MainThread.postToMain, so any later run takes the
		// echo path.
		started = true;
		MainThread.postToMain(this);
		ShellContext context = RunCmdActivity.runningProcess;
		ShellSession session = new ShellSession(context);
		session.output = activity.outputListener;
		session.command(cmd);
		session.execute();
	}
}
