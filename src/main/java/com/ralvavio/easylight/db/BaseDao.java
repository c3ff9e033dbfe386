package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.DaoSession;
import com.ralvavio.easylight.utils.LogUtils;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

/**
 * Common reads and writes of one entity type on the shared session. Writes return false, and
 * queryAll null, when the database call throws.
 */
public class BaseDao<T> {
    protected DaoSession mDaoSession;

    public BaseDao(Context context) {
        mDaoSession = DaoManager.getInstance(context).getDaoSession();
    }

    /** Every row of the entity class, in a list the caller may change. */
    public List<T> queryAll(Class clss) {
        try {
            return mDaoSession.loadAll(clss);
        } catch (Exception e) {
            LogUtils.e("queryAll failed: " + e);
            return null;
        }
    }

    /** A plain insert: a row that breaks a constraint fails. Fills in the new id. */
    public boolean insertObject(T object) {
        try {
            mDaoSession.insert(object);
            return true;
        } catch (Exception e) {
            LogUtils.e("insertObject failed: " + e);
            return false;
        }
    }

    public boolean insertMultObject(final List<T> objects) {
        try {
            mDaoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    for (T object : objects) {
                        mDaoSession.insert(object);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            LogUtils.e("insertMultObject failed: " + e);
            return false;
        }
    }

    public boolean updateObject(T object) {
        try {
            mDaoSession.update(object);
            return true;
        } catch (Exception e) {
            LogUtils.e("updateObject failed: " + e);
            return false;
        }
    }

    public void updateMultObject(List<T> objects, Class clss) {
        try {
            ((AbstractDao<T, ?>) mDaoSession.getDao(clss)).updateInTx(objects);
        } catch (Exception e) {
            LogUtils.e("updateMultObject failed: " + e);
        }
    }

    public boolean deleteObject(T object) {
        try {
            mDaoSession.delete(object);
            return true;
        } catch (Exception e) {
            LogUtils.e("deleteObject failed: " + e);
            return false;
        }
    }

    public boolean deleteMultObject(List<T> objects, Class clss) {
        try {
            ((AbstractDao<T, ?>) mDaoSession.getDao(clss)).deleteInTx(objects);
            return true;
        } catch (Exception e) {
            LogUtils.e("deleteMultObject failed: " + e);
            return false;
        }
    }
}
