/*
 * Groups the articles of one table-of-contents section with that section's descriptor, read from
 * the JSON keys "inhalt_artikel" and "rubrik". The article list is parcelled behind a marker byte
 * so that null survives the round trip. The TocInnerCategory is written with writeValue and read
 * with readValue. getId, getName and getColor forward to that descriptor, so they need "rubrik" to
 * have been present.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.remoting.Constants;
import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TocCategory implements Parcelable {
    private List<TocArticle> articles;
    private TocInnerCategory category;

    public static final Parcelable.Creator<TocCategory> CREATOR = new Parcelable.Creator<TocCategory>() {
        public TocCategory createFromParcel(Parcel source) {
            return new TocCategory(source);
        }

        public TocCategory[] newArray(int size) {
            return new TocCategory[size];
        }
    };

    public TocCategory() {

    }

    protected TocCategory(Parcel in) {
        if (in.readByte() == Constants.EXISTS_INDICATOR_BYTE) {
            this.articles = new ArrayList<>();
            in.readList(this.articles, TocArticle.class.getClassLoader());
        } else {
            this.articles = null;
        }
        // Must stay after the list to match writeToParcel, which writes the marker byte and list
        // first and the category value last.
        this.category = (TocInnerCategory) in.readValue(TocInnerCategory.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (this.articles == null) {
            dest.writeByte(Constants.NULL_INDICATOR_BYTE);
        } else {
            dest.writeByte(Constants.EXISTS_INDICATOR_BYTE);
            dest.writeList(this.articles);
        }
        dest.writeValue(this.category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("inhalt_artikel")
    public List<TocArticle> getArticles() {
        return this.articles;
    }

    @JsonProperty("inhalt_artikel")
    public void setArticles(List<TocArticle> articles) {
        this.articles = articles;
    }

    @JsonProperty("rubrik")
    protected TocInnerCategory getCategory() {
        return this.category;
    }

    @JsonProperty("rubrik")
    protected void setCategory(TocInnerCategory category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Delegates to the inner category. If "rubrik" was absent, category is null and this throws
     * NullPointerException, as do getName and getColor.
     */
    @JsonIgnore
    public String getId() {
        return this.category.getId();
    }

    @JsonIgnore
    public String getName() {
        return this.category.getName();
    }

    /**
     * Returns the colour with a "#" prefix and uses "000000" when the stored value is null or
     * empty: "ff8800" becomes "#ff8800" and "" becomes "#000000". Any other stored value is passed
     * through unchanged.
     */
    @JsonIgnore
    public String getColor() {
        String colorString = this.category.getColor();

        if (TextUtils.isEmpty(colorString)) {
            colorString = "000000";
        }

        return "#" + colorString;
    }
}
