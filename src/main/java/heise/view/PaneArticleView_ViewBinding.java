/*
 * Assigns the article image, category label and card fields of a PaneArticleView from the views
 * with matching ids; findRequiredViewAsType throws if one is missing or has the wrong type. unbind
 * clears the fields again.
 */
package heise.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class PaneArticleView_ViewBinding implements Unbinder {
	private PaneArticleView target;

	public PaneArticleView_ViewBinding(PaneArticleView target) {
		this(target, target);
	}

	public PaneArticleView_ViewBinding(PaneArticleView target, View source) {
		this.target = target;

		target.article = Utils.findRequiredViewAsType(source, R.id.article, "field 'article'", ImageView.class);
		target.categoryName = Utils.findRequiredViewAsType(source, R.id.category_name, "field 'categoryName'", TextView.class);
		target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", CardView.class);
	}

	@Override
	public void unbind() {
		PaneArticleView target = this.target;
		// Unbinding twice throws, since the first call cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.article = null;
		target.categoryName = null;
		target.container = null;
	}
}
