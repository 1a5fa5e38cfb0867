/*
 * Death watcher for one remote service binder held by a ConnectionManager. When the binder dies,
 * it clears the manager's primary and fallback slots that point to it and drops every entry bound
 * to it. For each pending connection tied to it, it posts an UnbindTask on that connection's
 * executor before removing the connection.
 */
package ipc;

import android.content.ServiceConnection;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ConnectionRecord extends DeathRecord {
    public final ConnectionManager manager;
    public final IRemoteService service;

    @Override
    public final void onBinderDied() {
        final ConnectionManager manager = this.manager;
        if (manager.primary == this) {
            manager.primary = null;
        }
        if (manager.fallback == this) {
            manager.fallback = null;
        }

        for (final Iterator<?> iterator = manager.entries.values().iterator(); iterator.hasNext(); ) {
            if (((ConnectionEntry) iterator.next()).record == this) {
                iterator.remove();
            }
        }

        for (final Iterator<?> iterator = manager.pending.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            final ConnectionPair pair = (ConnectionPair) entry.getValue();
            if ((((ConnectionEntry) pair.first).record == this ? 1 : 0) != 0) {
                ((Executor) pair.second).execute(new UnbindTask(pair, (ServiceConnection) entry.getKey(), 1));
                iterator.remove();
            }
        }
    }

    public ConnectionRecord(ConnectionManager manager, IRemoteService service) throws RemoteException {
        super(service.asBinder());
        this.manager = manager;
        this.service = service;
    }
}
