package com.MELTEREL;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called, its tags, and its kind.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, read from the values of the track type arrays.
     */
    public enum TrackType {
        /**
         * Parcels carry these by name, so a renamed constant cannot be read back from a parcel
         * written under the old name.
         */
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @param value "asset", "remote" or "stream"; any other value is taken from the uri: a
         *              web address is a remote file, anything else an asset.
         */
        static TrackType fromString(String value, String uri) {
            // Matched ignoring case; a null value falls through to the uri.
            if ("asset".equalsIgnoreCase(value)) return ASSET;
            if ("remote".equalsIgnoreCase(value)) return REMOTE;
            if ("stream".equalsIgnoreCase(value)) return LIVE_STREAM;
            return isWebAddress(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * One shared instance whose fields are mutable, so writing to it changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String uri;
    String title;
    String description;
    /**
     * Not set by the constructor, so tags default to "" rather than null.
     */
    String artist = "";
    String album = "";
    String year = "";
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; both must change together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /**
     * @return The item that stands for no track; it matches no playlist row.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * isAsset goes by the type but isRemote by the uri, so a REMOTE item with a non-web uri is
     * neither, and a LIVE_STREAM with a web uri is remote.
     */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return True when the uri is a web address, so the track can be fetched or shared by it.
     */
    boolean isRemote() {
        return isWebAddress(uri);
    }

    boolean isSameAs(AudioItem other) {
        // Description and tags are not compared.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same; a null and a non-null are not.
        return first == second || (first != null && first.isSameAs(second));
    }

    private static boolean isWebAddress(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
