/*
 * Carries one playable item's fields as immutable strings plus an int type, and lets Android pass
 * it between components as a Parcelable. writeToParcel flattens the seven fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order to
 * rebuild an equal item.
 */
package com.alvotor.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item: its id, title, a type, the address or path to play, its image, artist and
 * album.
 */
public class MyMedia implements Parcelable {

    private final String id;
    private final String title;
    private final int type;
    private final String url;
    private final String image;
    private final String artist;
    private final String album;

    public MyMedia(String id, String title, int type, String url, String image, String artist, String album) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.url = url;
        this.image = image;
        this.artist = artist;
        this.album = album;
    }

    protected MyMedia(Parcel in) {
        // Java evaluates arguments left to right, so the values are read in the order id, title,
        // type, url, image, artist, album. This must match the write order in writeToParcel
        // exactly, or fields shift into the wrong slots.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /**
     * The Parcelable contract needs this public static CREATOR so that Android can unmarshal
     * items. It can also size arrays of them.
     */
    public static final Creator<MyMedia> CREATOR = new Creator<MyMedia>() {
        @Override
        public MyMedia createFromParcel(Parcel in) {
            return new MyMedia(in);
        }

        @Override
        public MyMedia[] newArray(int size) {
            return new MyMedia[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. Any reorder or new field must be mirrored
        // in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(artist);
        dest.writeString(album);
    }
}
