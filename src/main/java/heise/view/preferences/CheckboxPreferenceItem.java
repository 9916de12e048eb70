/*
 * A settings row with a title, an optional description and a checkbox that mirrors a boolean
 * stored under a preference key. The child layout is inflated into the row itself, and XML
 * attributes supply title, description and key. When a key is given, the checkbox starts from the
 * stored value. A tap anywhere on the row flips the checkbox, writes the new value and then
 * notifies the listener. The checked state also survives instance-state saving through SavedState,
 * and restoring it writes nothing to preferences.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.utils.Preferences;

public class CheckboxPreferenceItem extends LinearLayout implements View.OnClickListener
{
	@BindView(R.id.preference_item_title)
	TextView title;

	@BindView(R.id.preference_item_description)
	TextView description;

	@BindView(R.id.preference_item_checkbox)
	CheckBox checkBox;

	/**
	 * Must be set, in XML or through setPreferenceKey, before the first tap, or onClick throws.
	 * setPreferenceKey only stores the key and does not load the stored value into the checkbox.
	 */
	private String                     preferenceKey;
	private Preferences                preferences;
	private OnPreferenceChangedListener listener;

	public CheckboxPreferenceItem(final Context _context)
	{
		super(_context, null);
		init(_context, null);
	}

	public CheckboxPreferenceItem(final Context _context, final AttributeSet _attributes)
	{
		super(_context, _attributes);
		init(_context, _attributes);
	}

	private void init(Context _context, final AttributeSet _attributeSet)
	{
		// Inflating with this as root attaches the layout's children to this view, which then
		// serves as the binding source.
		ButterKnife.bind(this, LayoutInflater.from(getContext()).inflate(R.layout.item_preference_checkbox, this));

		preferences = Preferences.getInstance(_context);
		setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.preference_item_min_height));
		setOrientation(HORIZONTAL);
		
		setBackground(ContextCompat.getDrawable(_context,R.drawable.selector_preference_item_background));
		// Lets onSaveInstanceState run; the framework saves and restores view state only for views
		// that have an id.
		setSaveEnabled(true);
		setOnClickListener(this);

		// When built from code without attributes, title, description and key are left to the
		// setters.
		if (_attributeSet == null)
		{
			return;
		}

		TypedArray a = _context.obtainStyledAttributes(_attributeSet, R.styleable.CheckboxPreferenceItem, 0, 0);

		try
		{
			String titleString = a.getString(R.styleable.CheckboxPreferenceItem_preferenceTitle);
			if (titleString != null)
			{
				title.setText(titleString);
			}

			String descriptionString = a.getString(R.styleable.CheckboxPreferenceItem_preferenceDescription);
			if (descriptionString != null)
			{
				description.setText(descriptionString);
				description.setVisibility(View.VISIBLE);
			}
			else
			{
				// Without a description attribute, the description view is hidden and takes no
				// space.
				description.setVisibility(View.GONE);
			}

			preferenceKey = a.getString(R.styleable.CheckboxPreferenceItem_preferenceKey);
			if (preferenceKey != null)
			{
				setChecked(preferences.getBoolean(preferenceKey));
			}
		}
		finally
		{
			a.recycle();
		}
	}

	public void setTitle(final String _title)
	{
		title.setText(_title);
	}

	public void setTitle(@StringRes final int _titleString)
	{
		title.setText(_titleString);
	}

	public void setDescription(final String _description)
	{
		description.setText(_description);
	}

	public void setDescription(@StringRes final int _descriptionString)
	{
		description.setText(_descriptionString);
	}

	public boolean isChecked()
	{
		return checkBox.isChecked();
	}

	public void setChecked(final boolean _checked)
	{
		checkBox.setChecked(_checked);
	}

	public void setPreferenceKey(final String _preferenceKey)
	{
		preferenceKey = _preferenceKey;
	}

	@Override
	public void onClick(final View _v)
	{
		Preconditions.checkNotNull(preferenceKey);
		// The box flips first, so both the stored value and the listener get the new state; for
		// example, tapping an unchecked box stores true.
		setChecked(!isChecked());
		preferences.set(preferenceKey, checkBox.isChecked());
		if (listener != null)
		{
			listener.onPreferenceChanged(preferenceKey, checkBox.isChecked());
		}
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.checked = this.checkBox.isChecked();
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Assumes the state came from onSaveInstanceState above.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.checkBox.setChecked(savedState.checked);
	}

	public void setOnPreferenceChangedListener(OnPreferenceChangedListener _listener)
	{
		listener = _listener;
	}

	/**
	 * Adds the checked flag to the framework's view state. It is written as an int after the
	 * parent state and read back in the same order, and any nonzero value means checked.
	 */
	private static class SavedState extends BaseSavedState
	{
		boolean checked;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);
			this.checked = in.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(this.checked ? 1 : 0);
		}

		/**
		 * Required by Parcelable so the framework can rebuild a SavedState from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	public interface OnPreferenceChangedListener
	{
		void onPreferenceChanged(final String _key, final boolean _checked);
	}
}
