/*
 * Wraps one file reference read from the JSON key "datei"; Jackson deserializes it and Android
 * components pass it as a Parcelable. writeToParcel stores only that string and the protected
 * constructor, reached through CREATOR, reads it back. Any new field must be added to both methods
 * in the same position.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Thumbnail implements Parcelable {
    private String file;

    /**
     * Android looks up this public static field by name to rebuild the object from a parcel.
     */
    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel source) {
            return new Thumbnail(source);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };

    public Thumbnail() {

    }

    protected Thumbnail(Parcel in) {
        this.file = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("datei")
    public String getFile() {
        return this.file;
    }

    @JsonProperty("datei")
    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
