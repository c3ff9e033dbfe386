/*
 * Maps BleDevice objects to the four-column BLE_DEVICE table for greenDAO: it creates and drops
 * the table, binds an entity's fields to insert and update statements, and builds entities back
 * from cursor rows. The Properties ordinals, the column order in createTable, the 1-based bind
 * indexes and the cursor offsets all follow one order (id, name, address, groupId). A new column
 * must take the same slot in each of these places. The row id is the key: it is null before the
 * insert and set from SQLite's row id afterwards.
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
 * DAO for table "BLE_DEVICE".
*/
public class BleDeviceDao extends AbstractDao<BleDevice, Long> {

    public static final String TABLENAME = "BLE_DEVICE";

    /**
     * Properties of entity BleDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks Id as the primary key, stored in the column named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Address = new Property(2, String.class, "address", false, "ADDRESS");
        /**
         * Declared as long.class with no null case, matching the NOT NULL GROUP_ID column.
         */
        public final static Property GroupId = new Property(3, long.class, "groupId", false, "GROUP_ID");
    }


    public BleDeviceDao(DaoConfig config) {
        super(config);
    }

    public BleDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left alone instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_DEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"ADDRESS\" TEXT," + // 2: address
                "\"GROUP_ID\" INTEGER NOT NULL );"); // 3: groupId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_DEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleDevice entity) {
        // Statements are reused, so values from the previous entity are cleared first; any field
        // that is then left unbound is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so SQLite's AUTOINCREMENT picks the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
        // groupId is primitive and always bound, for example 0 for a device that was never given a
        // group.
        stmt.bindLong(4, entity.getGroupId());
    }

    /**
     * Same binding as the overload above, for the platform statement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BleDevice entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
        stmt.bindLong(4, entity.getGroupId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so it is 0 for a plain query
        // on this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BleDevice readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+3 in Properties order; groupId has no null check
        // because its column is NOT NULL.
        BleDevice entity = new BleDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address
            cursor.getLong(offset + 3) // groupId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BleDevice entity, int offset) {
        // Refreshes an existing object in place, using the same column order as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroupId(cursor.getLong(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BleDevice entity, long rowId) {
        // Copies the new row id into the entity so that later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BleDevice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BleDevice entity) {
        // A null id tells greenDAO that the entity has not been stored yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() on rows that are already stored.
        return true;
    }
    
}
