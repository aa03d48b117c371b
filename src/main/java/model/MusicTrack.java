/*
 * Holds one device audio track and makes it Parcelable so it can travel in intents and bundles;
 * writeToParcel and the Parcel constructor form a matched pair.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio file from MediaStore; duration is in milliseconds.
 */
public class MusicTrack implements Parcelable {
    public int id;
    public String title;
    public String artist;
    public int duration;
    public String path;

    public MusicTrack() {
    }

    /**
     * Reads id, title, artist, duration and path in exactly the order writeToParcel writes them; a
     * field added to one side must be added to the other.
     */
    protected MusicTrack(Parcel in) {
        id = in.readInt();
        title = in.readString();
        artist = in.readString();
        duration = in.readInt();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform uses this to rebuild tracks, and arrays of them, from a parcel.
     */
    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };
}
