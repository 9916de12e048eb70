/*
 * Holds the formats of one video, which Jackson reads from the "formats" key and which is
 * parcelled as a nested Parcelable. Equality and hash look only at the mp4 360 and 720 resolutions
 * reached through getMp4. Two answers with the same two URLs are therefore equal, even when other
 * parts of formats differ.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.Objects;

/**
 * Answer of the video info request: the downloadable formats of one video.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInfo implements Parcelable {

    private Formats formats;

    public VideoInfo() {
    }

    protected VideoInfo(Parcel in) {
        formats = in.readParcelable(Formats.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(formats, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @JsonProperty("formats")
    public Formats getFormats() {
        return formats;
    }

    @JsonProperty("formats")
    public void setFormats(Formats formats) {
        this.formats = formats;
    }

    /**
     * Equal when both carry the same mp4 resolutions (compared by URL).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoInfo)) {
            return false;
        }
        Mp4 mine = getMp4();
        Mp4 other = ((VideoInfo) o).getMp4();
        // When formats or mp4 is missing on either side, the two are equal only if both lack it,
        // because mine == other is then true only for two nulls.
        if (mine == null || other == null) {
            return mine == other;
        }
        // Each Resolution compares by its url, so this is a URL-by-URL check; a null resolution
        // equals only another null one.
        return Objects.equals(mine.getResolution360(), other.getResolution360())
                && Objects.equals(mine.getResolution720(), other.getResolution720());
    }

    @Override
    public int hashCode() {
        Mp4 mp4 = getMp4();
        // Matches equals: a missing mp4 hashes to 0, and otherwise the url hashes of the two
        // resolutions are combined, so equal objects always hash alike.
        return mp4 == null ? 0 : Objects.hash(mp4.getResolution360(), mp4.getResolution720());
    }

    /**
     * Keeps a null formats from reaching equals and hashCode as an exception.
     */
    private Mp4 getMp4() {
        return formats == null ? null : formats.getMp4();
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
