/*
 * Holds an ordered list of tracking values: "mi", "Android", then area, issue name, two content
 * groups, view type, article id, content type, content name and page label. Static factories fill
 * that list for HTML, media or PDF views, deriving groups, ids, types and titles from the issue,
 * container and article. getContentId joins the non-null values with dots. getParameter turns each
 * non-null value into a page-category parameter numbered by its position. Parcelling writes and
 * reads only that list.
 */
package heise.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.HtmlArticle;
import heise.model.json.Issue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import webtrekk.android.sdk.ParamType;

public class TrackingInfo implements Parcelable {
	private static final String AREA_HEFT = "Heft";

	/**
	 * Also used for HTML and media views, where it precedes the container's starting page.
	 */
	private static final String PDF_TITLE_PREFIX = "Seite_";

	/**
	 * Category constants are compared against container category titles, while the content-type
	 * constants below are the values reported.
	 */
	public static final String CATEGORY_AD = "Anzeige";
	public static final String CATEGORY_AD_ALT = "Anzeigen";

	public static final String CATEGORY_COVER = "Titel";
	public static final String CATEGORY_COVER_ALT = "Titelseite";
	public static final String CATEGORY_CARTOON = "Schlagseite";
	public static final String CATEGORY_EDITORIAL = "Editorial";
	public static final String CATEGORY_EDITORIAL_ALT = "Standpunkt";
	public static final String CATEGORY_EDITORIAL_ALT2 = "Auf den Punkt";
	public static final String CATEGORY_TOC = "Inhalt";
	public static final String CATEGORY_STORY = "Story";
	public static final String CATEGORY_FORUM = "Leserforum";
	public static final String CATEGORY_IMPRINT = "Impressum";
	public static final String CATEGORY_PREVIEW = "Vorschau";

	public static final String CONTENT_TYPE_AD = "Anzeige";
	public static final String CONTENT_TYPE_COVER = "Cover";
	public static final String CONTENT_TYPE_EDITORIAL = "Editorial";
	public static final String CONTENT_TYPE_ARTICLE = "Artikel";
	public static final String CONTENT_TYPE_IMAGE = "Bild";
	public static final String CONTENT_TYPE_REPORT = "Meldung";
	public static final String CONTENT_TYPE_EXTERNAL = "App-Browser";
	public static final String CONTENT_TYPE_TOC = "Inhaltsverzeichnis";
	public static final String CONTENT_TYPE_CARTOON = "Schlagseite";
	public static final String CONTENT_TYPE_STORY = "Story";
	public static final String CONTENT_TYPE_FORUM = "Leserforum";
	public static final String CONTENT_TYPE_IMPRINT = "Impressum";
	public static final String CONTENT_TYPE_PREVIEW = "Vorschau";
	public static final String CONTENT_TYPE_VIDEO = "Video";
	public static final String CONTENT_TYPE_AUDIO = "Audio";

	private static final String VIEW_TYPE_PDF = "PDF";
	private static final String VIEW_TYPE_HTML = "HTML";

	public static final Parcelable.Creator<TrackingInfo> CREATOR = new Parcelable.Creator<TrackingInfo>() {
		@Override
		public TrackingInfo createFromParcel(Parcel in) {
			return new TrackingInfo(in);
		}

		@Override
		public TrackingInfo[] newArray(int size) {
			return new TrackingInfo[size];
		}
	};

	/**
	 * Starts empty so the Parcel constructor has a list to read into; each entry's position
	 * decides its parameter number.
	 */
	private List<String> values = new ArrayList<>();

	protected TrackingInfo(Parcel in) {
		in.readStringList(values);
	}

	private TrackingInfo(
			String area,
			String issueName,
			String contentGroup,
			String contentGroup2,
			String viewType,
			String articleId,
			String contentType,
			String contentName,
			String htmlPageNumber
	) {
		// The order fixes the parameter numbers: "mi" is 1, area is 3, content name is 10 and the
		// page label is 11.
		values = Lists.newArrayList(
				"mi",
				"Android",
				area,
				issueName,
				contentGroup,
				contentGroup2,
				viewType,
				articleId,
				contentType,
				contentName,
				htmlPageNumber
		);
	}

	public static TrackingInfo createHtmlTrackingInfo(
			Issue issue,
			Container container,
			Article article,
			String contentType,
			String title
	) {
		// A missing category title falls back to the ad content type, and an empty keyword becomes
		// null so it is skipped. A non-null contentType or title overrides the derived one. A
		// starting page of 12 gives "Seite_12".
		return new TrackingInfo(
				AREA_HEFT,
				issue.getFailsafeLongTitle(),
				getContainerCategory(container, CONTENT_TYPE_AD),
				TextUtils.isEmpty(container.getKeyword()) ? null : container.getKeyword(),
				VIEW_TYPE_HTML,
				generateContainerId(container),
				contentType == null ? getContentType(container, article) : contentType,
				title == null ? getArticleTitle(container, article) : title,
				PDF_TITLE_PREFIX + container.getStartingPage()
		);
	}

