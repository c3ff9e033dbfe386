package com.ralvavio.easylight.bean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A group of lights. groupId is the creation time in milliseconds and is what BleDevice.groupId
 * refers to. The member list is kept only in memory; devices join it as scans find them.
 */
@Entity
public class BleGroup {

    @Id(autoincrement = true)
    private Long id;
    @NotNull
    private long groupId;
    private String name;

    @Transient
    private List<BleDevice> bleDevices = new ArrayList<>();

    public BleGroup(Long id, long groupId, String name) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
    }

    public BleGroup() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return this.groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BleDevice> getBleDevices() {
        return this.bleDevices;
    }

    public void setBleDevices(List<BleDevice> bleDevices) {
        this.bleDevices = bleDevices;
    }
}
