/*
 * Holds the single Content object found under the JSON key "content". It is mapped by Jackson and
 * ignores unknown keys. When parcelled, the nested Content is written with writeParcelable and
 * read back with Content's class loader.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * Root wrapper for the content element of the JSON file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPage implements Parcelable {

    private Content content;

    public ContentPage() {
    }

    protected ContentPage(Parcel in) {
        // readParcelable mirrors writeParcelable, so a null content written by it comes back as
        // null.
        content = in.readParcelable(Content.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on, so the nested Content sees the same write context.
        dest.writeParcelable(content, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<ContentPage> CREATOR = new Creator<ContentPage>() {
        @Override
        public ContentPage createFromParcel(Parcel in) {
            return new ContentPage(in);
        }

        @Override
        public ContentPage[] newArray(int size) {
            return new ContentPage[size];
        }
    };

    @JsonProperty(value = "content")
    public Content getContent() {
        return content;
    }

    @JsonProperty(value = "content")
    public void setContent(Content content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

}
