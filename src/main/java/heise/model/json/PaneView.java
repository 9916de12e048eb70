/*
 * Wraps the single file name of an issue's paneview, read from the JSON key "datei", and is
 * Parcelable so it can be passed between Android components. IssueMeta returns this name through
 * getPaneViewFile, or null when there is no paneview.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * Paneview of an issue
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaneView implements Parcelable {

	private String file;


	public PaneView() {
	}


	protected PaneView(Parcel in) {
		// Reads the one string that writeToParcel writes; a null file name comes back as null.
		file = in.readString();
	}


	public static final Creator<PaneView> CREATOR = new Creator<PaneView>() {

		@Override
		public PaneView createFromParcel(Parcel in) {
			return new PaneView(in);
		}


		@Override
		public PaneView[] newArray(int size) {
			return new PaneView[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@JsonProperty("datei")
	public String getFile() {
		return file;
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
