/*
 * Holds one table-of-contents article read from JSON: teaser, image, display mode, container and
 * HTML ids, page number and title, each mapped from its own key by the annotated accessors.
 * Objects are passed between Android components as Parcelables, and writeToParcel and the
 * protected constructor share one fixed field order. isPdfOnly turns the display value into a
 * flag.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TocArticle implements Parcelable {
    /**
     * The one display value that isPdfOnly treats as PDF-only.
     */
    private static final String PDF_ONLY = "pdf";

    private String teaser;
    private String image;
    private String display;
    private String containerId;
    private String title;
    private String htmlId;
    /**
     * Page number as an int from "seite"; Toc keeps its own "seite" value as a String instead.
     */
    private int page;

    public static final Parcelable.Creator<TocArticle> CREATOR = new Parcelable.Creator<TocArticle>() {
        public TocArticle createFromParcel(Parcel source) {
            return new TocArticle(source);
        }

        public TocArticle[] newArray(int size) {
            return new TocArticle[size];
        }
    };

    public TocArticle() {

    }

    /**
     * Reads teaser, display, image, containerId, htmlId, page, title, the same order as
     * writeToParcel and not the declaration order. The int page sits between strings, so a
     * mismatch in either method would misread every following value.
     */
    protected TocArticle(Parcel in) {
        this.teaser = in.readString();
        this.display = in.readString();
        this.image = in.readString();
        this.containerId = in.readString();
        this.htmlId = in.readString();
        this.page = in.readInt();
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.teaser);
        dest.writeString(this.display);
        dest.writeString(this.image);
        dest.writeString(this.containerId);
        dest.writeString(this.htmlId);
        dest.writeInt(this.page);
        dest.writeString(this.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("anriss")
    public String getTeaser() {
        return this.teaser;
    }

    @JsonProperty("anriss")
    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    @JsonProperty("bild")
    public String getImage() {
        return this.image;
    }

    @JsonProperty("bild")
    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("anzeigen")
    public String getDisplay() {
        return this.display;
    }

    @JsonProperty("anzeigen")
    public void setDisplay(String display) {
        this.display = display;
    }

    @JsonProperty("container_id")
    public String getContainerId() {
        return this.containerId;
    }

    @JsonProperty("container_id")
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @JsonProperty("html_id")
    public String getHtmlId() {
        return this.htmlId;
    }

    @JsonProperty("html_id")
    public void setHtmlId(String htmlId) {
        this.htmlId = htmlId;
    }

    @JsonProperty("seite")
    public int getPage() {
        return this.page;
    }

    @JsonProperty("seite")
    public void setPage(int page) {
        this.page = page;
    }

    @JsonProperty("titel")
    public String getTitle() {
        return this.title;
    }

    @JsonProperty("titel")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Putting the constant first makes a null display give false rather than an exception. The
     * match is exact and case-sensitive: "pdf" gives true, while "PDF" or "html" give false.
     */
    @JsonIgnore
    public boolean isPdfOnly() {
        return PDF_ONLY.equals(display);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
