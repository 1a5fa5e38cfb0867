package root;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.WindowManager;

import java.util.List;

import ipc.ShellSession;
import provider.ContextProvider;

/** Short commands in the app's main root shell, and two small helpers of the screens. */
public final class RootChecker {
    /** Runs the commands as one job; true when the last one exits with 0. */
    public static boolean runCommand(String... commands) {
        return new ShellSession(ContextProvider.getContext()).command(commands).execute().exitCode == 0;
    }

    /** The command's last output line, or "" when it prints nothing. */
    public static String runForOutput(String command) {
        final List output = new ShellSession(ContextProvider.getContext()).command(command).execute().getOutput();
        return output.isEmpty() ? "" : (String) output.get(output.size() - 1);
    }

    /** True on the main thread: callers use it to tell the main thread from the worker. */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Text-input dialogs: the keyboard shows with the dialog, which resizes for it. */
    public static void applyDialogStyle(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
