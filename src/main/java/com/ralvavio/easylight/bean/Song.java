package com.ralvavio.easylight.bean;

/**
 * One audio file from the MediaStore, with the flags of the music lists: selceted when it is in
 * the play list, play while it is the one playing.
 */
public class Song {

    private int id;
    private String name;
    private String displayName;
    private String filePath;
    private int durationTime;
    private Artist artist;
    private boolean selceted;
    private boolean play;

    public Song() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public boolean isSelceted() {
        return selceted;
    }

    public void setSelceted(boolean selceted) {
        this.selceted = selceted;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
