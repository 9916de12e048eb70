/*
 * Holds one content page read from JSON by Jackson and passes it between Android components as a
 * Parcelable. The parcel constructor reads title then html in the same order writeToParcel writes
 * them, and either may be null.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * A content page: its title and the HTML that goes into the article template.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Content implements Parcelable {

    private String title;
    private String html;

    public Content() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; swapping the two lines
     * would put the html into the title.
     */
    protected Content(Parcel in) {
        title = in.readString();
        html = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(html);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Android to recreate the page from a Parcel; newArray only allocates, leaving
     * every slot null.
     */
    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("html")
    public String getHtml() {
        return html;
    }

    @JsonProperty("html")
    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
