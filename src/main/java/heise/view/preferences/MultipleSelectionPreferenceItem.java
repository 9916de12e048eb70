/*
 * A settings row that shows the label of the chosen option and stores that option's value under a
 * preference key. initialize must run after the key is set and before the first tap: it receives
 * labels and values as parallel arrays and looks up the index of the stored value. A tap opens a
 * single-choice dialog. Picking an item updates selectedIndex, the description, the stored value
 * and the listener, in that order. Only selectedIndex is kept in saved instance state.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.utils.Preferences;

public class MultipleSelectionPreferenceItem extends LinearLayout implements View.OnClickListener
{
	@BindView(R.id.preference_item_title)
	TextView title;

	@BindView(R.id.preference_item_description)
	TextView description;

	private String                     preferenceKey;
	private Preferences                preferences;
	private OnPreferenceChangedListener listener;

	/**
	 * entries[i] is the label shown for values[i]; selectedIndex points into both arrays and
	 * starts at 0.
	 */
	private CharSequence[] entries;
	private CharSequence[] values;
	private int            selectedIndex;

	public MultipleSelectionPreferenceItem(final Context _context)
	{
		super(_context, null);
		init(_context, null);
	}

	public MultipleSelectionPreferenceItem(final Context _context, final AttributeSet _attributes)
	{
		super(_context, _attributes);
		init(_context, _attributes);
	}

	private void init(Context _context, final AttributeSet _attributeSet)
	{
		ButterKnife.bind(this, LayoutInflater.from(getContext()).inflate(R.layout.item_preference_multi_selection, this));

		preferences = Preferences.getInstance(_context);
		
		Resources res = getResources();
		setMinimumHeight(res.getDimensionPixelOffset(R.dimen.preference_item_min_height));
		
		// The row pads its own content on all sides, whether or not XML attributes are given.
		int horizontalMargin = res.getDimensionPixelOffset(R.dimen.default_wide_horizontal_margin);
		int verticalMargin = res.getDimensionPixelOffset(R.dimen.default_half_vertical_margin);
		setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		
		setOrientation(VERTICAL);
		setBackground(ContextCompat.getDrawable(_context, R.drawable.selector_preference_item_background));
		setSaveEnabled(true);
		setOnClickListener(this);

		if (_attributeSet == null)
		{
			return;
		}

		TypedArray a = _context.obtainStyledAttributes(_attributeSet, R.styleable.MultipleSelectionPreferenceItem, 0, 0);

		try
		{
			String titleString = a.getString(R.styleable.MultipleSelectionPreferenceItem_preferenceTitle);
			if (titleString != null)
			{
				title.setText(titleString);
			}

			String descriptionString = a.getString(R.styleable.MultipleSelectionPreferenceItem_preferenceDescription);
			if (descriptionString != null)
			{
				description.setText(descriptionString);
			}

			// Nothing is read from preferences here; the stored value is read only in initialize.
			preferenceKey = a.getString(R.styleable.MultipleSelectionPreferenceItem_preferenceKey);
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

	public void setPreferenceKey(final String _preferenceKey)
	{
		preferenceKey = _preferenceKey;
	}

	/**
	 * Throws NullPointerException if no key is set. Example: values {"a","b","c"} with "b" stored
	 * gives selectedIndex 1 and shows entries[1]. If nothing matches, the earlier index is kept (0
	 * at first). String.equals matches a value only if it is a String with the same characters.
	 */
	public void initialize(final CharSequence[] _entries, final CharSequence[] _values)
	{
		Preconditions.checkNotNull(preferenceKey);
		entries = _entries;
		values = _values;

		String savedValue = preferences.getString(preferenceKey);
		for (int i = 0; i < values.length; i++)
		{
			if (savedValue.equals(values[i]))
			{
				selectedIndex = i;
				break;
			}
		}
		// Replaces any description set from XML with the chosen label.
		description.setText(entries[selectedIndex]);
	}

	@Override
	public void onClick(final View _v)
	{
		// The dialog opens with selectedIndex preselected, and Cancel closes it without changing
		// anything.
		new AlertDialog.Builder(getContext(), R.style.app_Dialog).setTitle(title.getText())
		                                             .setNegativeButton(R.string.cancel, null)
		                                             .setSingleChoiceItems(entries, selectedIndex, (_dialog, _i) -> {
			                                             // Choosing an item applies it at once and closes the
			                                             // dialog; there is no separate confirm step.
			                                             onDialogItemClick(_i);
			                                             _dialog.dismiss();
		                                             })
		                                             .show();
	}

	private void onDialogItemClick(final int _which)
	{
		this.selectedIndex = _which;
		description.setText(entries[_which]);
		// The value is stored, not the label: picking index 2 stores values[2] while entries[2] is
		// shown.
		preferences.set(preferenceKey, values[selectedIndex]);
		if (listener != null)
		{
			listener.onPreferenceChanged(preferenceKey, values[selectedIndex]);
		}
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.selectedIndex = selectedIndex;
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Only the index is restored, so the next dialog preselects that choice.
		this.selectedIndex = savedState.selectedIndex;
	}

	public void setOnPreferenceChangedListener(OnPreferenceChangedListener _listener)
	{
		listener = _listener;
	}

	/**
	 * Adds selectedIndex to the framework's view state. It is written as an int after the parent
	 * state and read back in the same order.
	 */
	private static class SavedState extends BaseSavedState
	{
		int selectedIndex;

		SavedState(Parcelable _superState)
		{
			super(_superState);
		}

		private SavedState(Parcel _in)
		{
			super(_in);
			this.selectedIndex = _in.readInt();
		}

		@Override
		public void writeToParcel(Parcel _out, int _flags)
		{
			super.writeToParcel(_out, _flags);
			_out.writeInt(this.selectedIndex);
		}

		/**
		 * Required by Parcelable to rebuild a SavedState from a Parcel.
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

	/**
	 * Receives the stored value of the chosen item, not its label.
	 */
	public interface OnPreferenceChangedListener
	{
		void onPreferenceChanged(final String _key, final CharSequence _value);
	}
}
