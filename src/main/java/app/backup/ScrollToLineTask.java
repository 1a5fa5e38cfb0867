package app.backup;

import torritix.toolkit.ui.RunCmdActivity;

/**
 * Scrolls the log to its bottom, but only for the line count it was posted with.
 */
public final class ScrollToLineTask implements Runnable {
    public final RunCmdActivity activity;
    public final int targetLine;

    @Override
    public final void run() {
        int lineCount = activity.lineCount;

        // Only scroll if no newer output has arrived since this task was posted, and not once the
        // screen is destroyed (logView null)
        if (targetLine == lineCount && activity.logView != null) {
            activity.scrollView.smoothScrollTo(0, activity.logView.getBottom());
        }
    }

    public ScrollToLineTask(RunCmdActivity activity, int targetLine) {
        this.activity = activity;
        this.targetLine = targetLine;
    }
}
