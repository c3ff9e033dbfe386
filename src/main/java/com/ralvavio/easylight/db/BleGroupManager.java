/*
 * Persists BLE groups through greenDAO. BleGroupDao, taken from BaseDao's session, serves the
 * group-id lookup, and every other operation is passed to BaseDao.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.BleGroup;
import com.ralvavio.easylight.bean.BleGroupDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class BleGroupManager extends BaseDao<BleGroup> {
    private BleGroupDao mBleGroupDao;
    public BleGroupManager(Context context) {
        super(context);
        mBleGroupDao=mDaoSession.getBleGroupDao();
    }

    @Override
    public List<BleGroup> queryAll(Class object) {
        return super.queryAll(object);
    }

    @Override
    public boolean insertObject(BleGroup object) {
        return super.insertObject(object);
    }

    /**
     * Looks a group up by its GroupId column; unique() yields null if no group matches and throws
     * if two rows share the id.
     */
    public BleGroup queryByGroupId(long groupId) {
        Query<BleGroup> bleGroups = mBleGroupDao.queryBuilder()
                .where(BleGroupDao.Properties.GroupId.eq(groupId)).build();
        return bleGroups.unique();
    }

    @Override
    public boolean updateObject(BleGroup object) {
        return super.updateObject(object);
    }

    @Override
    public boolean deleteObject(BleGroup object) {
        return super.deleteObject(object);
    }
}
