/*
 * Shows a login form as an alert dialog and hands the entered credentials to the hosting activity,
 * which must implement OnLoginClickListener. A factory method packs the first-start flag,
 * prefilled credentials and an optional message into the fragment arguments. onCreateDialog reads
 * them back to fill the form and to show or hide the terms text and error line. Once the dialog is
 * shown, the login button gets a listener that validates the fields, reports to the activity and
 * dismisses only when validation passes.
 */
package heise.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.utils.Preferences;
import heise.utils.Utils;

public class LoginDialog extends DialogFragment
{
  // bundle field names
  private static final String BUNDLE_USERNAME    = "username";
  private static final String BUNDLE_PASSWORD    = "password";
  /**
   * When set, the terms text is shown and the negative button reads skip instead of cancel.
   */
  private static final String BUNDLE_FIRST_START = "isFirstStart";
  /**
   * An empty message hides the error line in the dialog.
   */
  private static final String BUNDLE_MESSAGE     = "message";

  // urls
  public static final String REGISTER_URL        = "https://www.publisher.example/sso/registration";
  public static final String PASSWORD_FORGOTTEN_URL = "https://www.publisher.example/sso/registration/forgot_password";

  /**
   * Interface to pass login details back to caller-activity.
   */
  public interface OnLoginClickListener
  {

    /**
     * The username arrives trimmed of surrounding whitespace; the password is passed exactly as
     * typed.
     */
    void onLoginClick(String username, String password);
  }


