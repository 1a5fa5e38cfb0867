package app.backup;

import base.BaseActivity;

/**
 * A main screen as the loader and the listeners of the main list use it: the program's
 * MainActivity and the one of ui.Main.
 */
public abstract class MainScreen extends BaseActivity {
	/** True when the backup home cannot be used; then the prompt is shown and the volumes rescanned. */
	public abstract boolean promptBackupHome();

	/** Empties and closes the search. */
	public abstract void collapseSearch();
}
