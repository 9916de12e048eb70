/*
 * Connects a search result view holder to the views of an inflated item row, and releases them
 * again. The constructor assigns each required view found by id to its holder field, and fails if
 * any view is missing or has another type. unbind clears the holder reference before nulling the
 * fields, so it can run only once.
 */
package heise.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class SearchAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.ViewHolder target;

  public SearchAdapter$ViewHolder_ViewBinding(SearchAdapter.ViewHolder target, View source) {
    this.target = target;

    target.issueTitle = Utils.findRequiredViewAsType(source, R.id.search_issue_title, "field 'issueTitle'", TextView.class);
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.search_buy_issue, "field 'buyButton'", Button.class);
    target.card = Utils.findRequiredViewAsType(source, R.id.search_card, "field 'card'", CardView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.search_title, "field 'title'", TextView.class);
    target.page = Utils.findRequiredViewAsType(source, R.id.search_page, "field 'page'", TextView.class);
    target.outline = Utils.findRequiredViewAsType(source, R.id.search_outline, "field 'outline'", TextView.class);
  }

  @Override
  public void unbind() {
    // A second call finds no target and throws.
    SearchAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.issueTitle = null;
    target.buyButton = null;
    target.card = null;
    target.title = null;
    target.page = null;
    target.outline = null;
  }
}
