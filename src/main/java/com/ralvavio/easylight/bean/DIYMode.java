package com.ralvavio.easylight.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.Unique;

/**
 * 自定义模式
 *
 */
@Entity
public class DIYMode implements Parcelable {


    @Id(autoincrement = true)
    private Long id;
    @NotNull@Unique
    private long diyModeId;//该自定义模式的id
    private boolean isApply;//选中应用
    private String diyName;//自定义名字
    private int gradientMode;//渐变模式
    private int velocity;//速度
    @ToMany(referencedJoinProperty = "modeId")
    private List<DIYColor> diyColorBeens;//自定义颜色bean

    @Generated(hash = 934477608)
    public DIYMode(Long id, long diyModeId, boolean isApply, String diyName,
            int gradientMode, int velocity) {
        this.id = id;
        this.diyModeId = diyModeId;
        this.isApply = isApply;
        this.diyName = diyName;
        this.gradientMode = gradientMode;
        this.velocity = velocity;
    }

    @Generated(hash = 822971364)
    public DIYMode() {
    }

    protected DIYMode(Parcel in) {
        diyModeId = in.readLong();
        diyName = in.readString();
        diyColorBeens = new ArrayList<>();
        in.readTypedList(diyColorBeens, DIYColor.CREATOR);
        gradientMode = in.readInt();
        velocity = in.readInt();
        id = in.readByte() == 0 ? null : in.readLong();
        isApply = in.readByte() != 0;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDiyModeId() {
        return this.diyModeId;
    }

    public void setDiyModeId(long diyModeId) {
        this.diyModeId = diyModeId;
    }

    public String getDiyName() {
        return this.diyName;
    }

    public void setDiyName(String diyName) {
        this.diyName = diyName;
    }


    public int getGradientMode() {
        return this.gradientMode;
    }

    public void setGradientMode(int gradientMode) {
        this.gradientMode = gradientMode;
    }

    public int getVelocity() {
        return this.velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }
    @Keep
    public List<DIYColor> getDiyColorBeens() {
        if (diyColorBeens == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DIYColorDao targetDao = daoSession.getDIYColorDao();
            List<DIYColor> diyColorBeensNew = targetDao._queryDIYMode_DiyColorBeens(diyModeId);
            synchronized (this) {
                if(diyColorBeens == null) {
                    diyColorBeens = diyColorBeensNew;
                }
            }
        }
        return diyColorBeens;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDiyColorBeens() {
        diyColorBeens = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(diyModeId);
        dest.writeString(diyName);
        dest.writeTypedList(diyColorBeens);
        dest.writeInt(gradientMode);
        dest.writeInt(velocity);
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeByte((byte) (isApply ? 1 : 0));
    }

    public boolean getIsApply() {
        return this.isApply;
    }

    public void setIsApply(boolean isApply) {
        this.isApply = isApply;
    }

    public static final Parcelable.Creator<DIYMode> CREATOR = new Parcelable.Creator<DIYMode>() {
        @Override
        public DIYMode createFromParcel(Parcel in) {
            return new DIYMode(in);
        }

        @Override
        public DIYMode[] newArray(int size) {
            return new DIYMode[size];
        }
    };

    public void setDiyColorBeens(List<DIYColor> diyColorBeens) {
        this.diyColorBeens = diyColorBeens;
    }

    /** Used to resolve relations */
    @Generated(hash = 2040040024)
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @Generated(hash = 667485235)
    private transient DIYModeDao myDao;

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 228306158)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDIYModeDao() : null;
    }
}
