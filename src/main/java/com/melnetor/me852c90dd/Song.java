/*
 * Holds one history entry's text and image URLs; the constructor takes both image URLs before the
 * time.
 */
package com.melnetor.me852c90dd;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