	public static TrackingInfo createMediaTrackingInfo(
			Issue issue,
			Container container,
			String title,
			String contentType
	) {
		// Unlike the HTML factory, a missing category stays null, and contentType and title are
		// passed through as given, even when null.
		return new TrackingInfo(
				AREA_HEFT,
				issue.getFailsafeLongTitle(),
				getContainerCategory(container, null),
				!TextUtils.isEmpty(container.getKeyword()) ? container.getKeyword() : null,
				VIEW_TYPE_HTML,
				generateContainerId(container),
				contentType,
				title,
				PDF_TITLE_PREFIX + container.getStartingPage()
		);
	}

	public static TrackingInfo createPdfTrackingInfo(
			Issue issue,
			int page
	) {
		// Only area, issue name, view type and page label are set; with page 5 the content id is
		// "mi.Android.Heft.", the issue title, then ".PDF.Seite_5".
		return new TrackingInfo(
				AREA_HEFT,
				issue.getFailsafeLongTitle(),
				null,
				null,
				VIEW_TYPE_PDF,
				null,
				null,
				null,
				PDF_TITLE_PREFIX + page
		);
	}

	/**
	 * The alternative is returned when there is no category or its title is empty, and it may
	 * itself be null.
	 */
	private static String getContainerCategory(Container container, String alternativeCategory) {
		if (container.getCategory() != null && !TextUtils.isEmpty(container.getCategory().getTitle())) {
			return container.getCategory().getTitle();
		}
		return alternativeCategory;
	}

	private static String getContentType(Container container, Article article) {
		// The non-null fallback matters here, because switching on a null String throws.
		switch (getContainerCategory(container, CONTENT_TYPE_AD)) {
			case CATEGORY_COVER_ALT:
			case CATEGORY_COVER:
				return CONTENT_TYPE_COVER;
			case CATEGORY_TOC:
				return CONTENT_TYPE_TOC;
			case CATEGORY_CARTOON:
				return CONTENT_TYPE_CARTOON;
			case CATEGORY_STORY:
				return CONTENT_TYPE_STORY;
			case CATEGORY_EDITORIAL:
			case CATEGORY_EDITORIAL_ALT:
			case CATEGORY_EDITORIAL_ALT2:
				return CONTENT_TYPE_EDITORIAL;
			case CATEGORY_FORUM:
				return CONTENT_TYPE_FORUM;
			case CATEGORY_IMPRINT:
				return CONTENT_TYPE_IMPRINT;
			case CATEGORY_PREVIEW:
				return CONTENT_TYPE_PREVIEW;
			case CATEGORY_AD_ALT:
			case CATEGORY_AD:
				return CONTENT_TYPE_AD;
			default:
				// For an unknown category, no article counts as an ad, an article without a
				// subtitle as a report, and one with a subtitle as an article.
				if (article == null) {
					return CONTENT_TYPE_AD;
				} else if (TextUtils.isEmpty(article.getSubTitle())) {
					return CONTENT_TYPE_REPORT;
				} else {
					return CONTENT_TYPE_ARTICLE;
				}
		}
	}

	/**
	 * Joins the first HTML article's id and the container id, e.g. "h1" and "42" give "h1-42". The
	 * result is null when there are no HTML articles or either id is empty.
	 */
	private static String generateContainerId(Container container) {
		List<HtmlArticle> htmlArticles = container.getHtmlArticles();
		if (htmlArticles.isEmpty()) {
			return null;
		}

		String containerId = container.getId();
		String htmlId = htmlArticles.get(0).getHtmlId();
		if (!TextUtils.isEmpty(containerId) && !TextUtils.isEmpty(htmlId)) {
			return htmlId + '-' + containerId;
		}
		return null;
	}

	private static String getArticleTitle(Container container, Article article) {
		String contentGroup = getContainerCategory(container, CONTENT_TYPE_AD);
		switch (contentGroup) {
			// For these fixed sections the title is the content type, e.g. a "Leserforum" category
			// gives "Leserforum".
			case CATEGORY_CARTOON:
			case CATEGORY_TOC:
			case CATEGORY_FORUM:
			case CATEGORY_IMPRINT:
			case CATEGORY_PREVIEW:
				return getContentType(container, article);
			default:
				// Without an article the title is the container title, or the ad content type if
				// that title is empty; with small titles it is the container keyword.
				if (article == null) {
					return TextUtils.isEmpty(container.getTitle())
							? CONTENT_TYPE_AD
							: container.getTitle();
				} else {
					return article.getSmallTitles().size() > 0
							? container.getKeyword()
							: article.getTitle();
				}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(values);
	}

	public String getContentId() {
		// Nulls are dropped, so a PDF entry has only six dot-separated parts.
		return Joiner.on('.').skipNulls().join(values);
	}

	public Map<String, String> getParameter() {
		Map<String, String> parameter = new LinkedHashMap<>();
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			if (value != null) {
				// The key number is the list position plus one, so nulls leave gaps instead of
				// shifting later values; e.g. the page label is always number 11. LinkedHashMap
				// keeps the order.
				parameter.put(ParamType.PAGE_CATEGORY.getValue() + (i + 1), value);
			}
		}
		return parameter;
	}
}
