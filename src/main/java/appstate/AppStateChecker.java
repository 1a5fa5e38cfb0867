package appstate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The package operations the root service offers: enabled state (3 = disabled by the user, that
 * is frozen), package info, installed packages and launch intents, through PackageManager. The
 * PackageManager answers for the user the app runs as; a package pm keeps (/data/app/<pkg>), or
 * any package for another user, is installed for a user while that user has its data folder.
 */
public final class AppStateChecker implements IInterface {
    public static final String DESCRIPTOR = "appstate.AppStateChecker";

    public final PackageManager packageManager;
    public final IBinder binder;

    public AppStateChecker(PackageManager packageManager, IBinder binder) {
        this.packageManager = packageManager;
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public int getEnabledState(int userId, String packageName) throws RemoteException {
        return packageManager.getApplicationEnabledSetting(packageName);
    }

    public void setEnabledState(String packageName, int state, int userId) throws RemoteException {
        packageManager.setApplicationEnabledSetting(packageName, state, 0);
    }

    /** Null when the package is not installed for the user. */
    public PackageInfo getPackageInfo(int userId, String packageName) throws RemoteException {
        if (!installedFor(userId, packageName))
            return null;
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public ParceledListSlice<PackageInfo> getInstalledPackages(int userId) throws RemoteException {
        List<PackageInfo> packages = new ArrayList<>(packageManager.getInstalledPackages(0));
        packages.removeIf(info -> !installedFor(userId, info.packageName));
        return new ParceledListSlice<>(packages);
    }

    private static boolean installedFor(int userId, String packageName) {
        return new File("/data/user/" + userId, packageName).isDirectory()
                || userId == Process.myUid() / 100000 && !new File("/data/app", packageName).exists();
    }

    public boolean isInstalled(int userId, String packageName) throws RemoteException {
        return getPackageInfo(userId, packageName) != null;
    }

    /** The launcher intent with its component, or null when the package has none. */
    public Intent getLaunchIntent(int userId, String packageName) throws RemoteException {
        return packageManager.getLaunchIntentForPackage(packageName);
    }
}
