/*
 * Holds the id, name and color of a category, which Jackson reads from the keys id, titel and
 * farbe and which can be parcelled. The Java names differ from the JSON keys, so the @JsonProperty
 * values decide the mapping, not the getter names. The class stores the values and does no
 * conversion.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * The "rubrik" object of a TOC category. The color is hex without the leading '#'.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TocInnerCategory implements Parcelable {

    private String id;
    private String name;
    /**
     * Kept as the server's string; the class never parses it into a color value.
     */
    private String color;

    public TocInnerCategory() {
    }

    /**
     * Reads id, name and color in the same order that writeToParcel writes them, so the two
     * methods must change together.
     */
    protected TocInnerCategory(Parcel in) {
        id = in.readString();
        name = in.readString();
        color = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TocInnerCategory> CREATOR = new Creator<TocInnerCategory>() {
        @Override
        public TocInnerCategory createFromParcel(Parcel in) {
            return new TocInnerCategory(in);
        }

        @Override
        public TocInnerCategory[] newArray(int size) {
            return new TocInnerCategory[size];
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

    /**
     * The JSON key "titel" fills name, and no "name" key is read.
     */
    @JsonProperty("titel")
    public String getName() {
        return name;
    }

    @JsonProperty("titel")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("farbe")
    public String getColor() {
        return color;
    }

    @JsonProperty("farbe")
    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
