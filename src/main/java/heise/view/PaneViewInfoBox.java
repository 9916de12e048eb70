/*
 * Shows the details of one pane: a page label, a video marker, a category title, and either bullet
 * lists or one article view per article. setIssueData stores the issue and its metadata, which
 * setContainer and setPage read, so it must be called before them. Page 1 shows the issue's
 * highlights as bullets. Other pages load their articles from the metadata, derive the category
 * name from them and fill the article list. A one-shot layout listener uses the measured width to
 * decide whether article views get the dual-column layout.
 */
package heise.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Highlight;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.model.json.Video;
import heise.utils.BulletCompoundDrawable;

import java.util.List;

/**
 * Info box for PaneView.
 * <p>
 * Can set a Container or Page.
 */
public class PaneViewInfoBox extends PercentRelativeLayout {

    @BindView(R.id.info_small_title_layout)
    LinearLayout smallTitleLayout;
    @BindView(R.id.info_articles_layout)
    LinearLayout articlesLayout;
    @BindView(R.id.info_category)
    TextView category;
    @BindView(R.id.info_video_indicator)
    ImageView videoIndicator;
    @BindView(R.id.info_page_number)
    TextView pageNumber;

    @BindDimen(R.dimen.highlights_vertical_spacing)
    int verticalSpacing;
    @BindDimen(R.dimen.default_half_vertical_margin)
    int drawablePadding;

    @BindDimen(R.dimen.info_article_large_spacing)
    int largeArticleSpacing;
    @BindDimen(R.dimen.info_article_normal_spacing)
    int normalArticleSpacing;
    @BindDimen(R.dimen.info_dual_column_threshold)
    int dualColumnThreshold;

    /**
     * Context kept from init; used for string lookup and to create article views.
     */
    private Context context;
    private Issue issue;
    private IssueMeta issueMeta;
    /**
     * False until the first layout with a nonzero width; article views created before then are
     * built with false and are switched later by the listener in init.
     */
    private boolean hasDualColumnLayout;

