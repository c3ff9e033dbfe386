/*
 * Holds one light's four stored columns (row id, name, address, groupId) plus three per-session
 * flags for connection, service discovery and on state, which greenDAO skips because of
 * @Transient. BleDeviceDao reads and writes the stored fields through the getters, the setters and
 * the four-argument constructor.
 */
package com.ralvavio.easylight.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A saved LED light. groupId holds a BleGroup.groupId timestamp, or 1 while the device is in no
 * group. The connection flags live only in memory and are never stored.
 */
@Entity
public class BleDevice {

    /**
     * Null until the first insert; BleDeviceDao then writes SQLite's new row id back through
     * setId.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String address;
    /**
     * Primitive and NOT NULL in the table, so a device made with the no-argument constructor is
     * stored with groupId 0 unless it is set first.
     */
    @NotNull
    private long groupId;

    /**
     * Starts false on every load because the DAO never reads it from the table.
     */
    @Transient
    private boolean isConnected;
    @Transient
    private boolean isdiscoverServices;
    @Transient
    private boolean isOpen;

    /**
     * Used by BleDeviceDao.readEntity; the argument order matches the column order.
     */
    public BleDevice(Long id, String name, String address, long groupId) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.groupId = groupId;
    }

    /**
     * Used by greenDAO; it leaves id null, so an insert creates a new row.
     */
    public BleDevice() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getGroupId() {
        return this.groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public boolean getIsConnected() {
        return this.isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean getIsdiscoverServices() {
        return this.isdiscoverServices;
    }

    public void setIsdiscoverServices(boolean isdiscoverServices) {
        this.isdiscoverServices = isdiscoverServices;
    }

    public boolean getIsOpen() {
        return this.isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }
}
