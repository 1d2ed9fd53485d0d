/*
 * Stand-in for the device manager interface that ships with the device's firmware, in the shape
 * that AIDL gives, with only the members the app calls. The "device" service implements it.
 */
package com.belnozo.interfaces.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceManager extends IInterface {

    int getDeviceID() throws RemoteException;

    int getReaderType() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceManager {

        public static final String DESCRIPTOR = "com.belnozo.interfaces.device.IDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceManager) {
                return (IDeviceManager) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
