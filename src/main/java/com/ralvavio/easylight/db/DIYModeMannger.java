/*
 * Persists DIY mode records through greenDAO. It adds lookups by mode id and by name, and logs
 * each BaseDao operation through Slog before delegating to it.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.bean.DIYModeDao;
import com.ralvavio.easylight.utils.Slog;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class DIYModeMannger extends BaseDao<DIYMode> {
    private DIYModeDao mDIYModeDao;
    public DIYModeMannger(Context context) {
        super(context);
        mDIYModeDao=mDaoSession.getDIYModeDao();
    }

    /**
     * Expects at most one mode per DiyModeId: unique() returns null when none exists and throws
     * when several do.
     */
    public  DIYMode quyByDiyModeId(Long diyId){
        Slog.i("quyByDiyModeId");
        Query<DIYMode> diyModes = mDIYModeDao.queryBuilder()
                .where(DIYModeDao.Properties.DiyModeId.eq(diyId)).build();
        return diyModes.unique();

    }

    /**
     * Returns a list, so several modes may share a name; the list is empty when none match.
     */
    public List<DIYMode> queryByDIYName(String diyName){
        Query<DIYMode> diyModes = mDIYModeDao.queryBuilder()
                .where(DIYModeDao.Properties.DiyName.eq(diyName)).build();
        return diyModes.list();
    }


    @Override
    public List<DIYMode> queryAll(Class object) {
        Slog.i("queryAll");
        return super.queryAll(object);
    }

    @Override
    public boolean insertObject(DIYMode object) {
        Slog.i("insertObject");
        return super.insertObject(object);
    }

    @Override
    public boolean updateObject(DIYMode object) {
        Slog.i("updateObject");
        return super.updateObject(object);
    }

    @Override
    public boolean deleteObject(DIYMode object) {
        Slog.i("deleteObject");
        return super.deleteObject(object);
    }

}
