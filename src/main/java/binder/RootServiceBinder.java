package binder;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

import ipc.MainThread;

/**
 * Starts the root service named by an intent and hands its binder to a connection. Stand-in for
 * starting it in a root process: the service is created in this process.
 */
public final class RootServiceBinder {
    private static final HashMap<ServiceConnection, Service> services = new HashMap<>();

    /** Call on the main thread; the connection gets the binder on the main thread. */
    public static void bind(Intent intent, ServiceConnection connection) {
        final ComponentName name = intent.getComponent();
        final Service service;
        try {
            service = (Service) Class.forName(name.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name.getClassName(), e);
        }
        service.onCreate();
        final IBinder binder = service.onBind(intent);
        services.put(connection, service);
        MainThread.postToMain(() -> connection.onServiceConnected(name, binder));
    }

    public static void unbind(ServiceConnection connection) {
        final Service service = services.remove(connection);
        if (service != null) {
            service.onDestroy();
        }
    }
}
