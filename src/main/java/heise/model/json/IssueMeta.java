/*
 * Binds one issue's metadata from JSON: articles, containers, pages and videos, plus the
 * stylesheet, paneview, thumbnail and table of contents. setArticles also builds two indexes, one
 * by article id and one by page number, and getArticle and both getArticles overloads rely on
 * them. Container, page and video lookups scan their lists in order and return null or -1 when
 * nothing matches. getCorrespondingContainerId maps a page number to the nearest container id at
 * or before that page.
 */
package heise.model.json;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import heise.utils.ModelPrinter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meta infos specific to a single issue
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMeta {
	/**
	 * Article id to article, filled by setArticles and null until it runs; if two articles share
	 * an id, the later one replaces the earlier.
	 */
	private Map<String,Article> articleIdIndex;

	/**
	 * Page number to every article covering that page; HashMultimap drops duplicate page/article
	 * pairs and keeps no list order.
	 */
	private Multimap<Integer, Article> articlePageIndex;

	private List<Article> articles;
	private List<Container> containers;

	private Css css;
	private String issueId;
	private List<Page> pages;

	private PaneView paneview;

	private Thumbnail thumbnail;

	private Toc toc;

	private List<Video> videos;

	@JsonProperty("articles")
	public List<Article> getArticles() {
		return articles;
	}


	@JsonProperty("articles")
	public void setArticles(List<Article> articles) {
		this.articles = articles;

		// The indexes are created once and only added to, so calling setArticles again adds the
		// new entries but keeps those from the earlier list. A null list throws
		// NullPointerException in the loop below.
		if (articleIdIndex == null) {
			articleIdIndex = new HashMap<>();
		}

		if (articlePageIndex == null) {
			articlePageIndex = HashMultimap.create();
		}

		for (Article a : articles) {
			articleIdIndex.put(a.getId(), a);

			for (int p : a.getPages()) {
				articlePageIndex.put(p, a);
			}
		}
	}


	@JsonProperty("containers")
	public List<Container> getContainers() {
		return containers;
	}


	@JsonProperty("containers")
	public void setContainers(List<Container> containers) {
		this.containers = containers;
	}


	@JsonProperty("css")
	protected Css getCss() {
		return css;
	}


	@JsonProperty("css")
	protected void setCss(Css css) {
		this.css = css;
	}


	@JsonProperty("heft_id")
	public String getIssueId() {
		return issueId;
	}


	@JsonProperty("heft_id")
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}


	@JsonProperty("pages")
	public List<Page> getPages() {
		return pages;
	}


	@JsonProperty("pages")
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}


	@JsonProperty("paneviews")
	protected PaneView getPaneview() {
		return paneview;
	}


	@JsonProperty("paneviews")
	protected void setPaneview(PaneView paneviews) {
		this.paneview = paneviews;
	}


	@JsonProperty("thumbnails")
	protected Thumbnail getThumbnail() {
		return thumbnail;
	}


	@JsonProperty("thumbnails")
	protected void setThumbnail(Thumbnail thumbnails) {
		this.thumbnail = thumbnails;
	}


	@JsonProperty("toc")
	protected Toc getToc() {
		return toc;
	}


	@JsonProperty("toc")
	protected void setToc(Toc toc) {
		this.toc = toc;
	}

	@JsonProperty("videos")
	public List<Video> getVideos() {
		return videos;
	}


	@JsonProperty("videos")
	public void setVideos(List<Video> videos) {
		this.videos = videos;
	}


	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}


	/**
	 * Throws NullPointerException when the JSON had no "css" object; getTocCategories behaves the
	 * same way without "toc".
	 */
	@JsonIgnore
	public String getStylesheet() {
		return css.getStylesheet();
	}


	@JsonIgnore
	public String getPaneViewFile() {
		return paneview == null ? null : paneview.getFile();
	}


	@JsonIgnore
	public String getThumbnailFile() {
		return thumbnail == null ? null : thumbnail.getFile();
	}


	/**
	 * Resolves the content id to its container, then the container's article id to at most one
	 * article. Returns an empty list when no container matches or the container has no article id.
	 * ImmutableList.of rejects null, so an article id missing from the index throws.
	 */
	@JsonIgnore
	public List<Article> getArticles(String contentId) {
		Container c = getContainer(contentId);

		if (c == null) {
			return ImmutableList.of();
		}

		String articleId = c.getArticleId();
		if (articleId == null) {
			return ImmutableList.of();
		}

		return ImmutableList.of(articleIdIndex.get(articleId));
	}


	/**
	 * Copies the articles indexed under this page number; a page that no article covers gives an
	 * empty list, and the order is unspecified.
	 */
	public List<Article> getArticles(int pageNumber) {
		return ImmutableList.copyOf(articlePageIndex.get(pageNumber));
	}


	@JsonIgnore
	public List<TocCategory> getTocCategories() {
		return toc.getCategories();
	}


	@JsonIgnore
	public Video getVideo(String containerId) {
		// Returns the first video whose container id equals the argument, or null; a video with a
		// null container id throws here.
		return Iterables.tryFind(videos, v -> v.getContainerId().equals(containerId)).orNull();
	}


	@JsonIgnore
	public Container getContainer(String contentId) {
		return Iterables.tryFind(containers, container -> container.getId().equals(contentId)).orNull();
	}


	@JsonIgnore
	public Page getPage(int page) {
		return Iterables.tryFind(pages, p -> page == p.getPageNumber()).orNull();
	}


	/**
	 * Calls equals on the argument rather than on each container (unlike getContainer), so a null
	 * contentId throws while a container with a null id is simply skipped.
	 */
	@JsonIgnore
	public int getContainerIndex(String contentId) {
		return Iterables.indexOf(containers, container -> contentId.equals(container.getId()));
	}


	@JsonIgnore
	public int getPageIndex(int page) {
		return Iterables.indexOf(pages, p -> page == p.getPageNumber());
	}


	/**
	 * Returns the containerId of the page with the given page number, or of the
	 * nearest preceding page that has one. Unknown page numbers fall back to the
	 * first page.
	 */
	@JsonIgnore
	public String getCorrespondingContainerId(int pageNumber) {
		int pageIndex = getPageIndex(pageNumber);
		// An unknown page number gives index -1, which is clamped to 0 so the backward search
		// starts at the first page.
		pageIndex = Math.max(pageIndex, 0);
		// With an empty pages list, pages.get(0) throws IndexOutOfBoundsException.
		Page p = getAdjacentPageWithContainerId(pageIndex);
		return p.getContainerId();
	}


	/**
	 * Walks backward from pageIndex until it finds a page with a non-empty container id. For
	 * container ids "a", "", "", "b" at indexes 0 to 3, a start at index 2 visits 1 and then 0 and
	 * returns the page with "a". If no page qualifies, the loop stops below 0 and returns the
	 * first page with its empty id.
	 */
	@JsonIgnore
	private Page getAdjacentPageWithContainerId(int pageIndex) {
		Page p = pages.get(pageIndex);
		while(TextUtils.isEmpty(p.getContainerId())) {
			if (--pageIndex < 0) {
				break;
			}
			p = pages.get(pageIndex);
		}
		return p;
	}


	@JsonIgnore
	public Article getArticle(String articleId) {
		return articleIdIndex.get(articleId);
	}
}
