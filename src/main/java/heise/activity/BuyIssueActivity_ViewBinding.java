/*
 * Binds the activity's view fields by looking up each id in the given root, or by default in the
 * window's decor view, and wires the error card's retry button to onErrorRetryButtonClick. unbind
 * reverses this by nulling every field and removing the click listener; a second call throws.
 */
package heise.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import de.heise.ct.magazin.R;

import heise.view.FixedAspectImageView;

public class BuyIssueActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind clears it and uses it to detect a repeated call.
   */
  private BuyIssueActivity target;

  /**
   * Kept only so unbind can remove the click listener from this view.
   */
  private View errorRetryView;

  @UiThread
  public BuyIssueActivity_ViewBinding(BuyIssueActivity target) {
    // The decor view holds the whole content layout, so every id below is found from there.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BuyIssueActivity_ViewBinding(final BuyIssueActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is missing or has another view type; the quoted description
    // names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.issueCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_card, "field 'issueCard'", CardView.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.buy_issue_cover, "field 'cover'", FixedAspectImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.buy_issue_title, "field 'title'", TextView.class);
    target.mode = Utils.findRequiredViewAsType(source, R.id.buy_issue_mode, "field 'mode'", TextView.class);
    target.isoDownload = Utils.findRequiredViewAsType(source, R.id.buy_issue_iso_download, "field 'isoDownload'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_total, "field 'price'", TextView.class);
    target.priceLabel = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_total_label, "field 'priceLabel'", TextView.class);
    target.priceInfo = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_info, "field 'priceInfo'", TextView.class);
    target.priceAsterisk = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_asterisk, "field 'priceAsterisk'", TextView.class);
    target.tos = Utils.findRequiredViewAsType(source, R.id.buy_issue_tos, "field 'tos'", TextView.class);
    target.infoContainer = Utils.findRequiredView(source, R.id.buy_issue_info_title_container, "field 'infoContainer'");
    target.infoCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_card, "field 'infoCard'", CardView.class);
    target.expandIcon = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_expand_icon, "field 'expandIcon'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_text, "field 'infoText'", TextView.class);
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_buy_button, "field 'buyButton'", Button.class);
    target.aboButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_abo_button, "field 'aboButton'", Button.class);
    target.errorCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_error_card, "field 'errorCard'", CardView.class);
    target.postPurchaseCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_card, "field 'postPurchaseCard'", CardView.class);
    target.postPurchaseText = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_text, "field 'postPurchaseText'", TextView.class);
    target.postPurchasePdfButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_pdf_button, "field 'postPurchasePdfButton'", TextView.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_close_button, "field 'closeButton'", Button.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.buy_issue_progress, "field 'progress'", CircularProgressView.class);
    // The retry view is not stored in an activity field; only its click is wired, through the
    // annotated method.
    view = Utils.findRequiredView(source, R.id.buy_issue_error_retry, "method 'onErrorRetryButtonClick'");
    errorRetryView = view;
    // The debouncing listener ignores further clicks until the main thread has run pending work
    // once, so a fast double tap starts only one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onErrorRetryButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyIssueActivity target = this.target;
    // Clearing target before nulling the fields makes every later call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.issueCard = null;
    target.cover = null;
    target.title = null;
    target.mode = null;
    target.isoDownload = null;
    target.price = null;
    target.priceLabel = null;
    target.priceInfo = null;
    target.priceAsterisk = null;
    target.tos = null;
    target.infoContainer = null;
    target.infoCard = null;
    target.expandIcon = null;
    target.infoText = null;
    target.buyButton = null;
    target.aboButton = null;
    target.errorCard = null;
    target.postPurchaseCard = null;
    target.postPurchaseText = null;
    target.postPurchasePdfButton = null;
    target.closeButton = null;
    target.progress = null;

    // Removes the listener so the retry view no longer holds the activity through the anonymous
    // class.
    errorRetryView.setOnClickListener(null);
    errorRetryView = null;
  }
}
