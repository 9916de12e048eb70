/*
 * Wraps the single title string of an issue highlight, read from JSON by Jackson and carried in
 * parcels inside Issue. Equality and hash code both depend only on the title, so two highlights
 * with the same text, or both with a null title, are equal.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.Objects;

/**
 * One highlight line of an issue, shown as a bullet point in the pane view info box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Highlight implements Parcelable {

    private String title;

    public Highlight() {
    }

    /**
     * Mirrors writeToParcel: one string, possibly null.
     */
    protected Highlight(Parcel in) {
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Highlight> CREATOR = new Creator<Highlight>() {
        @Override
        public Highlight createFromParcel(Parcel in) {
            return new Highlight(in);
        }

        @Override
        public Highlight[] newArray(int size) {
            return new Highlight[size];
        }
    };

    @JsonProperty("titel")
    public String getTitle() {
        return title;
    }

    @JsonProperty("titel")
    public void setTitle(String title) {
        this.title = title;
    }

    // Part of Issue's value equality.
    @Override
    public boolean equals(Object o) {
        return o instanceof Highlight && Objects.equals(title, ((Highlight) o).title);
    }

    /**
     * Objects.hashCode gives 0 for a null title, matching equals, which treats two null titles as
     * equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
