/*
 * Maps Scene objects to rows of the SCENE table for greenDAO. The ordinals in Properties are the
 * column order used three times over: in the CREATE TABLE statement, as the 1-based bind positions
 * in bindValues, and as the cursor offsets in readEntity. createTable and dropTable set up and
 * remove the table itself. After an insert, updateKeyAfterInsert writes the new row id back into
 * the entity, so that the same object can later be updated or deleted.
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
 * DAO for table "SCENE".
*/
public class SceneDao extends AbstractDao<Scene, Long> {

    public static final String TABLENAME = "SCENE";

    /**
     * Properties of entity Scene.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument (0 to 5) is the cursor offset that readEntity adds to offset, and one
         * less than the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ImageName = new Property(1, String.class, "imageName", false, "IMAGE_NAME");
        public final static Property ImageData = new Property(2, byte[].class, "imageData", false, "IMAGE_DATA");
        public final static Property Rgb = new Property(3, int.class, "rgb", false, "RGB");
        public final static Property X = new Property(4, int.class, "x", false, "X");
        public final static Property Y = new Property(5, int.class, "y", false, "Y");
    }


    public SceneDao(DaoConfig config) {
        super(config);
    }

    public SceneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // A null id on insert lets SQLite pick the next row id. RGB, X and Y are NOT NULL,
        // matching Scene's int fields, which can never be null.
        db.execSQL("CREATE TABLE " + constraint + "\"SCENE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IMAGE_NAME\" TEXT," + // 1: imageName
                "\"IMAGE_DATA\" BLOB," + // 2: imageData
                "\"RGB\" INTEGER NOT NULL ," + // 3: rgb
                "\"X\" INTEGER NOT NULL ," + // 4: x
                "\"Y\" INTEGER NOT NULL );"); // 5: y
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCENE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Scene entity) {
        // Clears values left over from a previously bound entity. A null field is then simply not
        // bound, so it goes in as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id, parameter 1 stays NULL, and the AUTOINCREMENT key assigns a fresh one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String imageName = entity.getImageName();
        if (imageName != null) {
            stmt.bindString(2, imageName);
        }
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(3, imageData);
        }
        // The int widens to a long with its sign kept: rgb 0xFFFF0000 is stored as -65536, and
        // getInt in readEntity returns -65536 again.
        stmt.bindLong(4, entity.getRgb());
        stmt.bindLong(5, entity.getX());
        stmt.bindLong(6, entity.getY());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Scene entity) {
        // Same bindings as the DatabaseStatement version, for the platform statement type; the two
        // must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String imageName = entity.getImageName();
        if (imageName != null) {
            stmt.bindString(2, imageName);
        }
 
        byte[] imageData = entity.getImageData();
        if (imageData != null) {
            stmt.bindBlob(3, imageData);
        }
        stmt.bindLong(4, entity.getRgb());
        stmt.bindLong(5, entity.getX());
        stmt.bindLong(6, entity.getY());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in column offset+0. A NULL there reads as a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Scene readEntity(Cursor cursor, int offset) {
        // The argument order must match Scene's six-argument constructor. Only the nullable
        // columns are checked for NULL.
        Scene entity = new Scene( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // imageName
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // imageData
            cursor.getInt(offset + 3), // rgb
            cursor.getInt(offset + 4), // x
            cursor.getInt(offset + 5) // y
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Scene entity, int offset) {
        // Refills an existing object in place, column for column as in the constructor-based
        // readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImageData(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setRgb(cursor.getInt(offset + 3));
        entity.setX(cursor.getInt(offset + 4));
        entity.setY(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Scene entity, long rowId) {
        // rowId is the primary key SQLite assigned. Storing it marks the entity as saved for
        // hasKey.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Scene entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Scene entity) {
        // An entity without an id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls on this DAO.
        return true;
    }
    
}
