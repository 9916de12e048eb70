/*
 * JSON-mapped, parcelable article record. Jackson maps the JSON keys to fields through the
 * annotated accessors and skips unknown keys. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them. Dates travel as milliseconds with -1 for null, and the
 * small-title list is preceded by a marker byte. Static helpers build display strings such as
 * category labels, keyword lists and title lists from lists of articles.
 */
package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import heise.remoting.Constants;
import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Article implements Parcelable {
    private String id;
    /**
     * Null when the JSON has no kleinetitel. The parcel keeps null apart from an empty list
     * through the marker byte.
     */
    private List<SmallTitle> smallTitles;

    private List<Integer> pages;
    /**
     * Comma-separated page numbers, which getPages parses into integers.
     */
    private String articlePages;

    private String author;
    private String editor;
    private Date createdAt;
    private Date changedAt;
    private String category;

    /**
     * A primitive int, so it is 0 when the JSON omits the key.
     */
    private int subSectionId;
    private String keyword;
    private String tags;

    private String subTitle;
    private String title;
    private String preamble;

    private String product;
    private String page;

    private String checksum;
    private String shareTweet;
    private String shareUrl;

    public Article() {
    }

    /**
     * Reads in the same order writeToParcel writes, and moving a field in either method alone
     * shifts every later value.
     */
    protected Article(Parcel in) {
        articlePages = in.readString();
        author = in.readString();
        long tmpCreatedAt = in.readLong();
        // -1 is the sentinel writeToParcel uses for a null date.
        createdAt = tmpCreatedAt != -1 ? new Date(tmpCreatedAt) : null;
        long tmpChangedAt = in.readLong();
        changedAt = tmpChangedAt != -1 ? new Date(tmpChangedAt) : null;
        id = in.readString();
        // The marker byte tells whether a list follows, and readList fills the fresh list in
        // place.
        if (in.readByte() == Constants.EXISTS_INDICATOR_BYTE) {
            smallTitles = new ArrayList<>();
            in.readList(smallTitles, SmallTitle.class.getClassLoader());
        } else {
            smallTitles = null;
        }
        checksum = in.readString();
        editor = in.readString();
        category = in.readString();
        keyword = in.readString();
        tags = in.readString();
        page = in.readString();
        shareTweet = in.readString();
        product = in.readString();
        shareUrl = in.readString();
        title = in.readString();
        subSectionId = in.readInt();
        subTitle = in.readString();
        preamble = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(articlePages);
        dest.writeString(author);
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        dest.writeLong(changedAt != null ? changedAt.getTime() : -1L);
        dest.writeString(id);
        // Writes the marker first so the reader knows whether to read a list.
        if (smallTitles == null) {
            dest.writeByte(Constants.NULL_INDICATOR_BYTE);
        } else {
            dest.writeByte(Constants.EXISTS_INDICATOR_BYTE);
            dest.writeList(smallTitles);
        }
        dest.writeString(checksum);
        dest.writeString(editor);
        dest.writeString(category);
        dest.writeString(keyword);
        dest.writeString(tags);
        dest.writeString(page);
        dest.writeString(shareTweet);
        dest.writeString(product);
        dest.writeString(shareUrl);
        dest.writeString(title);
        dest.writeInt(subSectionId);
        dest.writeString(subTitle);
        dest.writeString(preamble);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Raw page string, still mapped to artikel_seiten, whose parsed form comes from getPages.
     */
    @Deprecated
    @JsonProperty(value = "artikel_seiten")
    public String getArticlePages() {
        return articlePages;
    }

    @JsonProperty(value = "artikel_seiten")
    public void setArticlePages(String articlePages) {
        this.articlePages = articlePages;
    }

    @JsonProperty(value = "autor")
    public String getAuthor() {
        return author;
    }

    @JsonProperty(value = "autor")
    public void setAuthor(String author) {
        this.author = author;
    }

    @JsonProperty(value = "erstellt")
    public Date getCreatedAt() {
        return createdAt;
    }

    @JsonProperty(value = "erstellt")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty(value = "geaendert")
    public Date getChangedAt() {
        return changedAt;
    }

    @JsonProperty(value = "geaendert")
    public void setChangedAt(Date changedAt) {
        this.changedAt = changedAt;
    }

    @JsonProperty(value = "id")
    public String getId() {
        return id;
    }

    @JsonProperty(value = "id")
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Protected accessors let Jackson fill SmallTitle objects, while getSmallTitles exposes only
     * their title strings.
     */
    @JsonProperty(value = "kleinetitel")
    protected List<SmallTitle> getSmallTitleList() { return smallTitles; }

    @JsonProperty(value = "kleinetitel")
    protected void setSmallTitleList(List<SmallTitle> smallTitleList) { this.smallTitles = smallTitleList; }

    @JsonProperty(value = "produkt")
    public void setProduct(String product) { this.product = product; }

    @JsonProperty(value = "produkt")
    public String getProduct() {
        return product;
    }

    @JsonProperty(value = "pruefsumme")
    public String getChecksum() {
        return checksum;
    }

    @JsonProperty(value = "pruefsumme")
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @JsonProperty(value = "redakteur")
    public String getEditor() {
        return editor;
    }

    @JsonProperty(value = "redakteur")
    public void setEditor(String editor) {
        this.editor = editor;
    }

    @JsonProperty(value = "rubrik")
    public String getCategory() {
        return category;
    }

    @JsonProperty(value = "rubrik")
    public void setCategory(String category) {
        this.category = category;
    }

    @JsonProperty(value = "rubrikschlagwort")
    public String getKeyword() {
        return keyword;
    }

    @JsonProperty(value = "rubrikschlagwort")
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @JsonProperty(value = "schlagwort")
    public String getTags() {
        return tags;
    }

    @JsonProperty(value = "schlagwort")
    public void setTags(String tags) {
        this.tags = tags;
    }

    @JsonProperty(value = "seite")
    public String getPage() {
        return page;
    }

    @JsonProperty(value = "seite")
    public void setPage(String page) {
        this.page = page;
    }

    @JsonProperty(value = "teilen_tweet")
    public String getShareTweet() {
        return shareTweet;
    }

    @JsonProperty(value = "teilen_tweet")
    public void setShareTweet(String shareTweet) {
        this.shareTweet = shareTweet;
    }

    @JsonProperty(value = "teilen_url")
    public String getShareUrl() {
        return shareUrl;
    }

    @JsonProperty(value = "teilen_url")
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @JsonProperty(value = "titel")
    public String getTitle() {
        return title;
    }

    @JsonProperty(value = "titel")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty(value = "unterrubrik_id")
    public int getSubSectionId() {
        return subSectionId;
    }

    @JsonProperty(value = "unterrubrik_id")
    public void setSubSectionId(int subSectionId) {
        this.subSectionId = subSectionId;
    }

    @JsonProperty(value = "untertitel")
    public String getSubTitle() {
        return subTitle;
    }

    @JsonProperty(value = "untertitel")
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @JsonProperty(value = "vorspann")
    public String getPreamble() {
        return preamble;
    }

    @JsonProperty(value = "vorspann")
    public void setPreamble(String preamble) {
        this.preamble = preamble;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Maps each SmallTitle to its title and keeps the order. It throws NullPointerException when
     * smallTitles is null because the JSON had no kleinetitel.
     */
    @JsonIgnore
    public List<String> getSmallTitles() {
        List<String> smallTitleConverted = new ArrayList<>(smallTitles.size());

        for (SmallTitle smallTitle : smallTitles) {
            smallTitleConverted.add(smallTitle.getTitle());
        }

        return smallTitleConverted;
    }

    /**
     * A null or empty articlePages yields an immutable empty list, and any other value is parsed.
     */
    @JsonIgnore
    public List<Integer> getPages() {
        if (TextUtils.isEmpty(articlePages)) {
            return ImmutableList.of();
        }

        return getPagesImpl();
    }

    /**
     * Splits on commas and parses each part, so "12,13,14" gives [12, 13, 14]. Spaces, as in "12,
     * 13", make Integer.parseInt throw NumberFormatException.
     */
    private List<Integer> getPagesImpl() {
        String[] split = articlePages.split(",");
        List<Integer> pagesConverted = new ArrayList<>(split.length);

        for (String str : split) {
            pagesConverted.add(Integer.parseInt(str));
        }

        return pagesConverted;
    }
    
    /**
     * Builds "category | keywords" from the first article's category and the keywords of all
     * articles. With category "Report" and keywords "Linux, Windows" the result is "Report |
     * Linux, Windows". An empty list returns "".
     */
    @JsonIgnore
    public static String getDetailedCategoryName(List<Article> articles) {
        if (articles.size() == 0) {
            return "";
        }

        String category = articles.get(0).getCategory();
        String keywords = getCombinedKeywords(articles);

        // A keyword string equal to the category is dropped, so category "Report" with only the
        // keyword "Report" gives "Report" and not "Report | Report".
        if (!TextUtils.isEmpty(keywords)) {
            if (keywords.equals(category)) {
                keywords = null;
            }
        }

        // When there is no category but there are keywords, the result starts with " | ".
        return (!TextUtils.isEmpty(category) ? category : "")
            + (!TextUtils.isEmpty(keywords) ? " | " + keywords : "");
    }

    /**
     * The LinkedHashSet removes duplicates while keeping first-seen order, so keywords A, B, A
     * give "A, B". Empty keywords are skipped, and no keywords give "".
     */
    @JsonIgnore
    public static String getCombinedKeywords(List<Article> articles) {
        Set<String> keywords = new LinkedHashSet<>();

        for (Article article : articles) {
            if (!TextUtils.isEmpty(article.getKeyword())) {
                keywords.add(article.getKeyword());
            }
        }

        return Joiner.on(", ").join(keywords);
    }

    /**
     * Non-empty titles are sorted in natural String order, which is case-sensitive, and duplicates
     * are kept. "B" and "A" give "A / B".
     */
    @JsonIgnore
    public static String getCombinedArticleTitles(List<Article> articles) {
        List<String> titles = new ArrayList<>();

        for (Article article : articles) {
            if (!TextUtils.isEmpty(article.getTitle())) {
                titles.add(article.getTitle());
            }
        }

        Collections.sort(titles);
        return Joiner.on(" / ").join(titles);
    }
}
