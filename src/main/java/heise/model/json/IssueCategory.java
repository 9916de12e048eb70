/*
 * Holds a category's color, id and title, read from the JSON keys "farbe", "id" and "titel"
 * (unknown keys are ignored), and is Parcelable so it can be passed between Android components.
 * The color is stored as a bare hex string without "#". getColor(Context) and getHtmlColor add the
 * prefix, and both fall back to black when the string is null or empty.
 */
package heise.model.json;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.heise.ct.magazin.R;

import heise.utils.ModelPrinter;

/**
 * Issue-level category
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueCategory implements Parcelable {

	private String color;
	private String id;
	private String title;


	public IssueCategory() {
	}


	/**
	 * Reads color, id and title in the same order writeToParcel writes them; changing one order
	 * without the other silently swaps the values.
	 */
	protected IssueCategory(Parcel in) {
		color = in.readString();
		id = in.readString();
		title = in.readString();
	}


	public static final Creator<IssueCategory> CREATOR = new Creator<IssueCategory>() {

		@Override
		public IssueCategory createFromParcel(Parcel in) {
			return new IssueCategory(in);
		}


		@Override
		public IssueCategory[] newArray(int size) {
			return new IssueCategory[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		dest.writeString(color);
		dest.writeString(id);
		dest.writeString(title);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@JsonProperty("titel")
	public String getTitle() {
		return title;
	}


	@JsonProperty("titel")
	public void setTitle(String titel) {
		this.title = titel;
	}


	@JsonProperty("farbe")
	protected String getColor() {
		return color;
	}


	@JsonProperty("farbe")
	public void setColor(String farbe) {
		this.color = farbe;
	}


	@JsonProperty("id")
	public String getId() {
		return id;
	}


	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}


	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}


	/**
	 * Returns an ARGB int: for example, "ff0000" is parsed as "#ff0000", while an empty or null
	 * color gives the app's black resource. Color.parseColor throws IllegalArgumentException for a
	 * string it cannot parse.
	 */
	public int getColor(Context context) {
		if (TextUtils.isEmpty(color)) {
			return ContextCompat.getColor(context, R.color.black);
		}
		return Color.parseColor("#" + color);
	}


	/**
	 * Builds a CSS color string: "#000" when color is null or empty, otherwise "#" followed by the
	 * stored hex, so "ff0000" becomes "#ff0000".
	 */
	public String getHtmlColor() {
		return TextUtils.isEmpty(color) ? "#000" : "#" + color;
	}
}
