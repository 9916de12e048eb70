/*
 * Feeds a RecyclerView with one PaneArticleView per item of an issue, in one of two modes chosen
 * at construction. When a page list is given, each item is a page labelled with its page number in
 * black. Otherwise each item is a container labelled and coloured by its category. In both modes
 * the thumbnail file is looked up through ContentManager, using a filename built by URIUtils. The
 * item width comes from setArticleWidth, which must be called before views are created.
 */
package heise.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Page;
import heise.view.PaneArticleView;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class PaneViewAdapter extends RecyclerView.Adapter<PaneViewAdapter.ViewHolder> {
    private final Context context;
    private final Issue issue;
    private final List<Container> containers;
    private final List<Page> pages;

    private PaneArticleView.OnArticleClickListener listener;
    /**
     * Used only in onCreateViewHolder. It stays 0 until setArticleWidth is called, and changing it
     * later does not resize holders that already exist.
     */
    private int articleWidth;

    public PaneViewAdapter(Context context, Issue issue, List<Container> containers,
                           List<Page> pages) {
        this.context = context;
        this.issue = issue;
        this.containers = containers;
        this.pages = pages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PaneArticleView articleView = new PaneArticleView(context);
        articleView.setLayoutParams(
                new LinearLayout.LayoutParams(articleWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        return new ViewHolder(articleView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listener is re-applied on every bind, so a listener set after views exist reaches
        // them as soon as they are rebound.
        holder.articleView.setPosition(position);
        holder.articleView.setOnArticleClickListener(listener);

        File thumbnailFile = null;
        ContentManager contentManager = ContentManager.getInstance(null);

        // A non-null page list takes priority and containers is then never read. When pages is
        // null, containers must be non-null.
        if (pages != null) {
            Page page = pages.get(position);
            String categoryName =
                    context.getString(R.string.pdf_mode_page_number, page.getPageNumber());

            holder.articleView.setCategoryName(categoryName);
            holder.articleView.setCategoryColor(ContextCompat.getColor(context, R.color.black));

            thumbnailFile = contentManager.tryFindFile(
                    URIUtils.getThumbnailsItemFilename(issue, page));
        } else {
            Container container = containers.get(position);

            holder.articleView.setCategoryName(container.getDetailedCategoryName(context));
            holder.articleView.setCategoryColor(container.getCategory().getColor(context));

            thumbnailFile = contentManager.tryFindFile(
                    URIUtils.getPaneviewItemFilename(issue, container));
        }

        // When no file is found the recycled view is cleared, and the miss is logged.
        if (thumbnailFile != null) {
            holder.articleView.setArticle(thumbnailFile);
        } else {
            holder.articleView.setArticle(null);
            Timber.e("Could not load paneView article at position %d", position);
        }
    }

    @Override
    public int getItemCount() {
        // Counts whichever list the bind step reads, which keeps every position in range for
        // get(position).
        return pages != null ? pages.size() : containers.size();
    }

    public void setOnArticleClickListener(PaneArticleView.OnArticleClickListener listener) {
        this.listener = listener;
    }

    public void setArticleWidth(int articleWidth) {
        this.articleWidth = articleWidth;
    }

    public int getArticleWidth() {
        return articleWidth;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public PaneArticleView articleView;

        public ViewHolder(View itemView) {
            super(itemView);

            articleView = (PaneArticleView)itemView;
        }
    }
}
