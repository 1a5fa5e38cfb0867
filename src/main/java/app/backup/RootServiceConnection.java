/*
 * Connection to the root service that drives splash startup. On connect it hands the binder to
 * AppContext. If that gives no error and storage is set, it runs the root setup script, then
 * either proceeds to the main screen or shows the script log as an error. An error from connecting
 * unbinds the service, and a pending message is shown once and then cleared.
 */
package app.backup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import torritix.toolkit.R;
import torritix.toolkit.ui.SplashActivity;

import core.AppContext;
import backup.EnvironmentInstaller;
import ipc.ShellContext;
import provider.ContextProvider;
import binder.RootServiceBinder;

public final class RootServiceConnection implements ServiceConnection{

	public final SplashActivity activity;

	public RootServiceConnection(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name,IBinder service){
		SplashActivity activity = this.activity;
		if (service != null) {
			// A null binder leaves any message that is already pending in place.
			activity.pendingMessage =AppContext.connectRoot(service);
		}
		if (activity.pendingMessage == null) {
			// Without storage, the connection is reported as a start failure.
			if (AppContext.storage != null) {
				try {
					ShellContext context = ContextProvider.getContext();
					String scriptLog = EnvironmentInstaller.runRootScript(context);
					if (scriptLog == null) {
						activity.proceedToMain();
					}else {
						activity.showError(activity.getString(R.string.env_error,scriptLog));
					}
				} catch (Throwable e) {
					activity.showError(Log.getStackTraceString(e));
				}
				// Returning here skips the pending-message handling below.
				return;
			}
			activity.pendingMessage = activity.getString(R.string.root_service_start_failure);
		}else {
			RootServiceBinder.unbind(this);
		}
		String message = activity.pendingMessage;
		if (message != null) {
			activity.showError(message);
			activity.pendingMessage = null;
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name){
		AppContext.connectRoot(null);
	}
}
