package backup;

import java.util.HashMap;

import core.AppContext;

/**
 * Notices a change of an app's enabled state (frozen, thawed, uninstalled) made outside the app
 * details of ui.App, for example in the system settings.
 */
public final class AppFlags {
	public static final HashMap<String, Integer> seenStates = new HashMap<>();

	/** True once for each change of the state since the last call for this package. */
	public static boolean consumeChanged(BackupRecord item) {
		int state;
		try {
			state = AppContext.stateChecker.getEnabledState(AppContext.userId, item.packageName);
		} catch (Throwable e) {
			state = -1;
		}
		Integer old = seenStates.put(item.packageName, state);
		return old != null && old != state;
	}
}
