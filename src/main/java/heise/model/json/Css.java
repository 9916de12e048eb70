/*
 * Holds one stylesheet string read from the JSON key "stylesheet". The string goes through a
 * Parcel as a single value, and unknown JSON keys are ignored.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Css implements Parcelable {

    private String stylesheet;

    public Css() {
    }

    /**
     * Reads the one string writeToParcel writes, and null round-trips as null.
     */
    protected Css(Parcel in) {
        stylesheet = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stylesheet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Css> CREATOR = new Creator<Css>() {
        @Override
        public Css createFromParcel(Parcel in) {
            return new Css(in);
        }

        @Override
        public Css[] newArray(int size) {
            return new Css[size];
        }
    };

    @JsonProperty(value = "stylesheet")
    public String getStylesheet() {
        return stylesheet;
    }

    @JsonProperty(value = "stylesheet")
    public void setStylesheet(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

}
