/*
 * Describes a remote image, read from JSON by Jackson and passed through parcels. getUrl(int)
 * rewrites the stored url with a width query parameter so the server scales the image, and
 * getAspectRatio derives a ratio from the stored pixel size; both are kept out of JSON by
 * JsonIgnore.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import okhttp3.HttpUrl;

/**
 * Image of a stream entry: an absolute url and the original pixel size. The server scales the
 * image to the width given as query parameter "width".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image implements Parcelable {

    private static final String WIDTH_PARAMETER = "width";

    private String url;
    private int width;
    private int height;

    public Image() {
    }

    /**
     * Reads url, width and height in writeToParcel order; the two ints must stay in sequence.
     */
    protected Image(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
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

    @JsonProperty("width")
    public int getWidth() {
        return width;
    }

    @JsonProperty("width")
    public void setWidth(int width) {
        this.width = width;
    }

    @JsonProperty("height")
    public int getHeight() {
        return height;
    }

    @JsonProperty("height")
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The url for the given pixel width, e.g. width 600 gives url?width=600. A url that does not
     * parse is returned unchanged.
     */
    @JsonIgnore
    public String getUrl(int width) {
        // OkHttp's HttpUrl.parse returns null for anything that is not an absolute http or https
        // url, such as a relative path, which then comes back as is.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return url;
        }
        // setQueryParameter replaces an existing width rather than adding a second one, so a url
        // already carrying width=300 comes back with width=600 for a width of 600.
        return parsed.newBuilder()
                .setQueryParameter(WIDTH_PARAMETER, Integer.toString(width))
                .build()
                .toString();
    }

    /**
     * Width divided by height, e.g. 1200x675 gives 1.78.
     */
    @JsonIgnore
    public float getAspectRatio() {
        // The float cast comes before the division; integer division would give 1 for 1200x675. A
        // height of 0 gives Infinity, or NaN when width is also 0, rather than an exception.
        return (float) width / height;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
