/*
 * Stand-in for the platform's hidden android.content.pm.IPackageInstallObserver, which the
 * android-all jar of SDK 35 no longer has. Only what CheckUpgradeService and PackageManager use.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
