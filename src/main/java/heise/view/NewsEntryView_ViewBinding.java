/*
 * Assigns each bound field of a NewsEntryView from the view with the matching id, where
 * findRequiredViewAsType throws if a view is missing or of the wrong type. unbind clears those
 * fields and the stored target.
 */
package heise.view;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class NewsEntryView_ViewBinding implements Unbinder {
	private NewsEntryView target;

	public NewsEntryView_ViewBinding(NewsEntryView target) {
		this(target, target);
	}

	public NewsEntryView_ViewBinding(NewsEntryView target, View source) {
		this.target = target;

		target.card = Utils.findRequiredViewAsType(source, R.id.news_card, "field 'card'", CardView.class);
		target.kicker = Utils.findRequiredViewAsType(source, R.id.news_kicker, "field 'kicker'", TextView.class);
		target.title = Utils.findRequiredViewAsType(source, R.id.news_title, "field 'title'", TextView.class);
		target.lead = Utils.findRequiredViewAsType(source, R.id.news_lead, "field 'lead'", TextView.class);
		target.image = Utils.findRequiredViewAsType(source, R.id.news_image, "field 'image'", FixedAspectImageView.class);
	}

	@Override
	public void unbind() {
		NewsEntryView target = this.target;
		// A second unbind throws, since the target was set to null by the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.card = null;
		target.kicker = null;
		target.title = null;
		target.lead = null;
		target.image = null;
	}
}
