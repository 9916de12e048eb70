/*
 * Wraps the platform progress dialog in a fragment to show a blocking, indeterminate spinner with
 * a title and message. The factories store both texts as strings in the arguments, which
 * onCreateDialog reads back.
 */
package heise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import de.heise.ct.magazin.R;

public class ProgressDialog extends DialogFragment
{
  // bundle field names
  private static final String BUNDLE_TITLE   = "title";
  private static final String BUNDLE_MESSAGE = "message";

  /**
   * @param context  context
   * @param title    title
   * @param message  message
   * @return new instance
   */
  public static ProgressDialog newInstance(Context context, @StringRes int title, @StringRes int message)
  {
    // Resource ids are resolved here, so the arguments hold plain text.
    return newInstance(context.getString(title), context.getString(message));
  }


  /**
   * @param title   title
   * @param message message
   * @return new instance
   */
  public static ProgressDialog newInstance(String title, String message)
  {
    Bundle data = new Bundle();
    data.putString(BUNDLE_TITLE, title);
    data.putString(BUNDLE_MESSAGE, message);

    ProgressDialog progressDialog = new ProgressDialog();
    progressDialog.setArguments(data);
    return progressDialog;
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Back presses and outside touches cannot close it; the caller must dismiss it.
    setCancelable(false);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = getArguments().getString(BUNDLE_TITLE);
    String message = getArguments().getString(BUNDLE_MESSAGE);

    android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity(), R.style.app_ProgressDialog);
    // An empty or null title is skipped, leaving the title unset.
    if(!TextUtils.isEmpty(title))
    {
      dialog.setTitle(title);
    }
    dialog.setMessage(message);
    // Indeterminate spinner, since no progress values are ever set.
    dialog.setIndeterminate(true);
    dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

    return dialog;
  }
}
