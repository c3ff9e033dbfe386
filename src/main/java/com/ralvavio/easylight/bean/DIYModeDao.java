/*
 * Maps DIYMode objects to rows of the DIYMODE SQLite table through greenDAO's AbstractDao, keyed
 * by the nullable Long id stored in column _id. The six columns keep one fixed order everywhere:
 * Properties ordinals, createTable, bindValues (statement index = ordinal + 1) and readEntity
 * (cursor column = offset + ordinal). Each entity it loads or inserts is handed the session in
 * attachEntity. That session lets DIYMode fetch its colour list and run its own delete, refresh
 * and update.
 */
package com.ralvavio.easylight.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DIYMODE".
*/
public class DIYModeDao extends AbstractDao<DIYMode, Long> {

    public static final String TABLENAME = "DIYMODE";

    /**
     * Properties of entity DIYMode.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 match the cursor offsets in readEntity and, plus one, the bind indexes
         * in bindValues. The last argument is the SQL column name, and the true flag marks the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DiyModeId = new Property(1, long.class, "diyModeId", false, "DIY_MODE_ID");
        public final static Property IsApply = new Property(2, boolean.class, "isApply", false, "IS_APPLY");
        public final static Property DiyName = new Property(3, String.class, "diyName", false, "DIY_NAME");
        public final static Property GradientMode = new Property(4, int.class, "gradientMode", false, "GRADIENT_MODE");
        public final static Property Velocity = new Property(5, int.class, "velocity", false, "VELOCITY");
    }

    /**
     * Stays null when the one-argument constructor is used; entities attached then get a null
     * session, and their relation lookups and delete, refresh or update throw DaoException.
     */
    private DaoSession daoSession;

    public DIYModeDao(DaoConfig config) {
        super(config);
    }
    
    public DIYModeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the call can run on a database that already has the table without
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DIY_MODE_ID is UNIQUE, so inserting a second mode with the same diyModeId fails with a
        // constraint error. DIYMode's getDiyColorBeens looks up colours by this value.
        db.execSQL("CREATE TABLE " + constraint + "\"DIYMODE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DIY_MODE_ID\" INTEGER NOT NULL UNIQUE ," + // 1: diyModeId
                "\"IS_APPLY\" INTEGER NOT NULL ," + // 2: isApply
                "\"DIY_NAME\" TEXT," + // 3: diyName
                "\"GRADIENT_MODE\" INTEGER NOT NULL ," + // 4: gradientMode
                "\"VELOCITY\" INTEGER NOT NULL );"); // 5: velocity
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DIYMODE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DIYMode entity) {
        // The statement is reused, so clearing matters: a null id or name would otherwise keep the
        // previous entity's bound value instead of SQL NULL.
        stmt.clearBindings();
 
        // A null id stays unbound (NULL), so AUTOINCREMENT picks a new key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDiyModeId());
        // SQLite has no boolean type, so isApply is stored as 1 or 0. readEntity turns any
        // non-zero value back into true.
        stmt.bindLong(3, entity.getIsApply() ? 1L: 0L);
 
        String diyName = entity.getDiyName();
        if (diyName != null) {
            stmt.bindString(4, diyName);
        }
        stmt.bindLong(5, entity.getGradientMode());
        stmt.bindLong(6, entity.getVelocity());
    }

    /**
     * Same bindings for the Android SQLiteStatement type; both overloads must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DIYMode entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDiyModeId());
        stmt.bindLong(3, entity.getIsApply() ? 1L: 0L);
 
        String diyName = entity.getDiyName();
        if (diyName != null) {
            stmt.bindString(4, diyName);
        }
        stmt.bindLong(5, entity.getGradientMode());
        stmt.bindLong(6, entity.getVelocity());
    }

    @Override
    protected final void attachEntity(DIYMode entity) {
        super.attachEntity(entity);
        // Gives each entity this DAO hands out the session it needs for getDiyColorBeens, delete,
        // refresh and update.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the key be read when the DIYMODE columns do not start at cursor column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DIYMode readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order; for example, with offset 2 the name comes from
        // cursor column 5 and velocity from column 7.
        DIYMode entity = new DIYMode( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // diyModeId
            cursor.getShort(offset + 2) != 0, // isApply
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // diyName
            cursor.getInt(offset + 4), // gradientMode
            cursor.getInt(offset + 5) // velocity
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DIYMode entity, int offset) {
        // Overwrites the six column fields of an existing object, as when refreshing it in place;
        // the cached colour list is left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDiyModeId(cursor.getLong(offset + 1));
        entity.setIsApply(cursor.getShort(offset + 2) != 0);
        entity.setDiyName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGradientMode(cursor.getInt(offset + 4));
        entity.setVelocity(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DIYMode entity, long rowId) {
        // The new SQLite row id becomes the entity's id, so hasKey turns true and later update or
        // delete can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DIYMode entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DIYMode entity) {
        // Unlike getKey, this expects a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() to write changed rows.
        return true;
    }
    
}
