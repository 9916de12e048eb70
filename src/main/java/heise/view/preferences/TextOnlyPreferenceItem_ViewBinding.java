/*
 * Binds and releases the title and description fields of TextOnlyPreferenceItem by id, for the
 * ButterKnife.bind call in its init.
 */
package heise.view.preferences;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class TextOnlyPreferenceItem_ViewBinding implements Unbinder {
    private TextOnlyPreferenceItem target;

    public TextOnlyPreferenceItem_ViewBinding(TextOnlyPreferenceItem target) {
        this(target, target);
    }

    /**
     * Each lookup is required: a missing view, or one that is not a TextView, makes binding fail
     * instead of leaving a null field.
     */
    public TextOnlyPreferenceItem_ViewBinding(TextOnlyPreferenceItem target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.preference_item_title, "field 'title'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.preference_item_description, "field 'description'", TextView.class);
    }

    @Override
    public void unbind() {
        TextOnlyPreferenceItem target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.description = null;
    }
}
