/*
 * Assigns the item's three child views to its fields by id. findRequiredViewAsType throws if a
 * view is missing or of another type, and the message names the field. unbind nulls the fields and
 * may run only once.
 */
package heise.view.preferences;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class CheckboxPreferenceItem_ViewBinding implements Unbinder
{
	private CheckboxPreferenceItem target;

	@UiThread
	public CheckboxPreferenceItem_ViewBinding(CheckboxPreferenceItem _target)
	{
		// The item is its own source, since its layout is inflated into it.
		this(_target, _target);
	}

	@UiThread
	public CheckboxPreferenceItem_ViewBinding(CheckboxPreferenceItem _target, View _source)
	{
		this.target = _target;

		_target.title = Utils.findRequiredViewAsType(_source, R.id.preference_item_title, "field 'title'", TextView.class);
		_target.description = Utils.findRequiredViewAsType(_source, R.id.preference_item_description, "field 'description'", TextView.class);
		_target.checkBox = Utils.findRequiredViewAsType(_source, R.id.preference_item_checkbox, "field 'checkBox'", CheckBox.class);
	}

	@Override
	public void unbind()
	{
		CheckboxPreferenceItem target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Clearing target first makes a second unbind throw instead of running again.
		this.target = null;

		target.title = null;
		target.description = null;
		target.checkBox = null;
	}
}
