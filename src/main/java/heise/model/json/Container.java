/*
 * JSON-mapped, parcelable container within an issue, holding its file, category, html articles,
 * pane view, keyword, starting page, title, html and encrypted flag. Jackson fills it through the
 * annotated accessors and skips unknown keys. Parcelling writes and reads the fields in one fixed
 * order. Derived getters turn the raw encrypted int into a boolean, cut the filename from the pane
 * view path, take the first article's id and build a category label from it.
 */
package heise.model.json;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.heise.ct.magazin.R;

import heise.remoting.Constants;
import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Container implements Parcelable {

    private String id;
    private String file;
    private IssueCategory category;
    private List<HtmlArticle> htmlArticles;
    private PaneView paneView;
    private String keyword;
    private int startingPage;
    private String title;
    private String html;
    private int encrypted;

    public Container() {
    }

    /**
     * Must match writeToParcel field for field. readValue also stores type information, so a null
     * category or paneView round-trips.
     */
    protected Container(Parcel in) {
        id = in.readString();
        file = in.readString();
        category = (IssueCategory) in.readValue(IssueCategory.class.getClassLoader());
        html = in.readString();
        // The marker byte separates a null article list from an empty one.
        if (in.readByte() == Constants.EXISTS_INDICATOR_BYTE) {
            htmlArticles = new ArrayList<HtmlArticle>();
            in.readList(htmlArticles, HtmlArticle.class.getClassLoader());
        } else {
            htmlArticles = null;
        }
        paneView = (PaneView) in.readValue(PaneView.class.getClassLoader());
        keyword = in.readString();
        startingPage = in.readInt();
        title = in.readString();
        encrypted = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The same order is read back by the Parcel constructor.
        dest.writeString(file);
        dest.writeValue(category);
        dest.writeString(html);
        if (htmlArticles == null) {
            dest.writeByte(Constants.NULL_INDICATOR_BYTE);
        } else {
            dest.writeByte(Constants.EXISTS_INDICATOR_BYTE);
            dest.writeList(htmlArticles);
        }
        dest.writeValue(paneView);
        dest.writeString(keyword);
        dest.writeInt(startingPage);
        dest.writeString(title);
        dest.writeInt(encrypted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Container> CREATOR = new Creator<Container>() {
        @Override
        public Container createFromParcel(Parcel in) {
            return new Container(in);
        }

        @Override
        public Container[] newArray(int size) {
            return new Container[size];
        }
    };

    @JsonProperty(value = "id")
    public String getId() {
        return id;
    }

    @JsonProperty(value = "id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty(value = "datei")
    public String getFile() {
        return file;
    }

    @JsonProperty(value = "datei")
    public void setFile(String file) {
        this.file = file;
    }

    @JsonProperty(value = "heftrubrik")
    public IssueCategory getCategory() {
        return category;
    }

    @JsonProperty(value = "heftrubrik")
    public void setCategory(IssueCategory category) {
        this.category = category;
    }

    @JsonProperty(value = "html_artikels")
    public List<HtmlArticle> getHtmlArticles() {
        return htmlArticles;
    }

    @JsonProperty(value = "html_artikels")
    public void setHtmlArticles(List<HtmlArticle> htmlArticles) {
        this.htmlArticles = htmlArticles;
    }

    @JsonProperty(value = "paneview")
    public PaneView getPaneView() {
        return paneView;
    }

    @JsonProperty(value = "paneview")
    public void setPaneView(PaneView paneView) {
        this.paneView = paneView;
    }

    @JsonProperty(value = "rubrikschlagwort")
    public String getKeyword() {
        return keyword;
    }

    @JsonProperty(value = "rubrikschlagwort")
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @JsonProperty(value = "seite")
    public int getStartingPage() {
        return startingPage;
    }

    @JsonProperty(value = "seite")
    public void setStartingPage(int startingPage) {
        this.startingPage = startingPage;
    }

    @JsonProperty(value = "titel")
    public String getTitle() {
        return title;
    }

    @JsonProperty(value = "titel")
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The raw int is kept protected, and callers read it through isEncrypted.
     */
    @JsonProperty(value = "verschluesselt")
    protected int getEncrypted() {
        return encrypted;
    }

    @JsonProperty(value = "verschluesselt")
    protected void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * This returns a boolean for the encrypted JSON field
     * Even though a '1' or '0' will be returned from the mapping tool,
     * it should be read as a boolean and thus exposed this way
     *
     * @return boolean
     */
    @JsonIgnore
    public boolean isEncrypted() {
        // Only 1 counts as encrypted, and any other value, including an unset 0, reads as false.
        return encrypted == 1;
    }

    /**
     * Returns the last segment of the pane view's file path. "A/B/C.jpg" gives "C.jpg", and a path
     * without "/" comes back whole. paneView and its file must be non-null.
     */
    @JsonIgnore
    public String getCleanedPaneviewFilename() {
        //Path to split is 'A/B/C' -> where C is the filename
        final String filenameDelimiter = "/";

        // Pattern.quote makes the delimiter literal. split drops trailing empty strings, so "A/B/"
        // gives "B".
        String[] parts = paneView.getFile().split(Pattern.quote(filenameDelimiter));

        return parts[parts.length - 1];
    }

    /**
     * Id of the first html article, or null when the list is null or empty.
     */
    @JsonIgnore
    public String getArticleId() {
        if(htmlArticles != null && htmlArticles.size() != 0) {
            return htmlArticles.get(0).getId();
        }
        return null;
    }

    /**
     * With an article present, it joins the category title and keyword, so "Report" and "Security"
     * give "Report | Security". Otherwise it returns the localized fallback title. category must
     * be non-null in the first branch.
     */
    @JsonIgnore
    public String getDetailedCategoryName(Context context) {
        if(getArticleId() != null) {
            return (!TextUtils.isEmpty(category.getTitle()) ? category.getTitle() : "")
                + (!TextUtils.isEmpty(keyword) ? " | " + keyword : "");
        } else {
            return context.getString(R.string.container_fallback_title);
        }
    }

    /**
     * True when any html article's htmlId equals checkId, and false for an empty list.
     * htmlArticles and each article's htmlId must be non-null, because equals is called on the
     * htmlId.
     */
    public boolean hasHtmlId(final String checkId) {
        return Iterables.any(htmlArticles, new Predicate<HtmlArticle>() {
            @Override
            public boolean apply(HtmlArticle htmlArticle) {
                return htmlArticle.getHtmlId().equals(checkId);
            }
        });
    }

}
