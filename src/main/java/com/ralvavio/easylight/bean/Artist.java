package com.ralvavio.easylight.bean;

import java.util.List;

/**
 * The artist of a Song, as named in the MediaStore, with the songs known for it.
 */
public class Artist {

    private long id;
    private String name;
    private List<Song> songs;

    public Artist(long id, String name, List<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }
}
