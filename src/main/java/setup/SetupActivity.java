package setup;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import appstate.AppStateChecker;
import core.AppContext;

/**
 * The root service: the part of the app that runs as root. Its binder offers the package
 * operations (AppStateChecker); AppContext.connectRoot takes them from it.
 */
public final class SetupActivity extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        final Binder binder = new Binder();
        binder.attachInterface(new AppStateChecker(AppContext.context.getPackageManager(), binder),
                AppStateChecker.DESCRIPTOR);
        return binder;
    }
}
