// Stand-in for the Bluetooth LE LED light (a device), for Robolectric runs and tests: it shows up
// in the app's LE scans and answers the app's GATT calls through ShadowLedGatt, keeping every
// value written to it. Register the shadow with @Config(shadows = ShadowLedGatt.class).
package com.ralvavio.easylight.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LedLight {
    public static final UUID SERVICE_E0 = shortUuid(0xffe0);
    public static final UUID MODE = shortUuid(0xffe3);
    public static final UUID NOTIFY = shortUuid(0xffe4);
    public static final UUID TIMER_TABLE = shortUuid(0xffeb);
    public static final UUID CLOCK = shortUuid(0xffec);
    public static final UUID TIMER_SLOT = shortUuid(0xffed);
    public static final UUID SERVICE_E5 = shortUuid(0xffe5);
    public static final UUID RGB = shortUuid(0xffe9);
    public static final UUID WW = shortUuid(0xffea);
    public static final UUID SERVICE_F0 = shortUuid(0xfff0);
    public static final UUID CUSTOM = shortUuid(0xfff1);
    public static final UUID FUNC = shortUuid(0xfff3);
    public static final UUID CLIENT_CONFIG = shortUuid(0x2902);
    public static final UUID USER_DESCRIPTION = shortUuid(0x2901);

    public static final int SLOTS = 6;
    public static final int RECORD = 10;
    /** Action byte of a slot that holds no timer. */
    public static final byte FREE = 2;

    private static final Map<String, LedLight> LIGHTS = new LinkedHashMap<>();
    /** The adapter the lights were added under; a new one means a new test, so the old lights go. */
    private static BluetoothAdapter sAdapter;

    private final String name;
    private final BluetoothDevice device;
    private final Map<UUID, List<byte[]>> writes = new LinkedHashMap<>();
    private final byte[][] timers = new byte[SLOTS][];
    private final List<ShadowLedGatt> links = new ArrayList<>();
    private boolean on = true;
    private byte[] clock;

    private LedLight(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        for (int i = 0; i < SLOTS; i++) {
            timers[i] = new byte[RECORD];
            timers[i][0] = (byte) i;
            timers[i][1] = FREE;
        }
    }

    /** A light in range with this advertised name and address, lit, with six free timer slots. */
    public static synchronized LedLight add(String name, String address) {
        BluetoothAdapter adapter = currentAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        final LedLight light = new LedLight(name, device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                Object shadow = Shadow.extract(gatt);
                if (!(shadow instanceof ShadowLedGatt)) {
                    throw new IllegalStateException("LedLight needs @Config(shadows = ShadowLedGatt.class)");
                }
                ((ShadowLedGatt) shadow).link(light);
            }
        });
        LIGHTS.put(address, light);
        return light;
    }

    public static synchronized LedLight get(String address) {
        currentAdapter();
        return LIGHTS.get(address);
    }

    public static synchronized List<LedLight> all() {
        currentAdapter();
        return new ArrayList<>(LIGHTS.values());
    }

    /** Forgets every light (for @After); a test's new Bluetooth adapter also starts with none. */
    public static synchronized void reset() {
        LIGHTS.clear();
        sAdapter = null;
    }

    private static BluetoothAdapter currentAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != sAdapter) {
            LIGHTS.clear();
            sAdapter = adapter;
        }
        return adapter;
    }

    /**
     * Reports every light, once, to each LE scan callback the app has running, on the calling
     * thread. The app starts its scans on a worker thread, so this waits up to two seconds for one
     * to start. Returns the number of callbacks reached.
     */
    public static int advertiseAll() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        long end = System.nanoTime() + 2000000000L;
        List<BluetoothAdapter.LeScanCallback> callbacks = callbacks(adapter);
        while (callbacks.isEmpty() && System.nanoTime() < end) {
            sleep();
            callbacks = callbacks(adapter);
        }
        for (LedLight light : all()) {
            for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                callback.onLeScan(light.device, -50, light.scanRecord());
            }
        }
        return callbacks.size();
    }

    /** The adapter's scan callbacks; the app's worker thread may be adding one meanwhile. */
    private static List<BluetoothAdapter.LeScanCallback> callbacks(ShadowBluetoothAdapter adapter) {
        while (true) {
            try {
                List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(adapter.getLeScanCallbacks());
                callbacks.removeAll(Collections.singleton(null));
                return callbacks;
            } catch (java.util.ConcurrentModificationException e) {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Advertising data: flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 2 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Every value written to this characteristic (or descriptor), oldest first, over all links. */
    public synchronized List<byte[]> writes(UUID uuid) {
        List<byte[]> list = writes.get(uuid);
        return list == null ? Collections.<byte[]>emptyList() : new ArrayList<>(list);
    }

    /** Power as the last 0x08 (off) or 0x09 (on) written to ffe3 left it. */
    public synchronized boolean isOn() {
        return on;
    }

    public synchronized void setOn(boolean on) {
        this.on = on;
    }

    /** The last clock written to ffec, [weekday, hour, minute, second], or null. */
    public synchronized byte[] clock() {
        return clock == null ? null : clock.clone();
    }

    /** The 60-byte timer table that a read of ffeb answers: six 10-byte records. */
    public synchronized byte[] timers() {
        byte[] table = new byte[SLOTS * RECORD];
        for (int i = 0; i < SLOTS; i++) {
            System.arraycopy(timers[i], 0, table, i * RECORD, RECORD);
        }
        return table;
    }

    /** True while at least one of the app's GATT links to this light is up. */
    public synchronized boolean isConnected() {
        for (ShadowLedGatt link : links) {
            if (link.isLinked()) {
                return true;
            }
        }
        return false;
    }

    synchronized void linked(ShadowLedGatt link) {
        links.add(link);
    }

    /** A write that reached the light: kept, then acted on. */
    synchronized void written(UUID uuid, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        List<byte[]> list = writes.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
            writes.put(uuid, list);
        }
        list.add(copy);
        if (MODE.equals(uuid) && copy.length > 0) {
            if (copy[0] == 0x08) {
                on = false;
            } else if (copy[0] == 0x09) {
                on = true;
            }
        } else if (CLOCK.equals(uuid)) {
            clock = copy;
        } else if (TIMER_SLOT.equals(uuid) && copy.length > 0 && copy[0] >= 0 && copy[0] < SLOTS) {
            // A record shorter than ten bytes (a function timer sends eight) leaves the rest zero.
            timers[copy[0]] = Arrays.copyOf(copy, RECORD);
        }
    }

    /** The value a read answers, or null for a characteristic that cannot be read. */
    synchronized byte[] read(UUID uuid) {
        return TIMER_TABLE.equals(uuid) ? timers() : null;
    }

    /** The services a discovery finds: fresh objects for each link, as on a real phone. */
    static List<BluetoothGattService> services() {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGattService e0 = service(SERVICE_E0);
        e0.addCharacteristic(characteristic(MODE, write));
        BluetoothGattCharacteristic notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // As on many lights, a read-only description comes before the configuration descriptor.
        notify.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        e0.addCharacteristic(notify);
        e0.addCharacteristic(characteristic(TIMER_TABLE, BluetoothGattCharacteristic.PROPERTY_READ));
        e0.addCharacteristic(characteristic(CLOCK, write));
        e0.addCharacteristic(characteristic(TIMER_SLOT, write));
        BluetoothGattService e5 = service(SERVICE_E5);
        e5.addCharacteristic(characteristic(RGB, write));
        e5.addCharacteristic(characteristic(WW, write));
        BluetoothGattService f0 = service(SERVICE_F0);
        f0.addCharacteristic(characteristic(CUSTOM, write));
        f0.addCharacteristic(characteristic(FUNC, write));
        return Arrays.asList(e0, e5, f0);
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE;
        return new BluetoothGattCharacteristic(uuid, properties, permissions);
    }

    private static UUID shortUuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
