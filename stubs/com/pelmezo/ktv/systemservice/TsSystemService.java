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

    int doCmd(String cmd) throws RemoteException;

    String getAndroidDisplay() throws RemoteException;

    String getAndroidModel() throws RemoteException;

    String getAndroidVersion() throws RemoteException;

    long getFlashSpace() throws RemoteException;

    String getFormattedKernelVersion() throws RemoteException;

    String getMacAddress() throws RemoteException;

    long getRamSpace() throws RemoteException;

    String getRtcTime() throws RemoteException;

    String getTSSystemVersion() throws RemoteException;

    int gpioBitGet(char group, char pin) throws RemoteException;

    int gpioBitSet(char group, char pin, int bit) throws RemoteException;

    int gpioDirSet(char group, char pin, int state) throws RemoteException;

    int powerDown() throws RemoteException;

    int reboot() throws RemoteException;

    int saveLogcat(String filename) throws RemoteException;

    int setBright(int val) throws RemoteException;

    int setContrast(int val) throws RemoteException;

    int setHDMIFmt(int fmt) throws RemoteException;

    int setHue(int val) throws RemoteException;

    int setLandscape() throws RemoteException;

    int setPortrait() throws RemoteException;

    int setRtcTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    int setSatu(int val) throws RemoteException;

    int setTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    int silentInstall(String packagename) throws RemoteException;

    int silentUnInstall(String filename) throws RemoteException;

    int startAdb() throws RemoteException;

    int stopAdb() throws RemoteException;

    int takeScreenshot(String filename) throws RemoteException;

    int updateRom(String filename) throws RemoteException;

    abstract class TsSystemServiceStub extends Binder implements TsSystemService {

        public TsSystemServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a binder from another process, unlike an AIDL-generated Stub, which wraps
         * such a binder in a proxy; with no onTransact here either, calls reach the service only
         * within this process.
         */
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