    public PaneViewInfoBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PaneViewInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaneViewInfoBox(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Attaching the inflated layout to this view before binding lets the ids resolve among its
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_pane_view_info_box, this, true);
        ButterKnife.bind(this);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A global layout can fire while the width is still zero; the listener stays
                // registered until a positive width is measured, then removes itself so the check
                // runs only once.
                if (getMeasuredWidth() > 0) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hasDualColumnLayout = getMeasuredWidth() >= dualColumnThreshold;
                    if (hasDualColumnLayout) {
                        // Views added before this point were built with hasDualColumnLayout false,
                        // so they are switched here; views added later get the flag through
                        // setArticles.
                        for (int i = 0; i < articlesLayout.getChildCount(); i++) {
                            ((ArticleInfoView) articlesLayout.getChildAt(i)).setDualColumnLayout();
                        }
                    }
                }
            }
        });
    }

    public void setIssueData(Issue issue, IssueMeta meta) {
        this.issue = issue;
        this.issueMeta = meta;
    }

    /**
     * Fills this info view with information for a container / double page spread
     *
     * @param container A container (= double page spread)
     */
    public void setContainer(Container container) {
        // issueMeta is dereferenced without a check, so setIssueData must have run first; a null
        // video, looked up by container id, hides the indicator.
        Video video = issueMeta.getVideo(container.getId());
        videoIndicator.setVisibility(video != null ? VISIBLE : GONE);

        pageNumber.setText(context.getString(R.string.pane_view_page, container.getStartingPage()));
        // A container starting at page 1 gets the issue highlights instead of its articles.
        if (container.getStartingPage() == 1) {
            category.setText(R.string.pane_view_highlight_title);
            setHighlights();
        } else {
            List<Article> articles = issueMeta.getArticles(container.getId());
            setCategoryName(articles);
            setArticles(articles);
        }
    }

    /**
     * Fills this info view with information for a single page
     *
     * @param page A page
     */
    public void setPage(Page page) {
        // Single pages never show the video indicator.
        videoIndicator.setVisibility(GONE);

        pageNumber.setText(context.getString(R.string.pane_view_page, page.getPageNumber()));
        if (page.getPageNumber() == 1) {
            category.setText(R.string.pane_view_highlight_title);
            setHighlights();
        } else {
            // Articles are looked up by page number here, whereas setContainer looks them up by
            // container id.
            List<Article> articles = issueMeta.getArticles(page.getPageNumber());
            setCategoryName(articles);
            setArticles(articles);
        }
    }

    /**
     * Sets a detailed category name for the given articles
     *
     * @param articles The articles to set a category for
     */
    private void setCategoryName(List<Article> articles) {
        // An empty list gets the fallback title, so getDetailedCategoryName is only called with at
        // least one article.
        if (articles.size() == 0) {
            category.setText(R.string.container_fallback_title);
        } else {
            category.setText(Article.getDetailedCategoryName(articles));
        }
    }

    /**
     * Sets the container's highlights
     */
    private void setHighlights() {
        smallTitleLayout.removeAllViews();
        articlesLayout.removeAllViews();
        // Both layouts are cleared so nothing from a previous pane remains; Lists.transform yields
        // a lazy view mapping each highlight to its title.
        addBulletPoints(Lists.transform(issue.getHighlights(), Highlight::getTitle), R.drawable.ic_highlight_bullet);
    }

    /**
     * Sets the container's articles.
     *
     * @param articles The articles to set
     */
    private void setArticles(List<Article> articles) {
        smallTitleLayout.removeAllViews();
        articlesLayout.removeAllViews();
        // With no articles, both layouts are left empty.
        if (articles.size() == 0) {
            return;
        }
        List<String> smallTitles = articles.get(0).getSmallTitles();
        // Exactly one article that has small titles is shown as bullets; one article without small
        // titles, or two or more articles, take the article-view branch.
        if (articles.size() == 1 && smallTitles.size() > 0) {
            addBulletPoints(smallTitles, R.drawable.ic_info_bullet);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Becomes true as soon as any article has a nonempty preamble or subtitle.
            boolean containsText = false;
            for (Article article : articles) {
                containsText |= !TextUtils.isEmpty(article.getPreamble()) || !TextUtils.isEmpty(article.getSubTitle());
                ArticleInfoView articleView = new ArticleInfoView(context);
                articleView.setArticle(article, hasDualColumnLayout);
                articlesLayout.addView(articleView, params);
            }
            // The same params object was passed to every article view; its bottom margin is set
            // after the loop, using the large spacing if any article has text and the normal
            // spacing otherwise.
            params.bottomMargin = containsText ? largeArticleSpacing : normalArticleSpacing;
        }
    }

    /**
     * Adds bulletPoints for the given list of Strings using the given bullet icon.
     *
     * @param smallTitles The titles that should be converted to bulletPoints
     * @param drawable    The bullet point icon's resource
     */
    public void addBulletPoints(List<String> smallTitles, int drawable) {
        // Does not clear smallTitleLayout, so callers clear it first. Each title is followed by a
        // spacer of verticalSpacing height, so the list also ends with a spacer; an empty list
        // adds nothing.
        for (String smallTitle : smallTitles) {
            smallTitleLayout.addView(createBulletPoint(smallTitle, drawable), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // create space after view
            smallTitleLayout.addView(new View(getContext()), LayoutParams.MATCH_PARENT, verticalSpacing);
        }
    }

    /**
     * Creates a textview for a bullet point
     *
     * @param text         The text to embed in the textview
     * @param iconResource The bullet point icon's resource
     * @return the textview
     */
    private TextView createBulletPoint(String text, int iconResource) {
        // bullet icon
        TextView bulletPointText = new TextView(getContext());
        BulletCompoundDrawable bulletDrawable = new BulletCompoundDrawable(getContext(), iconResource);
        bulletPointText.setCompoundDrawablesWithIntrinsicBounds(bulletDrawable, null, null, null);
        bulletPointText.setCompoundDrawablePadding(drawablePadding);

        // text
        bulletPointText.setText(text);
        bulletPointText.setTextAppearance(getContext(), R.style.app_TextAppearance_Subheading);

        // The drawable receives its text view only after the text and text appearance have been
        // set.
        bulletDrawable.setTextView(bulletPointText);

        return bulletPointText;
    }

}
