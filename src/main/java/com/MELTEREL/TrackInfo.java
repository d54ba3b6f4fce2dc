package com.MELTEREL;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a missing tag is "".
 */
final class TrackInfo {

    /**
     * One shared instance, so read() returns the same object for every file without tags.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * @return The info of a file without tags.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return The tags of the retriever's file; empty() when it has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        // When all four tags are empty after trimming, the shared EMPTY is returned.
        return (info.title + info.artist + info.album + info.year).isEmpty() ? EMPTY : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" and whitespace is trimmed, so a tag of only spaces counts as
        // missing.
        return value != null ? value.trim() : "";
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
