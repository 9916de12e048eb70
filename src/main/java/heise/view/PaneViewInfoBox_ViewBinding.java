/*
 * Connects a PaneViewInfoBox to its child views and dimension values by resource id, and clears
 * them again. The constructor finds each required view in source and casts it to its field's type,
 * then reads five dimensions from the resources as pixel sizes. unbind nulls the view fields and
 * works once per binding.
 */
package heise.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class PaneViewInfoBox_ViewBinding implements Unbinder {
  private PaneViewInfoBox target;

  public PaneViewInfoBox_ViewBinding(PaneViewInfoBox target) {
    // The box itself serves as source, so the ids are searched among its own children.
    this(target, target);
  }

  public PaneViewInfoBox_ViewBinding(PaneViewInfoBox target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the string
    // names the field in that error.
    target.smallTitleLayout = Utils.findRequiredViewAsType(source, R.id.info_small_title_layout, "field 'smallTitleLayout'", LinearLayout.class);
    target.articlesLayout = Utils.findRequiredViewAsType(source, R.id.info_articles_layout, "field 'articlesLayout'", LinearLayout.class);
    target.category = Utils.findRequiredViewAsType(source, R.id.info_category, "field 'category'", TextView.class);
    target.videoIndicator = Utils.findRequiredViewAsType(source, R.id.info_video_indicator, "field 'videoIndicator'", ImageView.class);
    target.pageNumber = Utils.findRequiredViewAsType(source, R.id.info_page_number, "field 'pageNumber'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize converts each dimension to a whole number of pixels.
    target.drawablePadding = res.getDimensionPixelSize(R.dimen.default_half_vertical_margin);
    target.verticalSpacing = res.getDimensionPixelSize(R.dimen.highlights_vertical_spacing);
    target.largeArticleSpacing = res.getDimensionPixelSize(R.dimen.info_article_large_spacing);
    target.normalArticleSpacing = res.getDimensionPixelSize(R.dimen.info_article_normal_spacing);
    target.dualColumnThreshold = res.getDimensionPixelSize(R.dimen.info_dual_column_threshold);
  }

  @Override public void unbind() {
    PaneViewInfoBox target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smallTitleLayout = null;
    target.articlesLayout = null;
    target.category = null;
    target.videoIndicator = null;
    // Only the view fields are cleared; the dimension values stay in place.
    target.pageNumber = null;
  }
}
