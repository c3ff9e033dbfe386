/*
 * Maps BleGroup objects to the three-column BLE_GROUP table for greenDAO. It covers creating and
 * dropping the table, binding an entity to statements and reading rows back into entities. Every
 * place uses the same column order (id, groupId, name): the Properties ordinals, createTable, the
 * 1-based bind indexes and the cursor offsets. The in-memory device list of BleGroup is never
 * bound or read here, so a loaded group always starts with an empty list.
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
 * DAO for table "BLE_GROUP".
*/
public class BleGroupDao extends AbstractDao<BleGroup, Long> {

    public static final String TABLENAME = "BLE_GROUP";

    /**
     * Properties of entity BleGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * groupId is the timestamp that devices refer to, not the row key; only Id carries the
         * primary-key flag.
         */
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
    }


    public BleGroupDao(DaoConfig config) {
        super(config);
    }

    public BleGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating the table over an existing one makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"NAME\" TEXT);"); // 2: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_GROUP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleGroup entity) {
        // Clears the previous entity's values from the reused statement; a field left unbound
        // afterwards is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound because it is primitive; a group built with the no-argument constructor is
        // stored with groupId 0.
        stmt.bindLong(2, entity.getGroupId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BleGroup entity) {
        // Same steps as the DatabaseStatement overload; the two must be changed together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the _id value found at the start of this entity's columns, or null if that value
        // is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BleGroup readEntity(Cursor cursor, int offset) {
        // Reads offset+0 to offset+2; the NOT NULL groupId column is read directly and only id and
        // name are null-checked.
        BleGroup entity = new BleGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BleGroup entity, int offset) {
        // Fills an existing object in place, in the same column order as the constructor.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BleGroup entity, long rowId) {
        // Stores SQLite's new row id in the entity, so a later update targets this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BleGroup entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BleGroup entity) {
        // A null id means the group has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() on stored groups.
        return true;
    }
    
}
