/*
 * Stand-in for the binder interface of the device vendor's TS system service, which cannot be had
 * here: every call that TSSystemApi forwards, and the Stub that a service implements. asInterface
 * hands back the service object for a binder from this process, as bindService gives it here.
 */
package com.pelmezo.ktv.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface TsSystemService extends IInterface {

    String DESCRIPTOR = "com.pelmezo.ktv.systemservice.TsSystemService";

    int setByName(String cmd) throws RemoteException;

    String getServiceInfo() throws RemoteException;

    String getServiceVersion() throws RemoteException;

    String getServiceDescription() throws RemoteException;

    long getServiceUptime() throws RemoteException;

    String getServiceStatus() throws RemoteException;

    String getServiceDetail() throws RemoteException;

    long getServiceTimestamp() throws RemoteException;

    String getServiceToken() throws RemoteException;

    String getServiceName() throws RemoteException;

    int queryPairStatus(char group, char pin) throws RemoteException;

    int adjustPairValue(char group, char pin, int bit) throws RemoteException;

    int applyPairValue(char group, char pin, int state) throws RemoteException;

    int getServiceMode() throws RemoteException;

    int getServiceState() throws RemoteException;

    int statusByName(String filename) throws RemoteException;

    int getValueByIndex(int val) throws RemoteException;

    int getCountByIndex(int val) throws RemoteException;

    int getStatusByIndex(int fmt) throws RemoteException;

    int getFlagByIndex(int val) throws RemoteException;

    int getServiceCode() throws RemoteException;

    int getServiceIndex() throws RemoteException;

    int setSixValues(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    int getLevelByIndex(int val) throws RemoteException;

    int configureSixValues(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    int countByName(String packagename) throws RemoteException;

    int flagByName(String filename) throws RemoteException;

    int getServiceCount() throws RemoteException;

    int getServiceLevel() throws RemoteException;

    int levelByName(String filename) throws RemoteException;

    int queryByName(String filename) throws RemoteException;

    abstract class TsSystemServiceStub extends Binder implements TsSystemService {

        public TsSystemServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TsSystemService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof TsSystemService ? (TsSystemService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
