/*
 * Describes a page's PDF file by its name and a border value, read from the JSON keys "name" and
 * "rand", and is Parcelable. Page derives its thumbnail file name from the last "/" segment of the
 * name.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PdfFile implements Parcelable {

	private String name;
	private String border;


	public PdfFile() {
	}


	protected PdfFile(Parcel in) {
		// Reads name and then border, which must match the order in writeToParcel.
		name = in.readString();
		border = in.readString();
	}


	public static final Creator<PdfFile> CREATOR = new Creator<PdfFile>() {

		@Override
		public PdfFile createFromParcel(Parcel in) {
			return new PdfFile(in);
		}


		@Override
		public PdfFile[] newArray(int size) {
			return new PdfFile[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(border);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@JsonProperty("name")
	public String getName() {
		return name;
	}


	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Kept as the raw string from "rand"; nothing in this class parses it.
	 */
	@JsonProperty("rand")
	public String getBorder() {
		return border;
	}


	@JsonProperty("rand")
	public void setBorder(String rand) {
		this.border = rand;
	}


	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
