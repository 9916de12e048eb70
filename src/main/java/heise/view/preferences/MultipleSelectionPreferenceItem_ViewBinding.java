/*
 * Assigns the title and description views to the item's fields by id, and throws with the field
 * name if one is missing or of another type. unbind nulls the fields and may run only once.
 */
package heise.view.preferences;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class MultipleSelectionPreferenceItem_ViewBinding implements Unbinder
{
	private MultipleSelectionPreferenceItem target;

	@UiThread
	public MultipleSelectionPreferenceItem_ViewBinding(MultipleSelectionPreferenceItem _target)
	{
		// The item serves as its own source, because its layout is inflated into it.
		this(_target, _target);
	}

	@UiThread
	public MultipleSelectionPreferenceItem_ViewBinding(MultipleSelectionPreferenceItem _target, View _source)
	{
		this.target = _target;

		_target.title = Utils.findRequiredViewAsType(_source, R.id.preference_item_title, "field 'title'", TextView.class);
		_target.description = Utils.findRequiredViewAsType(_source, R.id.preference_item_description, "field 'description'", TextView.class);

	}

	@Override
	public void unbind()
	{
		MultipleSelectionPreferenceItem target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Nulling target first makes a repeated unbind throw.
		this.target = null;

		target.title = null;
		target.description = null;

	}
}
