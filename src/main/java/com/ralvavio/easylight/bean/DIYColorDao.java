/*
 * Maps DIYColor to the seven-column DIYCOLOR table for greenDAO and answers the lookup of every
 * colour stored under one diyModeId. One column order (id, diyModeId, diyName, x, y, color,
 * brightness) is shared by Properties, createTable, the bind indexes and the cursor offsets. The
 * relation query is built once on first use and then shared. Each calling thread gets its own copy
 * of it with the mode id filled in, and that is how the colour list of a DIY mode is loaded.
 */
package com.ralvavio.easylight.bean;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "DIYCOLOR".
*/
public class DIYColorDao extends AbstractDao<DIYColor, Long> {

    public static final String TABLENAME = "DIYCOLOR";

    /**
     * Properties of entity DIYColor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its ordinal; it equals the cursor offset and,
         * plus one, the bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DiyModeId = new Property(1, long.class, "diyModeId", false, "DIY_MODE_ID");
        public final static Property DiyName = new Property(2, String.class, "diyName", false, "DIY_NAME");
        public final static Property X = new Property(3, int.class, "x", false, "X");
        public final static Property Y = new Property(4, int.class, "y", false, "Y");
        public final static Property Color = new Property(5, int.class, "color", false, "COLOR");
        public final static Property Brightness = new Property(6, int.class, "brightness", false, "BRIGHTNESS");
    }

    /**
     * Built on first use by _queryDIYMode_DiyColorBeens and reused afterwards.
     */
    private Query<DIYColor> dIYMode_DiyColorBeensQuery;

    public DIYColorDao(DaoConfig config) {
        super(config);
    }

    public DIYColorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DIY_MODE_ID is not unique: one DIY mode owns several colour rows.
        db.execSQL("CREATE TABLE " + constraint + "\"DIYCOLOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DIY_MODE_ID\" INTEGER NOT NULL ," + // 1: diyModeId
                "\"DIY_NAME\" TEXT," + // 2: diyName
                "\"X\" INTEGER NOT NULL ," + // 3: x
                "\"Y\" INTEGER NOT NULL ," + // 4: y
                "\"COLOR\" INTEGER NOT NULL ," + // 5: color
                "\"BRIGHTNESS\" INTEGER NOT NULL );"); // 6: brightness
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DIYCOLOR\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DIYColor entity) {
        // Clears the previous entity's values from the reused statement, so an unbound diyName is
        // written as NULL and not as the last row's name.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Only a stored entity binds its id; a null id lets AUTOINCREMENT choose the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // diyModeId and the four int fields are primitive and always bound, so an empty slot still
        // stores color 0.
        stmt.bindLong(2, entity.getDiyModeId());
 
        String diyName = entity.getDiyName();
        if (diyName != null) {
            stmt.bindString(3, diyName);
        }
        // int values go through bindLong; SQLite INTEGER is 64-bit, so the widening loses nothing.
        stmt.bindLong(4, entity.getX());
        stmt.bindLong(5, entity.getY());
        stmt.bindLong(6, entity.getColor());
        stmt.bindLong(7, entity.getBrightness());
    }

    /**
     * The platform-statement twin of the method above, with the same indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DIYColor entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDiyModeId());
 
        String diyName = entity.getDiyName();
        if (diyName != null) {
            stmt.bindString(3, diyName);
        }
        stmt.bindLong(4, entity.getX());
        stmt.bindLong(5, entity.getY());
        stmt.bindLong(6, entity.getColor());
        stmt.bindLong(7, entity.getBrightness());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the _id column at this entity's offset, or null if it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DIYColor readEntity(Cursor cursor, int offset) {
        // Only id and diyName are null-checked; the other five come from NOT NULL columns and are
        // read directly.
        DIYColor entity = new DIYColor( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // diyModeId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // diyName
            cursor.getInt(offset + 3), // x
            cursor.getInt(offset + 4), // y
            cursor.getInt(offset + 5), // color
            cursor.getInt(offset + 6) // brightness
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DIYColor entity, int offset) {
        // Overwrites every field of an existing object, in the same column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDiyModeId(cursor.getLong(offset + 1));
        entity.setDiyName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setX(cursor.getInt(offset + 3));
        entity.setY(cursor.getInt(offset + 4));
        entity.setColor(cursor.getInt(offset + 5));
        entity.setBrightness(cursor.getInt(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DIYColor entity, long rowId) {
        // Writes the new row id back so the caller's object now has its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DIYColor entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DIYColor entity) {
        // A null id marks a colour that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets update() rewrite stored colour rows.
        return true;
    }
    
    /**
     * Internal query to resolve the "diyColorBeens" to-many relationship of DIYMode: the colours
     * stored under that mode's diyModeId, in insertion (slot) order.
     */
    public List<DIYColor> _queryDIYMode_DiyColorBeens(long diyModeId) {
        // Holds the DAO's lock so that, if two threads call at once, only one of them builds and
        // stores the shared query.
        synchronized (this) {
            if (dIYMode_DiyColorBeensQuery == null) {
                QueryBuilder<DIYColor> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the actual mode id is set on each call
                // below.
                queryBuilder.where(Properties.DiyModeId.eq(null));
                queryBuilder.orderAsc(Properties.Id);
                dIYMode_DiyColorBeensQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to this thread, so setting the parameter here does
        // not affect a call running on another thread.
        Query<DIYColor> query = dIYMode_DiyColorBeensQuery.forCurrentThread();
        query.setParameter(0, diyModeId);
        // Runs the query right away and returns a list; a mode id with no stored colours gives an
        // empty list.
        return query.list();
    }

}
