/*
 * Shows the text sizes as a single-choice list with the stored size checked. A tap stores the
 * size, reports it to the host and closes the dialog, while Cancel changes nothing. The listener
 * is taken from the context in onAttach, which throws ClassCastException for a host without the
 * interface, before the dialog is built.
 */
package heise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.common.primitives.Ints;

import de.heise.ct.magazin.R;

import heise.utils.Preferences;

/**
 * Single choice of the HTML reader's text size (a WebView text zoom in percent). The choice is
 * stored in the preferences and handed to the host activity, which must implement
 * OnFontSizeChangeListener.
 */
public class FontSizeDialog extends DialogFragment {

    public interface OnFontSizeChangeListener {
        void onFontSizeChange(int newFontSize);
    }

    private OnFontSizeChangeListener listener;

    public static FontSizeDialog newInstance() {
        return new FontSizeDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFontSizeChangeListener)) {
            throw new ClassCastException("Context must implement " + OnFontSizeChangeListener.class.getSimpleName());
        }
        listener = (OnFontSizeChangeListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // font_size_values and font_size_labels are parallel arrays: the tapped label's index
        // picks the value, so both must have the same length and order.
        final int[] sizes = getResources().getIntArray(R.array.font_size_values);
        final Preferences preferences = Preferences.getInstance(getContext());

        // An unknown stored size checks nothing.
        return new AlertDialog.Builder(getContext(), R.style.app_Dialog)
                .setTitle(R.string.font_size_title)
                .setSingleChoiceItems(R.array.font_size_labels, Ints.indexOf(sizes, preferences.getFontSize()), (dialog, which) -> {
                    // Stored before the listener runs, so anything reading the preferences during
                    // the callback already sees the new size.
                    preferences.setFontSize(sizes[which]);
                    listener.onFontSizeChange(sizes[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
