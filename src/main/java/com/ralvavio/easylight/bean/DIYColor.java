/*
 * A greenDAO entity and a Parcelable for one colour entry, holding row id, owning mode id, a name,
 * x and y, colour and brightness. DIYColorDao builds and reads it through the seven-argument
 * constructor and the accessors. The Parcel constructor and writeToParcel let it travel between
 * components, for example as an Intent extra. The parcel layout has to stay the same on both the
 * writing and the reading side.
 */
package com.ralvavio.easylight.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;

/**
 * One colour slot of a DIY mode, or of a fixed colour slot in the colour and white pages.
 * diyModeId holds the owning DIYMode.diyModeId (not its row id); color 0 means an empty slot and
 * brightness is a percentage.
 */
@Entity
public class DIYColor implements Parcelable {

    /**
     * Null until greenDAO inserts the row; it is then set from the new row id.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Primitive and NOT NULL in the table, so a value that is never set is stored as 0.
     */
    @NotNull
    private long diyModeId;
    private String diyName;
    private int x;
    private int y;
    private int color;
    private int brightness;

    public DIYColor(Long id, long diyModeId, String diyName, int x, int y, int color,
            int brightness) {
        this.id = id;
        this.diyModeId = diyModeId;
        this.diyName = diyName;
        this.x = x;
        this.y = y;
        this.color = color;
        this.brightness = brightness;
    }

    public DIYColor() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; if only one side changes,
     * every field after the change is misread.
     */
    protected DIYColor(Parcel in) {
        // A leading 0 byte means no id follows, so a null id stays null across the parcel instead
        // of turning into 0.
        id = in.readByte() == 0 ? null : in.readLong();
        diyModeId = in.readLong();
        diyName = in.readString();
        x = in.readInt();
        y = in.readInt();
        color = in.readInt();
        brightness = in.readInt();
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

    public int getX() {
        return this.x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return this.y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBrightness() {
        return this.brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one presence byte before the id: a null id writes only byte 0, while id 42 writes
        // byte 1 and then the long 42.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeLong(diyModeId);
        dest.writeString(diyName);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(color);
        dest.writeInt(brightness);
    }

    /**
     * Android's unmarshalling looks up this static field by name to rebuild DIYColor objects and
     * arrays.
     */
    public static final Parcelable.Creator<DIYColor> CREATOR = new Parcelable.Creator<DIYColor>() {
        @Override
        public DIYColor createFromParcel(Parcel in) {
            return new DIYColor(in);
        }

        @Override
        public DIYColor[] newArray(int size) {
            return new DIYColor[size];
        }
    };
}
