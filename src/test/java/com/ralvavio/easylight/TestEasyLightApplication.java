package com.ralvavio.easylight;

import com.ralvavio.easylight.ble.bluetooth.BleManager;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.utils.SPUtils;
import com.ralvavio.easylight.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric starts this in place of EasyLightApplication for every test. Each test is a new
 * process for the app, but the JVM keeps the app's singletons: they are put back to the state a
 * new process has (no database, Bluetooth manager or preferences opened yet) before the app starts.
 */
public class TestEasyLightApplication extends EasyLightApplication {

    @Override
    public void onCreate() {
        for (Class<?> type : new Class<?>[]{BleManager.class, DaoUtils.class, DaoManager.class, SPUtils.class, Utils.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    try {
                        field.set(null, field.getType() == long.class ? (Object) 0L : null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        super.onCreate();
    }
}
