/*
 * Wires an IssueCoverView to its layout. It finds the cover and title views in a source view and
 * casts them into the target's fields. It attaches click and long-click handlers that call the
 * target's onClick, onIssueCoverLongClick and onIssueTitleClick. It also reads the card's corner
 * radius and elevation from resources. The fields view2131427817 and view2131427819 keep the two
 * views, so that unbind can detach their listeners; unbind clears everything and throws
 * IllegalStateException on a second call.
 */
package heise.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class IssueCoverView_ViewBinding implements Unbinder {
  private IssueCoverView target;

  private View view2131427817;

  private View view2131427819;

  public IssueCoverView_ViewBinding(IssueCoverView target) {
    this(target, target);
  }

  public IssueCoverView_ViewBinding(final IssueCoverView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.issue_cover, "field 'cover', method 'onClick', and method 'onIssueCoverLongClick'");
    target.cover = Utils.castView(view, R.id.issue_cover, "field 'cover'", FixedAspectImageView.class);
    view2131427817 = view;
    // ButterKnife's DebouncingOnClickListener drops any further click until the main thread has
    // handled the first, so a quick double tap opens the reader only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    // The long click is not debounced; its return value decides whether the press counts as
    // consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onIssueCoverLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.issue_title, "field 'title' and method 'onIssueTitleClick'");
    target.title = Utils.castView(view, R.id.issue_title, "field 'title'", TextView.class);
    view2131427819 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIssueTitleClick();
      }
    });

    // Dimensions are read through the source's resources; the view's init then applies them to the
    // card.
    Resources res = source.getContext().getResources();
    target.cornerRadius = res.getDimension(R.dimen.default_card_view_corner_radius);
    target.elevation = res.getDimension(R.dimen.default_card_view_elevation);
  }

  @Override
  public void unbind() {
    IssueCoverView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.title = null;

    // The listeners are removed before the references are dropped, so the views no longer call
    // into the released target.
    view2131427817.setOnClickListener(null);
    view2131427817.setOnLongClickListener(null);
    view2131427817 = null;
    view2131427819.setOnClickListener(null);
    view2131427819 = null;
  }
}
