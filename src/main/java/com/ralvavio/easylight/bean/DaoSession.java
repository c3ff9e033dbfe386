/*
 * Creates one DAO per entity type from a shared map of configs and registers each under its entity
 * class, so the base session can route generic calls by class. Every DAO gets its own cloned
 * config with an identity scope of the requested type, so sessions do not share cached entities.
 * DIYMode objects reach DIYColorDao through this session to load their colours. clear empties all
 * five identity scopes at once.
 */
package com.ralvavio.easylight.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bleDeviceDaoConfig;
    private final DaoConfig bleGroupDaoConfig;
    private final DaoConfig dIYColorDaoConfig;
    private final DaoConfig dIYModeDaoConfig;
    private final DaoConfig sceneDaoConfig;

    private final BleDeviceDao bleDeviceDao;
    private final BleGroupDao bleGroupDao;
    private final DIYColorDao dIYColorDao;
    private final DIYModeDao dIYModeDao;
    private final SceneDao sceneDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the map's configs and other
        // sessions; a class missing from the map makes get return null and the clone call throw.
        bleDeviceDaoConfig = daoConfigMap.get(BleDeviceDao.class).clone();
        bleDeviceDaoConfig.initIdentityScope(type);

        bleGroupDaoConfig = daoConfigMap.get(BleGroupDao.class).clone();
        bleGroupDaoConfig.initIdentityScope(type);

        dIYColorDaoConfig = daoConfigMap.get(DIYColorDao.class).clone();
        dIYColorDaoConfig.initIdentityScope(type);

        dIYModeDaoConfig = daoConfigMap.get(DIYModeDao.class).clone();
        dIYModeDaoConfig.initIdentityScope(type);

        sceneDaoConfig = daoConfigMap.get(SceneDao.class).clone();
        sceneDaoConfig.initIdentityScope(type);

        // Built only after every config is ready, and each receives this session so the entities
        // it loads are attached to it.
        bleDeviceDao = new BleDeviceDao(bleDeviceDaoConfig, this);
        bleGroupDao = new BleGroupDao(bleGroupDaoConfig, this);
        dIYColorDao = new DIYColorDao(dIYColorDaoConfig, this);
        dIYModeDao = new DIYModeDao(dIYModeDaoConfig, this);
        sceneDao = new SceneDao(sceneDaoConfig, this);

        // Maps each entity class to its DAO, so generic session calls such as insert(entity) reach
        // the right DAO.
        registerDao(BleDevice.class, bleDeviceDao);
        registerDao(BleGroup.class, bleGroupDao);
        registerDao(DIYColor.class, dIYColorDao);
        registerDao(DIYMode.class, dIYModeDao);
        registerDao(Scene.class, sceneDao);
    }
    
    /**
     * Dropping cached entities makes later loads read fresh rows; objects already held by callers
     * are not changed.
     */
    public void clear() {
        bleDeviceDaoConfig.clearIdentityScope();
        bleGroupDaoConfig.clearIdentityScope();
        dIYColorDaoConfig.clearIdentityScope();
        dIYModeDaoConfig.clearIdentityScope();
        sceneDaoConfig.clearIdentityScope();
    }

    public BleDeviceDao getBleDeviceDao() {
        return bleDeviceDao;
    }

    public BleGroupDao getBleGroupDao() {
        return bleGroupDao;
    }

    public DIYColorDao getDIYColorDao() {
        return dIYColorDao;
    }

    public DIYModeDao getDIYModeDao() {
        return dIYModeDao;
    }

    public SceneDao getSceneDao() {
        return sceneDao;
    }

}
