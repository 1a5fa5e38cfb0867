package core;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import torritix.toolkit.R;

import appstate.AppStateChecker;
import ipc.StorageEnvironment;
import storage.PathProvider;

/**
 * The application. Its static fields hold what every part of the app shares: the instance, the
 * resources, the app's preferences, one worker thread, the user whose apps are shown, and what the
 * root service hands over once it is connected.
 */
public final class AppContext extends Application {
    public static AppContext context;
    public static Resources resources;
    /** The app's default preferences file. */
    public static SharedPreferences appPrefs;
    /** One worker, so loads and backup tasks never run at the same time. */
    public static ExecutorService executor;
    /** The Android user whose apps are listed, backed up and restored. */
    public static int userId;
    /** Set by connectRoot; null until the root service is connected. */
    public static StorageEnvironment storage;
    public static AppStateChecker stateChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resources = getResources();
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        PathProvider.prefs = getSharedPreferences("settings", MODE_PRIVATE);
        PathProvider.backupHome = null;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        userId = Process.myUid() / 100000;
        new Thread(torritix.toolkit.Root.INSTANCE::ensure).start();
    }

    /**
     * Takes the root service's binder: fills stateChecker and storage and returns null, or returns
     * the error text when the binder is not the root service's. A null binder (disconnected)
     * clears both.
     */
    public static String connectRoot(IBinder binder) {
        if (binder == null) {
            stateChecker = null;
            storage = null;
            return null;
        }
        final AppStateChecker checker = (AppStateChecker) binder.queryLocalInterface(AppStateChecker.DESCRIPTOR);
        if (checker == null) {
            return context.getString(R.string.root_service_start_failure);
        }
        stateChecker = checker;
        storage = new StorageEnvironment();
        return null;
    }
}