  /**
   * {@link View.OnClickListener} for register-button
   */
  private class OnRegisterClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View v)
    {
      // show register page
      Utils.openExternalLink(getActivity(), REGISTER_URL);
    }
  }


  /**
   * {@link View.OnClickListener} for forgot-password-button
   */
  private class OnPasswordForgottenClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View v)
    {
      // show "reset password" page
      Utils.openExternalLink(getActivity(), PASSWORD_FORGOTTEN_URL);
    }
  }


  /**
   * {@link View.OnClickListener} for positive button
   */
  private class OnPositiveButtonClickListener implements View.OnClickListener
  {

    private final EditText        username;
    private final EditText        password;
    private final TextInputLayout usernameContainer;
    private final TextInputLayout passwordContainer;
    private final AlertDialog     dialog;

    /**
     * The edit texts are taken from the containers here, so the containers must already hold their
     * inputs when the dialog is shown.
     */
    public OnPositiveButtonClickListener(AlertDialog dialog, TextInputLayout usernameContainer, TextInputLayout passwordContainer)
    {

      this.dialog = dialog;
      this.usernameContainer = usernameContainer;
      this.passwordContainer = passwordContainer;
      this.username = usernameContainer.getEditText();
      this.password = passwordContainer.getEditText();
    }

    @Override
    public void onClick(View v)
    {
      Preferences prefs = Preferences.getInstance();

      // Rejects an empty username when a password was typed or no username is stored. Example:
      // both fields empty with no stored username gives the username error; both empty with a
      // stored username falls through to login.
      if(TextUtils.isEmpty(username.getText()) && (!TextUtils.isEmpty(password.getText()) || TextUtils.isEmpty(prefs.getUsername())))
      {
        usernameContainer.setError(getString(R.string.login_error_username_empty));
        passwordContainer.setError(null);
      }
      else if(TextUtils.isEmpty(password.getText()) && (!TextUtils.isEmpty(username.getText()) || TextUtils.isEmpty(prefs.getUsername())))
      {
        // Reached with a username present or with both fields empty. An empty password is rejected
        // unless the form is blank and a username is stored, e.g. username "a" with an empty
        // password shows the password error.
        usernameContainer.setError(null);
        passwordContainer.setError(getString(R.string.login_error_password_empty));
      }
      else
      {
        // Only this branch closes the dialog, so a validation error leaves it open with the field
        // marked.
        fireOnLoginClick();

        // close the dialog
        dialog.dismiss();
      }
    }

    private void fireOnLoginClick()
    {
      try
      {
        // fire event on activity
        OnLoginClickListener activity = (OnLoginClickListener) getActivity();
        // This is null while the fragment is detached; the click is then dropped, but the dialog
        // is still dismissed.
        if(activity != null)
        {
          activity.onLoginClick(username.getText().toString().trim(), password.getText().toString());
        }
      }
      catch(ClassCastException e)
      {
        // Rethrows with a message naming the activity, so a host that lacks the listener interface
        // is easy to spot.
        throw new ClassCastException(getActivity().toString() + " must implement " + OnLoginClickListener.class.getSimpleName());
      }
    }
  }


  /**
   * @param isFirstStart whether the dialog is shown on first start
   * @return new instance
   */
  public static LoginDialog newInstance(boolean isFirstStart)
  {
    Preferences prefs = Preferences.getInstance();

    // Prefills from the stored credentials with an empty message, so the error line stays hidden.
    return newInstance(isFirstStart, prefs.getUsername(), prefs.getPassword(), "");
  }


  /**
   * @param isFirstStart whether the dialog is shown on first start
   * @param username     username
   * @param password     password
   * @param message      message to show to the user
   * @return new instance
   */
  public static LoginDialog newInstance(boolean isFirstStart, String username, String password, String message)
  {
    // Values travel in the arguments bundle so the framework can rebuild the fragment with them
    // after recreation.
    Bundle data = new Bundle();
    data.putBoolean(BUNDLE_FIRST_START, isFirstStart);
    data.putString(BUNDLE_USERNAME, username);
    data.putString(BUNDLE_PASSWORD, password);
    data.putString(BUNDLE_MESSAGE, message);

    LoginDialog loginDialog = new LoginDialog();
    loginDialog.setArguments(data);

    return loginDialog;
  }


  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because the alert dialog supplies the container when setView
    // attaches it.
    View content = inflater.inflate(R.layout.dialog_login, null);

    // register-button
    Button registerButton = content.findViewById(R.id.login_register);
    registerButton.setOnClickListener(new OnRegisterClickListener());

    Bundle data = getArguments();
    boolean isFirstStart = data.getBoolean(BUNDLE_FIRST_START, false);

    // tos
    TextView tos = content.findViewById(R.id.login_tos);
    // The resource string is HTML with the app scheme inserted; the link movement method makes its
    // links tappable.
    tos.setText(Html.fromHtml(getString(R.string.login_tos, getString(R.string.app_hviap_scheme))));
    tos.setMovementMethod(LinkMovementMethod.getInstance());
    tos.setVisibility(isFirstStart ? View.VISIBLE : View.GONE);

    // username
    TextInputLayout usernameContainer = content.findViewById(R.id.login_username_container);
    // checkNotNull fails fast if the layout lacks an inner edit text, which the click listener
    // also relies on.
    EditText username = Preconditions.checkNotNull(usernameContainer.getEditText());
    username.setText(data.getString(BUNDLE_USERNAME, ""));
    username.requestFocus();

    // password
    TextInputLayout passwordContainer = content.findViewById(R.id.login_password_container);
    EditText password = Preconditions.checkNotNull(passwordContainer.getEditText());
    password.setText(data.getString(BUNDLE_PASSWORD, ""));

    // forgot password
    Button forgotPasswordButton = content.findViewById(R.id.login_forgot_password);
    forgotPasswordButton.setOnClickListener(new OnPasswordForgottenClickListener());

    // error message
    TextView errorMessage = content.findViewById(R.id.login_error_message);
    errorMessage.setText(data.getString(BUNDLE_MESSAGE, ""));
    // Hidden when the message is empty, as it is with the single-argument factory.
    errorMessage.setVisibility(errorMessage.getText().length() == 0 ? View.GONE : View.VISIBLE);

    // Passing a null positive listener and later replacing the button's own click listener
    // bypasses the alert dialog's automatic dismiss, so validation can keep the dialog open.
    AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.app_Dialog)
        .setTitle(R.string.login_title)
        // use the "inflated" contentView as content for this dialog
        .setView(content)
        .setPositiveButton(R.string.login_login, null) // listener will be overridden below!
        .setNegativeButton(isFirstStart ? R.string.login_skip : R.string.cancel, null)
        .create();
    // - the dialog's buttons are only available once it is shown,
    // - so the click-listener is set when the dialog shows!
    dialog.setOnShowListener(dialogInterface -> {
      // Login-button
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
          new OnPositiveButtonClickListener(dialog, usernameContainer, passwordContainer));
    });
    // Keeps the keyboard closed on open, even though the username field requested focus.
    if (dialog.getWindow() != null)
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    return dialog;
  }
}
