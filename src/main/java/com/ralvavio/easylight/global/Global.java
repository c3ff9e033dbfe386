/*
 * Shared 128-bit UUID constants that the service layer passes to BleManager to choose GATT
 * services and characteristics when reading, writing and enabling notifications on the lights.
 */
package com.ralvavio.easylight.global;

import java.util.UUID;

public class Global {
    public static final String TAG = Global.class.getSimpleName();

    /**
     * Every constant here uses the Bluetooth base UUID layout, and only the 16-bit value in the
     * first group changes; BluetoothService passes UUID_E0 as the service and UUID_E4 as the
     * characteristic when it turns on notifications after discovery.
     */
    public static final UUID UUID_E0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_E5 = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WIRE_R = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WIRE_G = UUID.fromString("0000ffe7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WIRE_B = UUID.fromString("0000ffe8-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WIRE_RGB = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WIRE_W = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_MODE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_YTPE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    /**
     * Holds the same value as UUID_WIRE_W, so either constant addresses the same characteristic
     * and equals() treats them as one.
     */
    public static final UUID UUID_WW = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_F0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_F1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_F3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_EC = UUID.fromString("0000ffec-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_EB = UUID.fromString("0000ffeb-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_ED = UUID.fromString("0000ffed-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_E4 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_F4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_180A = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_2a27 = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
}
