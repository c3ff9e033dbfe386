// Robolectric shadow of BluetoothGatt for runs and tests with the LedLight stand-in: a link that
// connectGatt opened to a LedLight's address answers the app's GATT calls as the light would,
// posting each callback to the main looper. Links to other devices keep Robolectric's own
// behaviour. Register with @Config(shadows = ShadowLedGatt.class).
package com.ralvavio.easylight.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowLedGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private LedLight light;
    private boolean linked;
    private boolean closed;
    private List<BluetoothGattService> services = Collections.emptyList();

    /** Called when connectGatt opened this link to the light: the link comes up. */
    void link(LedLight light) {
        this.light = light;
        linked = true;
        light.linked(this);
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    boolean isLinked() {
        return linked && !closed;
    }

    /** Runs a callback on the main looper, unless the app has closed the link by then. */
    private void post(final Runnable callback) {
        // The framework runs these callbacks on a binder thread unless connectGatt was given a
        // Handler, while this stub always puts them on the main looper, so no callback arrives
        // until that looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        });
    }

    /** True when the characteristic belongs to the services this link discovered. */
    private boolean known(BluetoothGattCharacteristic characteristic) {
        return isLinked() && characteristic != null && services.contains(characteristic.getService());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (light == null) {
            return super.discoverServices();
        }
        if (!isLinked()) {
            return false;
        }
        services = LedLight.services();
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return light == null ? super.getServices() : new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (light == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (light == null) {
            return super.writeCharacteristic(characteristic);
        }
        // The framework refuses a new request while an earlier one still awaits its callback, but
        // this stub keeps no such busy state, so back-to-back writes, reads and descriptor writes
        // are all accepted.
        if (!known(characteristic) || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        light.written(characteristic.getUuid(), characteristic.getValue());
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (light == null) {
            return super.readCharacteristic(characteristic);
        }
        final byte[] value = known(characteristic) ? light.read(characteristic.getUuid()) : null;
        if (value == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // As the framework does, the value is also left on the characteristic.
                characteristic.setValue(value);
                getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (light == null) {
            return super.writeDescriptor(descriptor);
        }
        if (descriptor == null || !known(descriptor.getCharacteristic())) {
            return false;
        }
        light.written(descriptor.getUuid(), descriptor.getValue());
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (light == null) {
            return super.setCharacteristicNotification(characteristic, enable);
        }
        return known(characteristic)
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (light == null) {
            super.disconnect();
            return;
        }
        if (!isLinked()) {
            return;
        }
        linked = false;
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        closed = true;
        linked = false;
    }
}
