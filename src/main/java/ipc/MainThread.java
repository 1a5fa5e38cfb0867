/*
 * Posts runnables from any thread to run on the main thread, through one shared main-looper
 * handler.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

/** The main thread's handler. */
public final class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void postToMain(Runnable runnable) {
        handler.post(runnable);
    }
}
