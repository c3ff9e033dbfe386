package com.ralvavio.easylight.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A scene: a picture (JPEG bytes), its name, and the colour picked at point (x, y) of it.
 * isLast marks the in-memory "add scene" entry at the end of the list and is never stored.
 */
@Entity
public class Scene {

    @Id(autoincrement = true)
    private Long id;
    private String imageName;
    private byte[] imageData;
    private int rgb;
    private int x;
    private int y;

    @Transient
    private boolean isLast;

    public Scene(Long id, String imageName, byte[] imageData, int rgb, int x, int y) {
        this.id = id;
        this.imageName = imageName;
        this.imageData = imageData;
        this.rgb = rgb;
        this.x = x;
        this.y = y;
    }

    public Scene() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImageName() {
        return this.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public int getRgb() {
        return this.rgb;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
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

    public boolean getIsLast() {
        return this.isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }
}
