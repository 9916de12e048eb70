/*
 * Holds one search hit read from JSON by Jackson, which maps the keys "titel", "auszug",
 * "heft_id", "container_id" and "seite" through the annotated accessors and skips any other key.
 * The hit can also be passed between Android components as a Parcelable. writeToParcel writes the
 * parcel and the protected constructor reads it back through CREATOR, so the two must list the
 * same fields in the same order.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult implements Parcelable {
    private String title;
    private String issueId;
    private String containerId;
    private String outline;
    private int pdfPage;

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel source) {
            return new SearchResult(source);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    /**
     * Left empty for Jackson, which creates the object with it before calling the setters.
     */
    public SearchResult() {

    }

    /**
     * Reads title, outline, issueId, containerId, then pdfPage, the same sequence writeToParcel
     * uses. This is not the declaration order, so a field added to one method must go in the same
     * spot in the other, or every later value shifts.
     */
    protected SearchResult(Parcel in) {
        this.title = in.readString();
        this.outline = in.readString();
        this.issueId = in.readString();
        this.containerId = in.readString();
        this.pdfPage = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.outline);
        dest.writeString(this.issueId);
        dest.writeString(this.containerId);
        dest.writeInt(this.pdfPage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("titel")
    public String getTitle() {
        return this.title;
    }

    @JsonProperty("titel")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("auszug")
    public String getOutline() {
        return this.outline;
    }

    @JsonProperty("auszug")
    public void setOutline(String outline) {
        this.outline = outline;
    }

    @JsonProperty("heft_id")
    public String getIssueId() {
        return this.issueId;
    }

    @JsonProperty("heft_id")
    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    @JsonProperty("container_id")
    public String getContainerId() {
        return this.containerId;
    }

    @JsonProperty("container_id")
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @JsonProperty("seite")
    public int getPdfPage() {
        return pdfPage;
    }

    @JsonProperty("seite")
    public void setPdfPage(int pdfPage) {
        this.pdfPage = pdfPage;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
