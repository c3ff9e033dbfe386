/*
 * Persists the colours that belong to user-defined DIY modes through greenDAO. Lookups filter on
 * the owning mode id, on the name, or on both. Single-row writes go through BaseDao with a log
 * line, while insertInTx and updateMultObject call DIYColorDao directly.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYColorDao;
import com.ralvavio.easylight.utils.Slog;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class DIYColorMannger extends BaseDao<DIYColor>{
    private DIYColorDao mDIYColorDao;
    public DIYColorMannger(Context context) {
        super(context);
        mDIYColorDao= mDaoSession.getDIYColorDao();
    }


    /**
     * Returns all colours linked to one DIY mode id, or an empty list if there are none.
     */
    public List<DIYColor> queryByDIYId(long diyId){
        Query<DIYColor> diyColors = mDIYColorDao.queryBuilder()
                .where(DIYColorDao.Properties.DiyModeId.eq(diyId)).build();
        return diyColors.list();
    }


    /**
     * The two conditions passed to where are combined with AND, so only a colour with both this
     * mode id and this name matches. unique() gives null on no match and throws if several rows
     * match.
     */
    public DIYColor quyByDIYIdAndDIYName(Long diyId,String diyName){
        Query<DIYColor> diyColors = mDIYColorDao.queryBuilder()
                .where(DIYColorDao.Properties.DiyModeId.eq(diyId),
                        DIYColorDao.Properties.DiyName.eq(diyName)).build();
        return diyColors.unique();
    }


    /**
     * Matches by name alone across all modes, so the same name saved under two modes makes
     * unique() throw.
     */
    public DIYColor queryByDIYName(String diyName){
        Query<DIYColor> diyColors = mDIYColorDao.queryBuilder()
                .where(DIYColorDao.Properties.DiyName.eq(diyName)).build();
        return diyColors.unique();
    }



    @Override
    public List<DIYColor> queryAll(Class object) {
        return super.queryAll(object);
    }

    @Override
    public boolean insertObject(DIYColor object) {
        Slog.i("insertObject");
        return super.insertObject(object);
    }

    @Override
    public boolean updateObject(DIYColor object) {
        Slog.i("updateObject");
        return super.updateObject(object);
    }

    @Override
    public boolean deleteObject(DIYColor object) {
        return super.deleteObject(object);
    }

    @Override
    public boolean deleteMultObject(List<DIYColor> objects, Class clss) {
        Slog.i("deleteMultObject");
        return super.deleteMultObject(objects, clss);
    }

    /**
     * Inserts the whole list in one DAO transaction, without going through BaseDao.
     */
    public void insertInTx(List<DIYColor> diyColors) {
        Slog.i("insertInTx");
        mDIYColorDao.insertInTx(diyColors);
    }

    @Override
    public void updateMultObject(List<DIYColor> objects, Class clss) {
        Slog.i("updateMultObject");
        mDIYColorDao.updateInTx(objects);
        mDIYColorDao.updateInTx(objects);
        super.updateMultObject(objects, clss);
    }
}
