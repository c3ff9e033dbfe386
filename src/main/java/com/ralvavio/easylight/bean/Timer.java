/*
 * Carries one timer slot between screens as a Parcelable. writeToParcel writes the thirteen fields
 * in a fixed order, and the protected constructor, reached through CREATOR, reads them back in
 * that same order. The nested repeat days travel through RepeatTime's own CREATOR, so each day is
 * written and read by RepeatTime itself. The two boolean-like values, the open flag and the
 * per-day repeat flag, both go through the parcel as a single byte.
 */
package com.ralvavio.easylight.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One timer slot of the light, decoded from and encoded into its 10-byte record. action is
 * 0 stopped, 1 active, 2 free; type is -1 placeholder, 0 colour, 2 mode; open switches the light
 * on or off when the timer fires. Not stored locally.
 */
public class Timer implements Parcelable {

    private long timerId;
    private int num;
    private int action;
    private int hh;
    private int mm;
    private List<RepeatTime> repeatTimes;
    private boolean open;
    private int type;
    private int rgb;
    private int wwBrightness;
    private int brightness;
    private int model;
    private int velocity;

    public Timer() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. Inserting a field on one side only
     * shifts every value after it.
     */
    protected Timer(Parcel in) {
        timerId = in.readLong();
        num = in.readInt();
        action = in.readInt();
        hh = in.readInt();
        mm = in.readInt();
        // Rebuilds each element with RepeatTime.CREATOR, so a change to RepeatTime's parcel layout
        // carries through here without edits.
        repeatTimes = in.createTypedArrayList(RepeatTime.CREATOR);
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        open = in.readByte() != 0;
        type = in.readInt();
        rgb = in.readInt();
        wwBrightness = in.readInt();
        brightness = in.readInt();
        model = in.readInt();
        velocity = in.readInt();
    }

    public long getTimerId() {
        return timerId;
    }

    public void setTimerId(long timerId) {
        this.timerId = timerId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getHh() {
        return hh;
    }

    public void setHh(int hh) {
        this.hh = hh;
    }

    public int getMm() {
        return mm;
    }

    public void setMm(int mm) {
        this.mm = mm;
    }

    public List<RepeatTime> getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(List<RepeatTime> repeatTimes) {
        this.repeatTimes = repeatTimes;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRgb() {
        return rgb;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
    }

    public int getWwBrightness() {
        return wwBrightness;
    }

    public void setWwBrightness(int wwBrightness) {
        this.wwBrightness = wwBrightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    @Override
    public String toString() {
        // Each element of repeatTimes prints through RepeatTime.toString, and a null list prints
        // as "null".
        return "Timer{timerId=" + timerId + ", num=" + num + ", action=" + action + ", hh=" + hh
                + ", mm=" + mm + ", repeatTimes=" + repeatTimes + ", open=" + open
                + ", type=" + type + ", rgb=" + rgb + ", wwBrightness=" + wwBrightness
                + ", brightness=" + brightness + ", model=" + model + ", velocity=" + velocity
                + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout that the protected constructor reads.
        dest.writeLong(timerId);
        dest.writeInt(num);
        dest.writeInt(action);
        dest.writeInt(hh);
        dest.writeInt(mm);
        // writeTypedList writes -1 for null and createTypedArrayList turns that back into null;
        // a list comes back as an ArrayList, which EditTimerActivity casts to.
        dest.writeTypedList(repeatTimes);
        // One byte, 1 for true and 0 for false, since it is written as a byte rather than an int.
        dest.writeByte((byte) (open ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(rgb);
        dest.writeInt(wwBrightness);
        dest.writeInt(brightness);
        dest.writeInt(model);
        dest.writeInt(velocity);
    }

    /**
     * Android looks this up by reflection, so it must stay a public static final field named
     * CREATOR.
     */
    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
        @Override
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        @Override
        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };
}
