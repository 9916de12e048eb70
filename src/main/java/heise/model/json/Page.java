/*
 * Describes one page of an issue: its number ("seite"), container id, HTML id, id and PDF file
 * descriptor, bound from JSON and Parcelable. IssueMeta finds pages by number and walks backward
 * through them to find a container id. getCleanedThumbnailFilename derives the thumbnail image
 * name from the PDF path.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.regex.Pattern;

/**
 * Page of an issue
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page implements Parcelable {

	private String containerId;
	private PdfFile pdfFile;
	private String htmlId;
	private String id;

	/**
	 * Primitive int, so a missing "seite" key leaves the page number at 0.
	 */
	private int page;


	public Page() {
	}


	/**
	 * The field order must mirror writeToParcel exactly. The PDF file goes through readValue so
	 * that a null value is carried across.
	 */
	protected Page(Parcel in) {
		containerId = in.readString();
		pdfFile = (PdfFile) in.readValue(PdfFile.class.getClassLoader());
		htmlId = in.readString();
		id = in.readString();
		page = in.readInt();
	}


	public static final Creator<Page> CREATOR = new Creator<Page>() {

		@Override
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}


		@Override
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(containerId);
		dest.writeValue(pdfFile);
		dest.writeString(htmlId);
		dest.writeString(id);
		dest.writeInt(page);
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@JsonProperty("container_id")
	public String getContainerId() {
		return containerId;
	}


	@JsonProperty("container_id")
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}


	@JsonProperty("dateiPdfEpaper")
	protected PdfFile getPdfFile() {
		return pdfFile;
	}


	@JsonProperty("dateiPdfEpaper")
	protected void setPdfFile(PdfFile dateiPdfEpaper) {
		this.pdfFile = dateiPdfEpaper;
	}


	@JsonProperty("html_id")
	public String getHtmlId() {
		return htmlId;
	}


	@JsonProperty("html_id")
	public void setHtmlId(String htmlId) {
		this.htmlId = htmlId;
	}


	@JsonProperty("id")
	public String getId() {
		return id;
	}


	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}


	@JsonProperty("seite")
	public int getPageNumber() {
		return page;
	}


	@JsonProperty("seite")
	public void setPageNumber(int seite) {
		this.page = seite;
	}


	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}


	/**
	 * Takes the last "/"-separated segment of the PDF name and swaps ".pdf" for ".jpg", so
	 * "a/b/012.pdf" becomes "012.jpg". Pattern.quote keeps the split literal, and replace changes
	 * every ".pdf" in the segment, not only the suffix. Throws NullPointerException when the PDF
	 * file or its name is null.
	 */
	@JsonIgnore
	public String getCleanedThumbnailFilename() {
		String[] parts = pdfFile.getName().split(Pattern.quote("/"));
		return parts[parts.length - 1].replace(".pdf",".jpg");
	}
}
