/*
 * Maps the JSON field "bookmarks" to a list of Bookmark objects, skipping unknown fields, and
 * unwrap() returns that same list. If the field was absent, the list stays null, because nothing
 * assigns a default.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Bookmark;
import heise.utils.ModelPrinter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookmarkWrapper implements Wrapper<List<Bookmark>> {
	private List<Bookmark> bookmarks;

	@JsonProperty("bookmarks")
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	@JsonProperty("bookmarks")
	public void setBookmarks(List<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public List<Bookmark> unwrap() {
		return bookmarks;
	}
}
