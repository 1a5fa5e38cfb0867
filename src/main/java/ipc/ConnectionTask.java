/*
 * Runnable carrying one service connection event for a ServiceRegistry. A disconnect passes the
 * key and component name to onServiceDisconnected. A connect wraps the binder in a ServiceHandle
 * stored under its key and cancels the owner's pending run on the main handler.
 */
package ipc;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

public final class ConnectionTask implements Runnable {
    public final int kind;
    public final ServiceRegistry owner;
    public final int key;
    public final Object payload;

    @Override
    public final void run() {
        final ServiceRegistry owner = this.owner;
        // kind 0 carries a component name, any other kind a freshly bound binder
        switch (kind) {
            case 0:
                final ComponentName name = (ComponentName) payload;
                name.getClassName();
                owner.onServiceDisconnected(key, name);
                break;
            default:
                final IBinder service = (IBinder) payload;
                final SparseArray services = owner.service;
                // A key that already has a handle is left alone, so repeated connects keep the
                // first; if building the handle throws, the error is logged and nothing is stored.
                if (services.get(key) == null) {
                    try {
                        services.put(key, new ServiceHandle(key, service, owner));
                        MainThread.handler.removeCallbacks(owner);
                    } catch (RemoteException e) {
                        ErrorLog.log("IPC", e);
                    }
                }
                break;
        }
    }

    public ConnectionTask(int key, IBinder payload, ServiceRegistry owner) {
        kind = 1;
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }

    /**
     * The argument order differs from the binder constructor; this one builds a disconnect task.
     */
    public ConnectionTask(ServiceRegistry owner, ComponentName payload, int key) {
        kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.key = key;
    }
}
