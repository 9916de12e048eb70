/*
 * Holds one entry of a stream, filled by Jackson from the keys kicker, title, text, plus, image
 * and link, and passed between Android components as a Parcelable. The parcel constructor reads
 * the fields in exactly the order that writeToParcel writes them. Adding or moving a field
 * therefore means changing both methods in the same way; otherwise every later field is read from
 * the wrong position.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * One news entry of a stream. Image and link may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamEntry implements Parcelable {

    private String kicker;
    private String title;
    private String text;
    /**
     * Mapped to the JSON key "plus", not to its field name.
     */
    private boolean heisePlus;
    private Image image;
    private Link link;

    public StreamEntry() {
    }

    /**
     * Image and link go through readParcelable, which carries null through.
     */
    protected StreamEntry(Parcel in) {
        kicker = in.readString();
        title = in.readString();
        text = in.readString();
        // The boolean travels as one byte written by writeByte, 1 for true and 0 for false; any
        // other byte reads as false.
        heisePlus = in.readByte() == 0x01;
        // readParcelable needs a class loader that can find the nested type; for the link, Link's
        // CREATOR then rebuilds the object from its single string.
        image = in.readParcelable(Image.class.getClassLoader());
        link = in.readParcelable(Link.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kicker);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeByte((byte) (heisePlus ? 0x01 : 0x00));
        // writeParcelable also records the class name so that readParcelable can find the matching
        // CREATOR; the flags are passed through unchanged.
        dest.writeParcelable(image, flags);
        dest.writeParcelable(link, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamEntry> CREATOR = new Creator<StreamEntry>() {
        @Override
        public StreamEntry createFromParcel(Parcel in) {
            return new StreamEntry(in);
        }

        @Override
        public StreamEntry[] newArray(int size) {
            return new StreamEntry[size];
        }
    };

    @JsonProperty("kicker")
    public String getKicker() {
        return kicker;
    }

    @JsonProperty("kicker")
    public void setKicker(String kicker) {
        this.kicker = kicker;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    @JsonProperty("text")
    public void setText(String text) {
        this.text = text;
    }

    /**
     * True for entries behind the paid plus offer; the title then gets the plus icon.
     */
    @JsonProperty("plus")
    public boolean isHeisePlus() {
        return heisePlus;
    }

    @JsonProperty("plus")
    public void setHeisePlus(boolean heisePlus) {
        this.heisePlus = heisePlus;
    }

    @JsonProperty("image")
    public Image getImage() {
        return image;
    }

    @JsonProperty("image")
    public void setImage(Image image) {
        this.image = image;
    }

    @JsonProperty("link")
    public Link getLink() {
        return link;
    }

    @JsonProperty("link")
    public void setLink(Link link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
