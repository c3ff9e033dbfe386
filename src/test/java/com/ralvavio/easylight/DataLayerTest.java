/*
 * Checks the DAO managers from DaoUtils against the app's database: lookups of devices, groups,
 * scenes, DIY colours and modes, refusal of a second mode with the same id, identity of cached
 * rows, and batch updates and deletes. Rows are written straight through the managers, and forget
 * clears the DAO session when a check needs rows read back from the database rather than objects
 * the session holds.
 */
package com.ralvavio.easylight;

import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleGroup;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.db.BleDeviceManager;
import com.ralvavio.easylight.db.DIYColorMannger;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The data layer's own queries and the rules the jobs rest on, on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void devicesAreFoundByGroupAndByAddress() {
        BleDeviceManager devices = DaoUtils.getBleDeviceManagerInstance();
        // Three devices: two in group 2, one in group 1.
        devices.insertObject(new BleDevice(null, "A", "D0:00:00:00:00:01", 2));
        devices.insertObject(new BleDevice(null, "B", "D0:00:00:00:00:02", 2));
        devices.insertObject(new BleDevice(null, "C", "D0:00:00:00:00:03", 1));

        List<String> grouped = new ArrayList<>();
        for (BleDevice device : devices.queryByGroupId(2)) {
            grouped.add(device.getAddress());
        }
        // Group 2 returns A and B in insertion order.
        assertEquals(Arrays.asList("D0:00:00:00:00:01", "D0:00:00:00:00:02"), grouped);
        // An unknown group gives an empty list, not null.
        assertTrue(devices.queryByGroupId(9).isEmpty());
        assertEquals("C", devices.queryByAddress("D0:00:00:00:00:03").getName());
        // An unknown address gives null.
        assertNull(devices.queryByAddress("D0:00:00:00:00:09"));
    }

    @Test
    public void groupAndSceneAreFoundByTheirIds() {
        DaoUtils.getBleGroupManagerInstance().insertObject(new BleGroup(null, 7, "Hall"));
        assertEquals("Hall", DaoUtils.getBleGroupManagerInstance().queryByGroupId(7).getName());
        assertNull(DaoUtils.getBleGroupManagerInstance().queryByGroupId(8));

        Scene scene = new Scene(null, "sea", new byte[]{1, 2}, 0xff0000, 3, 4);
        DaoUtils.getmSceneManagerInstance().insertObject(scene);
        // scene.getId() is read after insertObject, which has set it.
        assertEquals("sea", DaoUtils.getmSceneManagerInstance().querBySceneId(scene.getId()).getImageName());
        // The next id has no row, so the lookup gives null.
        assertNull(DaoUtils.getmSceneManagerInstance().querBySceneId(scene.getId() + 1));
    }

    @Test
    public void diyColoursAreFoundByModeAndNameAndThroughTheirMode() {
        DIYColorMannger colours = DaoUtils.getDIYColorManngerInstance();
        // "red" exists in modes 5 and 6, so a colour is pinned down only by mode id and name
        // together.
        colours.insertInTx(Arrays.asList(new DIYColor(null, 5, "red", 0, 0, 0xff0000, 100),
                new DIYColor(null, 6, "red", 0, 0, 0xff0001, 100),
                new DIYColor(null, 5, "blue", 0, 0, 0x0000ff, 50)));
        assertEquals(2, colours.queryByDIYId(5).size());
        assertEquals(0xff0001, colours.quyByDIYIdAndDIYName(6L, "red").getColor());
        // Mode 6 has no "blue", so the lookup gives null.
        assertNull(colours.quyByDIYIdAndDIYName(6L, "blue"));

        // Mode 5 is inserted after its colours; getDiyColorBeens still finds them through the
        // shared id 5.
        assertTrue(DaoUtils.getDIYModeManngerInstance().insertObject(new DIYMode(null, 5, false, "Mine", 1, 2)));
        DIYMode mode = DaoUtils.getDIYModeManngerInstance().quyByDiyModeId(5L);
        List<Integer> got = new ArrayList<>();
        for (DIYColor colour : mode.getDiyColorBeens()) {
            got.add(colour.getColor());
        }
        // Colours come back in insertion order: red, then blue.
        assertEquals(Arrays.asList(0xff0000, 0x0000ff), got);
    }

    @Test
    public void aSecondModeWithTheSameIdIsRefused() {
        assertTrue(DaoUtils.getDIYModeManngerInstance().insertObject(new DIYMode(null, 11, false, "One", 0, 0)));
        // insertObject returns false for a second mode id 11, and the first row keeps its name.
        assertFalse(DaoUtils.getDIYModeManngerInstance().insertObject(new DIYMode(null, 11, false, "Two", 0, 0)));
        assertEquals("One", DaoUtils.getDIYModeManngerInstance().quyByDiyModeId(11L).getDiyName());
    }

    @Test
    public void aRowJustWrittenIsTheSameObjectThroughEveryManager() {
        DIYColor colour = new DIYColor(null, 12, "red", 0, 0, 0xff0000, 100);
        DaoUtils.getDIYColorManngerInstance().insertObject(colour);
        DaoUtils.getDIYModeManngerInstance().insertObject(new DIYMode(null, 12, false, "Mine", 0, 0));
        DIYMode mode = DaoUtils.getDIYModeManngerInstance().quyByDiyModeId(12L);
        // With no session clear in between, both paths return the very instance that was inserted.
        assertSame(colour, mode.getDiyColorBeens().get(0));
        assertSame(colour, DaoUtils.getDIYColorManngerInstance().quyByDIYIdAndDIYName(12L, "red"));
    }

    @Test
    public void updatesAndDeletesOfManyRowsPersist() {
        BleDeviceManager devices = DaoUtils.getBleDeviceManagerInstance();
        BleDevice a = new BleDevice(null, "A", "D0:00:00:00:00:05", 1);
        BleDevice b = new BleDevice(null, "B", "D0:00:00:00:00:06", 1);
        devices.insertMultObject(Arrays.asList(a, b));
        a.setGroupId(3);
        b.setGroupId(3);
        // Group ids are changed on the in-memory objects and written back as one batch.
        devices.updateMultObject(Arrays.asList(a, b), BleDevice.class);
        DIYColorMannger colours = DaoUtils.getDIYColorManngerInstance();
        DIYColor red = new DIYColor(null, 13, "red", 0, 0, 0xff0000, 100);
        colours.insertInTx(Arrays.asList(red, new DIYColor(null, 13, "blue", 0, 0, 0xff, 100)));
        red.setColor(0x00ff00);
        colours.updateMultObject(Arrays.asList(red), DIYColor.class);
        // Cleared so the counts below come from the database, not from the changed objects.
        forget();
        assertEquals(2, devices.queryByGroupId(3).size());
        assertEquals(0x00ff00, colours.quyByDIYIdAndDIYName(13L, "red").getColor());

        // deleteMultObject returns true for the rows just queried.
        assertTrue(devices.deleteMultObject(devices.queryByGroupId(3), BleDevice.class));
        assertTrue(colours.deleteMultObject(colours.queryByDIYId(13), DIYColor.class));
        // Cleared again so emptiness is checked in the database.
        forget();
        assertTrue(devices.queryByGroupId(3).isEmpty());
        assertTrue(colours.queryByDIYId(13).isEmpty());
    }

    /** Drops the session's cached rows, so the next reads come from the database file. */
    private static void forget() {
        DaoManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().clear();
    }
}
