/*
 * Log task that appends each output message as a line in the command-running activity.
 */
package app.backup;

import torritix.toolkit.ui.RunCmdActivity;

import task.LogTask;

public final class CommandOutputCallback extends LogTask{

	public final RunCmdActivity activity;

	public CommandOutputCallback(RunCmdActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onMessage(Object msg){
		activity.appendLine((String)msg);
	}
}
