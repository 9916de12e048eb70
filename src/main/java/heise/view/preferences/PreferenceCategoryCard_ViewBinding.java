/*
 * Binds and releases the three view fields of PreferenceCategoryCard; ButterKnife.bind finds this
 * class by its name. The constructor fills the fields by id from the source view, and unbind nulls
 * them once.
 */
package heise.view.preferences;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class PreferenceCategoryCard_ViewBinding implements Unbinder {
    private PreferenceCategoryCard target;

    public PreferenceCategoryCard_ViewBinding(PreferenceCategoryCard target) {
        // The card itself is the view hierarchy that is searched for the ids.
        this(target, target);
    }

    public PreferenceCategoryCard_ViewBinding(PreferenceCategoryCard target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.card_title, "field 'title'", TextView.class);
        target.preferenceContainer = Utils.findRequiredViewAsType(source, R.id.card_container, "field 'preferenceContainer'", LinearLayout.class);
        target.preferenceItemContainer = Utils.findRequiredViewAsType(source, R.id.card_item_container, "field 'preferenceItemContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        PreferenceCategoryCard target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.preferenceContainer = null;
        target.preferenceItemContainer = null;
    }
}
