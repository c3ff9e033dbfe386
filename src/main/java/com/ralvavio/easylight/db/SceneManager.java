/*
 * Persists scenes through greenDAO. SceneDao, taken from BaseDao's session, serves the lookup by
 * id, and every other operation is delegated to BaseDao.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.bean.SceneDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class SceneManager extends BaseDao<Scene>{
    private SceneDao mSceneDao;
    public SceneManager(Context context) {
        super(context);
        mSceneDao = mDaoSession.getSceneDao();
    }

    @Override
    public List<Scene> queryAll(Class object) {
        return super.queryAll(object);
    }

    /**
     * Filters on the Id column; unique() returns null when no scene has this id and throws if more
     * than one row matches.
     */
    public Scene querBySceneId(Long sceneId){
        Query<Scene> scenes = mSceneDao.queryBuilder()
                .where(SceneDao.Properties.Id.eq(sceneId)).build();
        return scenes.unique();
    }

    @Override
    public boolean insertObject(Scene object) {
        return super.insertObject(object);
    }

    @Override
    public boolean updateObject(Scene object) {
        return super.updateObject(object);
    }

    @Override
    public boolean deleteObject(Scene object) {
        return super.deleteObject(object);
    }

}
