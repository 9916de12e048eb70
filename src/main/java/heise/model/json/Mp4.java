/*
 * Holds the 360 and 720 resolution variants of an MP4 video, read from the JSON keys "360" and
 * "720", and is Parcelable. Either variant may be null.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Mp4 implements Parcelable {

	private Resolution resolution360;
	private Resolution resolution720;


	public Mp4() {
	}


	protected Mp4(Parcel in) {
		// readValue and writeValue store a type marker with each value, so null resolutions
		// survive the round trip. The order must match writeToParcel, and the Resolution class
		// loader lets the Parcel rebuild that type.
		resolution360 = (Resolution) in.readValue(Resolution.class.getClassLoader());
		resolution720 = (Resolution) in.readValue(Resolution.class.getClassLoader());
	}


	public static final Creator<Mp4> CREATOR = new Creator<Mp4>() {

		@Override
		public Mp4 createFromParcel(Parcel in) {
			return new Mp4(in);
		}


		@Override
		public Mp4[] newArray(int size) {
			return new Mp4[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// writeValue accepts only types that Parcel supports, such as Parcelable or Serializable;
		// any other type throws at runtime.
		dest.writeValue(resolution360);
		dest.writeValue(resolution720);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@JsonProperty("360")
	public Resolution getResolution360() {
		return resolution360;
	}


	@JsonProperty("360")
	public void setResolution360(Resolution resolution360) {
		this.resolution360 = resolution360;
	}


	@JsonProperty("720")
	public Resolution getResolution720() {
		return resolution720;
	}


	@JsonProperty("720")
	public void setResolution720(Resolution resolution720) {
		this.resolution720 = resolution720;
	}


	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
