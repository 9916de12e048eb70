/*
 * Gives Jackson and Parcel a target that carries no data: every JSON key is ignored, and the
 * parcel methods write and read nothing.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UselessResult implements Parcelable {

    public static final Parcelable.Creator<UselessResult> CREATOR = new Parcelable.Creator<UselessResult>() {
        @Override
        public UselessResult createFromParcel(Parcel source) {
            return new UselessResult(source);
        }

        @Override
        public UselessResult[] newArray(int size) {
            return new UselessResult[size];
        }
    };

    public UselessResult() {
    }

    /**
     * Reads nothing because writeToParcel writes nothing, which keeps the two in step and leaves
     * the parcel position where it was.
     */
    protected UselessResult(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
