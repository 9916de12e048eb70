/*
 * Wraps a single title string read from the JSON key "titel", so Jackson can deserialize it and
 * Android components can pass it as a Parcelable. The parcel holds just that one string:
 * writeToParcel writes it and the protected constructor reads it back through CREATOR.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmallTitle implements Parcelable {
    private String title;

    public static final Parcelable.Creator<SmallTitle> CREATOR = new Parcelable.Creator<SmallTitle>() {
        public SmallTitle createFromParcel(Parcel source) {
            return new SmallTitle(source);
        }

        public SmallTitle[] newArray(int size) {
            return new SmallTitle[size];
        }
    };

    /**
     * Empty constructor for Jackson, which then sets the title through setTitle.
     */
    public SmallTitle() {

    }

    protected SmallTitle(Parcel in) {
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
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

    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
