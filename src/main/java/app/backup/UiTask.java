/*
 * Runs one UI step that kind chooses. Kind 0 scrolls a LogsActivity's log view to its bottom. Any
 * other kind shows the loading text through a SplashActivity's showError.
 */
package app.backup;

import android.app.Activity;

import torritix.toolkit.R;
import torritix.toolkit.ui.LogsActivity;
import torritix.toolkit.ui.SplashActivity;

public final class UiTask implements Runnable {
    public final Activity activity;
    public final int kind;

    @Override
    public final void run() {
        int kind = this.kind;
        Activity activity = this.activity;

        switch (kind) {
            case 0: {
                LogsActivity logsActivity = (LogsActivity) activity;
                // Scrolls to the log view's bottom edge, so the newest output is in view.
                logsActivity.scrollView.smoothScrollTo(0, logsActivity.logView.getBottom());
                break;
            }

            default: {
                SplashActivity splashActivity = (SplashActivity) activity;
                splashActivity.showError(splashActivity.getString(R.string.loading));
                break;
            }
        }
    }

    /**
     * The activity's class must match kind, or run throws ClassCastException.
     */
    public UiTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
