/*
 * Binds the kiosk screen's data from JSON: stage entries, two button labels, a promo feed, an
 * online content URL, and a free issue and a highlight issue. Each of those two issues sits in a
 * wrapper object under "issue_data". Stage entries are polymorphic: their "content_type" picks one
 * of four StageEntry subclasses, and each supplies getImage from its own source. getFreeIssueId
 * and getHighlightIssueId reach through the wrappers so callers don't handle them.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import heise.utils.ModelPrinter;

import java.util.List;

/**
 * Meta infos for the kiosk
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Kiosk {

	/**
	 * Read from "buehne"; each element is built as the subclass named by its content_type.
	 */
	private List<StageEntry> stage;

	private String buttonLabelLeft;
	private String buttonLabelRight;
	private FreeIssueWrapper freeIssueWrapper;
	private HighlightIssueWrapper highlightIssueWrapper;
	private String promoFeed;
	private String onlineContentUrl;

	@JsonProperty("buehne")
	public List<StageEntry> getStage() {
		return stage;
	}


	@JsonProperty("buehne")
	public void setStage(List<StageEntry> stage) {
		this.stage = stage;
	}


	@JsonProperty("button_text_links")
	public String getButtonLabelLeft() {
		return buttonLabelLeft;
	}


	@JsonProperty("button_text_links")
	public void setButtonLabelLeft(String buttonLabelLeft) {
		this.buttonLabelLeft = buttonLabelLeft;
	}


	@JsonProperty("button_text_rechts")
	public String getButtonLabelRight() {
		return buttonLabelRight;
	}


	@JsonProperty("button_text_rechts")
	public void setButtonLabelRight(String buttonLabelRight) {
		this.buttonLabelRight = buttonLabelRight;
	}


	@JsonProperty("promo_feed")
	public String getPromoFeed() {
		return promoFeed;
	}


	@JsonProperty("promo_feed")
	public void setPromoFeed(String promoFeed) {
		this.promoFeed = promoFeed;
	}


	@JsonProperty("free_issue")
	protected FreeIssueWrapper getFreeIssueWrapper() {
		return freeIssueWrapper;
	}


	@JsonProperty("free_issue")
	protected void setFreeIssueWrapper(FreeIssueWrapper freeIssueWrapper) {
		this.freeIssueWrapper = freeIssueWrapper;
	}


	@JsonProperty("highlight_issue")
	protected HighlightIssueWrapper getHighlightIssueWrapper() {
		return highlightIssueWrapper;
	}


	@JsonProperty("highlight_issue")
	protected void setHighlightIssueWrapper(HighlightIssueWrapper highlightIssueWrapper) {
		this.highlightIssueWrapper = highlightIssueWrapper;
	}


	@JsonProperty("online_content_url")
	public String getOnlineContentUrl() {
		return onlineContentUrl;
	}


	@JsonProperty("online_content_url")
	public void setOnlineContentUrl(String onlineContentUrl) {
		this.onlineContentUrl = onlineContentUrl;
	}


	@Override public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}


	@JsonIgnore
	public String getFreeIssueId() {
		// Null when "free_issue" is absent, but a wrapper with no "issue_data" throws
		// NullPointerException; getHighlightIssueId behaves the same way.
		return freeIssueWrapper != null ? freeIssueWrapper.getFreeIssue().getId() : null;
	}


	@JsonIgnore
	public String getHighlightIssueId() {
		return highlightIssueWrapper != null ? highlightIssueWrapper.getHighlightIssue().getId() : null;
	}


	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FreeIssueWrapper {
		private Issue freeIssue;
		public FreeIssueWrapper() {
		}


		@JsonProperty("issue_data")
		public Issue getFreeIssue() {
			return freeIssue;
		}


		@JsonProperty("issue_data")
		public void setFreeIssue(Issue freeIssue) {
			this.freeIssue = freeIssue;
		}


		@Override public String toString() {
			return ModelPrinter.printCompleteObject(this);
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HighlightIssueWrapper {
		private Issue highlightIssue;
		public HighlightIssueWrapper() {
		}


		@JsonProperty("issue_data")
		public Issue getHighlightIssue() {
			return highlightIssue;
		}


		@JsonProperty("issue_data")
		public void setHighlightIssue(Issue highlightIssue) {
			this.highlightIssue = highlightIssue;
		}


		@Override
		public String toString() {
			return ModelPrinter.printCompleteObject(this);
		}
	}

	/**
	 * Maps the content_type values "issue", "kiosk", "special" and "extra" to subclasses; by
	 * default Jackson fails on any other value.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "content_type")
	@JsonSubTypes({
		@JsonSubTypes.Type(value = StageEntryIssue.class, name = "issue"),
		@JsonSubTypes.Type(value = StageEntryKiosk.class, name = "kiosk"),
		@JsonSubTypes.Type(value = StageEntrySpecial.class, name = "special"),
		@JsonSubTypes.Type(value = StageEntryExtra.class, name = "extra")
	}
	)
	public static abstract class StageEntry {

		private String title;

		@JsonProperty("head")
		public String getTitle() {
			return title;
		}


		@JsonProperty("head")
		public void setTitle(String title) {
			this.title = title;
		}


		// StageEntryIssue and StageEntrySpecial take the image from their Issue's cover,
		// StageEntryKiosk from "cover" and StageEntryExtra from "deckblatt".
		public abstract String getImage();


		@Override
		public String toString() {
			return ModelPrinter.printCompleteObject(this);
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StageEntryIssue extends StageEntry {

		private Issue issue;


		@JsonProperty("issue_data")
		public Issue getIssue() {
			return issue;
		}


		@JsonProperty("issue_data")
		public void setIssue(Issue issue) {
			this.issue = issue;
		}


		@Override
		public String getImage() {
			// Throws NullPointerException when the entry had no "issue_data".
			return issue.getCover();
		}


		@Override
		public String toString() {
			return ModelPrinter.printCompleteObjectWithSuperclass(this, "StageEntry");
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StageEntryKiosk extends StageEntry {

		/**
		 * Taken straight from the entry's own "cover" key, not from a nested Issue.
		 */
		private String image;


		@Override
		@JsonProperty("cover")
		public String getImage() {
			return image;
		}


		@JsonProperty("cover")
		public void setImage(String image) {
			this.image = image;
		}


		@Override
		public String toString() {
			return ModelPrinter.printCompleteObjectWithSuperclass(this, "StageEntry");
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StageEntrySpecial extends StageEntry {

		/**
		 * heft_id and issue_data are set independently; nothing here checks that they refer to the
		 * same issue.
		 */
		private String issueId;
		private Issue issue;


		@JsonProperty("issue_data")
		public Issue getIssue() {
			return issue;
		}


		@JsonProperty("issue_data")
		public void setIssue(Issue issue) {
			this.issue = issue;
		}


		@JsonProperty("heft_id")
		public String getIssueId() {
			return issueId;
		}


		@JsonProperty("heft_id")
		public void setIssueId(String issueId) {
			this.issueId = issueId;
		}


		@Override
		public String getImage() {
			// Like StageEntryIssue, this needs "issue_data" to be present or it throws
			// NullPointerException.
			return issue.getCover();
		}


		@Override
		public String toString() {
			return ModelPrinter.printCompleteObjectWithSuperclass(this, "StageEntry");
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StageEntryExtra extends StageEntry {

		private String hviap;
		private String image;
		/**
		 * Both link strings are stored exactly as given; this class does not choose between them.
		 */
		private String noAppLink;
		private String withAppLink;


		@JsonProperty("app_hviap")
		public String getHviap() {
			return hviap;
		}


		@JsonProperty("app_hviap")
		public void setHviap(String hviap) {
			this.hviap = hviap;
		}


		/**
		 * Setter and getter share the "deckblatt" key, so reading and writing JSON use the same
		 * name.
		 */
		@JsonProperty("deckblatt")
		public void setImage(String image) {
			this.image = image;
		}


		@Override
		@JsonProperty("deckblatt")
		public String getImage() {
			return image;
		}


		@JsonProperty("no_app_link")
		public void setNoAppLink(String noAppLink) {
			this.noAppLink = noAppLink;
		}


		@JsonProperty("no_app_link")
		public String getNoAppLink() {
			return noAppLink;
		}


		@JsonProperty("with_app_link")
		public void setWithAppLink(String withAppLink) {
			this.withAppLink = withAppLink;
		}


		@JsonProperty("with_app_link")
		public String getWithAppLink() {
			return withAppLink;
		}


		@Override public String toString() {
			return ModelPrinter.printCompleteObjectWithSuperclass(this, "StageEntry");
		}
	}
}
