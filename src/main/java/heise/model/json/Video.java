/*
 * Describes one video read from JSON: a container value and id, size values for 180p, 270p, 360p
 * and 720p, an hd flag, a sequence and a signature string. Jackson maps each field through the
 * annotated accessors. writeToParcel writes the object and the protected constructor rebuilds it,
 * both in one shared field order. getSize combines the stored sizes with the user's video quality
 * setting from Preferences.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;
import heise.utils.Preferences;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Video implements Parcelable {
    private String container;
    private String containerId;
    /**
     * Per-resolution values from the "groesse..." keys; a missing key leaves 0, which getSize
     * treats as absent for 720p.
     */
    private int size180p;
    private int size270p;
    private int size360p;
    private int size720p;
    private int hd;
    private String sequence;
    private String signature;

    /**
     * Android requires this public static field to recreate Video objects from a parcel.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public Video() {

    }

    /**
     * Reads strings and ints in exactly the order writeToParcel writes them: container,
     * containerId, the four sizes from 180p up, hd, sequence, signature. Reordering either side
     * misreads every later value.
     */
    protected Video(Parcel in) {
        this.container = in.readString();
        this.containerId = in.readString();
        this.size180p = in.readInt();
        this.size270p = in.readInt();
        this.size360p = in.readInt();
        this.size720p = in.readInt();
        this.hd = in.readInt();
        this.sequence = in.readString();
        this.signature = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.container);
        dest.writeString(this.containerId);
        dest.writeInt(this.size180p);
        dest.writeInt(this.size270p);
        dest.writeInt(this.size360p);
        dest.writeInt(this.size720p);
        dest.writeInt(this.hd);
        dest.writeString(this.sequence);
        dest.writeString(this.signature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("container")
    public String getContainer() {
        return this.container;
    }

    @JsonProperty("container")
    public void setContainer(String container) {
        this.container = container;
    }

    @JsonProperty("container_id")
    public String getContainerId() {
        return this.containerId;
    }

    @JsonProperty("container_id")
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @JsonProperty("groesse180p")
    public int getSize180p() {
        return this.size180p;
    }

    @JsonProperty("groesse180p")
    public void setSize180p(int size180p) {
        this.size180p = size180p;
    }

    @JsonProperty("groesse270p")
    public int getSize270p() {
        return this.size270p;
    }

    @JsonProperty("groesse270p")
    public void setSize270p(int size270p) {
        this.size270p = size270p;
    }

    @JsonProperty("groesse360p")
    public int getSize360p() {
        return this.size360p;
    }

    @JsonProperty("groesse360p")
    public void setSize360p(int size360p) {
        this.size360p = size360p;
    }

    @JsonProperty("groesse720p")
    public int getSize720p() {
        return this.size720p;
    }

    @JsonProperty("groesse720p")
    public void setSize720p(int size720p) {
        this.size720p = size720p;
    }

    @JsonProperty("hd")
    public int getHd() {
        return this.hd;
    }

    @JsonProperty("hd")
    public void setHd(int hd) {
        this.hd = hd;
    }

    @JsonProperty("sequenz")
    public String getSequence() {
        return this.sequence;
    }

    @JsonProperty("sequenz")
    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    @JsonProperty("signature")
    public String getSignature() {
        return this.signature;
    }

    @JsonProperty("signature")
    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Chooses a size by the quality setting. "2" returns the 360p value, while "1" and every other
     * value prefer 720p and fall back to 360p when the 720p value is not positive. With size720p 0
     * and size360p 4200, "1" returns 4200; with size720p 9000 it returns 9000. The setting string
     * is switched on directly, so a null from getVideoQuality would throw NullPointerException.
     */
    @JsonIgnore
    public int getSize() {
        switch (Preferences.getInstance(null).getVideoQuality()) {
            case "1":
                return getSize720p() > 0 ? getSize720p() : getSize360p();

            case "2":
                return getSize360p();

            default:
                return getSize720p() > 0 ? getSize720p() : getSize360p();
        }
    }
}
