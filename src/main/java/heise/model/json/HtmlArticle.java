/*
 * Maps one article entry of a container between JSON, via Jackson, and Android parcels. It only
 * stores the two ids; nothing here links them to the articles they name.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * Article entry of a container: the article id (as in IssueMeta's articles) and its html id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HtmlArticle implements Parcelable {

    private String id;
    private String htmlId;

    public HtmlArticle() {
    }

    /**
     * Reads id then htmlId, the order writeToParcel writes them; either may be null, since
     * writeString accepts null.
     */
    protected HtmlArticle(Parcel in) {
        id = in.readString();
        htmlId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(htmlId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild entries from a Parcel; newArray returns an array of nulls for the
     * caller to fill.
     */
    public static final Creator<HtmlArticle> CREATOR = new Creator<HtmlArticle>() {
        @Override
        public HtmlArticle createFromParcel(Parcel in) {
            return new HtmlArticle(in);
        }

        @Override
        public HtmlArticle[] newArray(int size) {
            return new HtmlArticle[size];
        }
    };

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("html_id")
    public String getHtmlId() {
        return htmlId;
    }

    @JsonProperty("html_id")
    public void setHtmlId(String htmlId) {
        this.htmlId = htmlId;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
