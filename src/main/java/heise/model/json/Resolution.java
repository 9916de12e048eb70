/*
 * Holds the URL of one video file, which Jackson reads from the "url" key and which is parcelled
 * as a single string. Equality and hash depend only on that URL, which lets VideoInfo compare its
 * resolutions by value.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.Objects;

/**
 * One mp4 variant of a video: the absolute URL the video file is fetched from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resolution implements Parcelable {

    private String url;

    public Resolution() {
    }

    protected Resolution(Parcel in) {
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Resolution> CREATOR = new Creator<Resolution>() {
        @Override
        public Resolution createFromParcel(Parcel in) {
            return new Resolution(in);
        }

        @Override
        public Resolution[] newArray(int size) {
            return new Resolution[size];
        }
    };

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    // Part of VideoInfo's value equality.
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; two instances whose urls are both null are equal, because
        // Objects.equals treats two nulls as equal.
        return o instanceof Resolution && Objects.equals(url, ((Resolution) o).url);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since the same url gives the same hash; a null url hashes to 0.
        return Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
