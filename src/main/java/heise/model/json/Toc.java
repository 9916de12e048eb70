/*
 * Models a table of contents read from JSON: a page value from "seite" and a list of TocCategory
 * entries from "categories", each of which nests its own articles. The class is Parcelable.
 * writeToParcel and the protected constructor put a marker byte before the category list, so a
 * missing list is restored as null rather than as an empty list.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.remoting.Constants;
import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Toc implements Parcelable {
    private String page;
    private List<TocCategory> categories;

    public static final Parcelable.Creator<Toc> CREATOR = new Parcelable.Creator<Toc>() {
        public Toc createFromParcel(Parcel source) {
            return new Toc(source);
        }

        public Toc[] newArray(int size) {
            return new Toc[size];
        }
    };

    public Toc() {

    }

    protected Toc(Parcel in) {
        this.page = in.readString();
        // The marker written by writeToParcel decides the branch. EXISTS_INDICATOR_BYTE means a
        // list follows, and it is read into a fresh ArrayList with each element rebuilt through
        // TocCategory's class loader. Any other byte leaves categories null and reads nothing
        // more.
        if (in.readByte() == Constants.EXISTS_INDICATOR_BYTE) {
            this.categories = new ArrayList<>();
            in.readList(this.categories, TocCategory.class.getClassLoader());
        } else {
            this.categories = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.page);

        if (this.categories == null) {
            dest.writeByte(Constants.NULL_INDICATOR_BYTE);
        } else {
            dest.writeByte(Constants.EXISTS_INDICATOR_BYTE);
            dest.writeList(this.categories);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("seite")
    public String getPage() {
        return this.page;
    }

    @JsonProperty("seite")
    public void setPage(String page) {
        this.page = page;
    }

    @JsonProperty("categories")
    public List<TocCategory> getCategories() {
        return this.categories;
    }

    @JsonProperty("categories")
    public void setCategories(List<TocCategory> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
