/*
 * Stand-in for the device's "device" service. It answers the board id and the reader type from
 * the system properties systemupdate.device.id (default 13, DL40; 14 is Skorpio, 15 Neon) and
 * systemupdate.reader.type (default 0; Neon's reader is 15), read at each call.
 */
package com.belnozo.standin;

import com.belnozo.interfaces.device.IDeviceManager;

public class DeviceService extends IDeviceManager.Stub {

    @Override
    public int getDeviceID() {
        return Integer.getInteger("systemupdate.device.id", 13);
    }

    @Override
    public int getReaderType() {
        return Integer.getInteger("systemupdate.reader.type", 0);
    }
}
