/*
 * Binder interface for a remote service: connection and state notices, handing over a binder, and
 * binding by intent.
 */
package ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    void onConnected(ComponentName name) throws RemoteException;
    void notifyStateChanged(int e, ComponentName name) throws RemoteException;
    void setBinder(IBinder binder) throws RemoteException;
    IBinder bindService(Intent intent) throws RemoteException;
}
