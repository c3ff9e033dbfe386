/*
 * Stores and looks up saved BLE devices through greenDAO. The constructor takes BleDeviceDao from
 * the session that BaseDao provides, the two query methods filter on group id or on address, and
 * the overridden create, update and delete methods pass straight through to BaseDao.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleDeviceDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class BleDeviceManager extends BaseDao<BleDevice> {
    private BleDeviceDao mBleDeviceDao;
    public BleDeviceManager(Context context) {
        super(context);
        mBleDeviceDao=mDaoSession.getBleDeviceDao();
    }


    /**
     * Returns every device saved under the given group; greenDAO's list gives an empty list, not
     * null, when none match.
     */
    public  List<BleDevice> queryByGroupId(long groupId){
        Query<BleDevice> bleDevices = mBleDeviceDao.queryBuilder()
                .where(BleDeviceDao.Properties.GroupId.eq(groupId)).build();
        return bleDevices.list();
    }

    /**
     * unique() returns null when no device has this address and throws if more than one row
     * matches, so each address is expected to be stored only once.
     */
    public  BleDevice queryByAddress(String address){
        Query<BleDevice> bleDevices = mBleDeviceDao.queryBuilder()
                .where(BleDeviceDao.Properties.Address.eq(address)).build();
        return bleDevices.unique();
    }

    @Override
    public List<BleDevice> queryAll(Class object) {
        return super.queryAll(object);
    }

    @Override
    public boolean insertObject(BleDevice object) {
        return super.insertObject(object);
    }


    @Override
    public boolean insertMultObject(List<BleDevice> objects) {
        return super.insertMultObject(objects);
    }

    @Override
    public boolean updateObject(BleDevice object) {
        return super.updateObject(object);
    }

    @Override
    public void updateMultObject(List<BleDevice> objects, Class clss) {
        super.updateMultObject(objects, clss);
    }

    @Override
    public boolean deleteMultObject(List<BleDevice> objects, Class clss) {
        return super.deleteMultObject(objects, clss);
    }


    @Override
    public boolean deleteObject(BleDevice object) {
        return super.deleteObject(object);
    }
}
