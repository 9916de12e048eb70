/*
 * Holds the mp4 entry of a JSON "formats"-style object as a nested Mp4 value. Unknown keys such as
 * other formats are ignored. Parcelling writes the Mp4 with writeParcelable and reads it back with
 * Mp4's class loader.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Formats implements Parcelable {

    private Mp4 mp4;

    public Formats() {
    }

    protected Formats(Parcel in) {
        // Mp4's class loader is needed to find its CREATOR, and a null mp4 reads back as null.
        mp4 = in.readParcelable(Mp4.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on to the nested Mp4.
        dest.writeParcelable(mp4, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Formats> CREATOR = new Creator<Formats>() {
        @Override
        public Formats createFromParcel(Parcel in) {
            return new Formats(in);
        }

        @Override
        public Formats[] newArray(int size) {
            return new Formats[size];
        }
    };

    @JsonProperty(value = "mp4")
    public Mp4 getMp4() {
        return mp4;
    }

    @JsonProperty(value = "mp4")
    public void setMp4(Mp4 mp4) {
        this.mp4 = mp4;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

}
