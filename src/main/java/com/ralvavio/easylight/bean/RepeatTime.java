/*
 * Carries one weekday of a timer between screens as a Parcelable. writeToParcel writes the four
 * fields in a fixed order, and CREATOR rebuilds the object through the protected constructor,
 * which reads them back in that same order.
 */
package com.ralvavio.easylight.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One weekday of a device timer: pos is its bit (0 to 6) in the repeat mask, day its shown name,
 * repeat whether the timer fires on that day.
 */
public class RepeatTime implements Parcelable {

    private long timerId;
    private int pos;
    private String day;
    private boolean repeat;

    public RepeatTime() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, int, string, byte. Changing one side
     * without the other shifts every later field.
     */
    protected RepeatTime(Parcel in) {
        timerId = in.readLong();
        pos = in.readInt();
        day = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        repeat = in.readByte() != 0;
    }

    public long getTimerId() {
        return timerId;
    }

    public void setTimerId(long timerId) {
        this.timerId = timerId;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public String toString() {
        return "RepeatTime{timerId=" + timerId + ", pos=" + pos + ", day=" + day
                + ", repeat=" + repeat + "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timerId);
        dest.writeInt(pos);
        dest.writeString(day);
        dest.writeByte((byte) (repeat ? 1 : 0));
    }

    /**
     * Android finds this by reflection, so it must stay a public static final field named CREATOR.
     */
    public static final Parcelable.Creator<RepeatTime> CREATOR = new Parcelable.Creator<RepeatTime>() {
        @Override
        public RepeatTime createFromParcel(Parcel in) {
            return new RepeatTime(in);
        }

        @Override
        public RepeatTime[] newArray(int size) {
            return new RepeatTime[size];
        }
    };
}
