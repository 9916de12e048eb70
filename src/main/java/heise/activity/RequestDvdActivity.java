/*
 * Implements a screen where the user enters an email address to have a DVD download link sent for
 * one issue. The issue id arrives as an intent extra and is resolved to an Issue once the
 * application reports it is initialized, either immediately in onCreate or later through
 * OnAppInitialized. A valid address locks the form, starts the button's endless progress and,
 * after a short delay, asks ContentManager to send the link. The OnRequestDvdLinkSent event then
 * either finishes the screen or unlocks the form again.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.convenient.SimpleTextWatcher;
import heise.model.json.Issue;
import heise.utils.Event;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestDvdActivity extends AbstractLoadingActivity implements View.OnClickListener {

    /**
     * The id is stored under EXTRA_ISSUE_ID, and onCreate reads it back from the same key.
     */
    public static Intent createIntent(final Context context, final String issueId) {
        final Intent intent = new Intent(context, RequestDvdActivity.class);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        return intent;
    }

    private static final String EXTRA_ISSUE_ID = "issueId";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.dvd_input_mail)
    EditText mail;
    @BindView(R.id.dvd_input_layout_mail)
    TextInputLayout mailInputLayout;
    @BindView(R.id.dvd_request_link)
    ActionProcessButton button;
    @BindColor(R.color.progress_1)
    int progressColor1;
    @BindColor(R.color.progress_2)
    int progressColor2;
    @BindColor(R.color.progress_3)
    int progressColor3;
    @BindColor(R.color.progress_4)
    int progressColor4;

    private Issue issue;
    private String issueId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_dvd);
        // The loading view is added before binding, right after the layout is set.
        addLoadingView();
        ButterKnife.bind(this);
        initActionBar(toolbar);
        setActionBarTitle(R.string.dvd_title);

        issueId = getIntent().getStringExtra(EXTRA_ISSUE_ID);
        // Any edit clears a shown validation error, so the error disappears as soon as the user
        // starts correcting the address.
        mail.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mailInputLayout.setError(null);
                mailInputLayout.setErrorEnabled(false);
            }
        });

        mail.setOnEditorActionListener((view, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The keyboard's send action takes the same path as tapping the button; onClick
                // never reads its view argument, so null is fine.
                onClick(null);
                handled = true;
            }
            return handled;
        });

        // ENDLESS mode makes the button animate without a real percentage, cycling through the
        // four bound colours once progress is set.
        button.setMode(ActionProcessButton.Mode.ENDLESS);
        button.setColorScheme(progressColor1, progressColor2, progressColor3, progressColor4);
        button.setOnClickListener(this);
        // If initialization already happened, no OnAppInitialized event may follow, so the issue
        // is resolved right away.
        if (application.isInitialized()) {
            onAppInitialized();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnAppInitialized event) {
        // The base handler runs first; the issue is looked up only when initialization succeeded.
        super.onEvent(event);
        if (event.isSuccess()) {
            onAppInitialized();
        }
    }

    private void onAppInitialized() {
        issue = application.getIssue(issueId);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                final Intent parentIntent = NavUtils.getParentActivityIntent(this);
                if (parentIntent != null) {
                    parentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, parentIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        final boolean isValid = validateInput();
        if (!isValid) {
            return;
        }

        // Button and field stay disabled until the result event arrives, which blocks a second
        // request while one is pending.
        button.setEnabled(false);
        button.setProgress(1);
        mail.setEnabled(false);

        // Handler() takes the current thread's looper, here the main thread. The request is sent
        // 750 ms later, with the address read again at that time.
        new Handler().postDelayed(() -> {
            final String mailAddress = mail.getText().toString().trim();
            final ContentManager contentManager = ContentManager.getInstance(this);
            contentManager.requestDvdLink(mailAddress, issue.getToken());
        }, 750);
    }

    private boolean validateInput() {
        final boolean isValid;

        final String mailAddress = mail.getText().toString().trim();
        if (!isValidEmail(mailAddress)) {
            // Setting an error text shows it under the field; the text watcher hides it again on
            // the next edit.
            mailInputLayout.setError(getString(R.string.feedback_error_mail));
            isValid = false;
        } else {
            mailInputLayout.setErrorEnabled(false);
            isValid = true;
        }

        return isValid;
    }

    private static boolean isValidEmail(final String mail) {
        return !TextUtils.isEmpty(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnRequestDvdLinkSent event) {
        // On success the screen closes after a long toast, so the form is not reset.
        if (event.isSuccess()) {
            Toast.makeText(this, R.string.dvd_request_success, Toast.LENGTH_LONG).show();
            finish();

        } else {
            // Progress 0 ends the endless animation, and re-enabling both controls lets the user
            // correct the address and try again.
            button.setEnabled(true);
            button.setProgress(0);
            mail.setEnabled(true);
            Snackbar.make(button, R.string.dvd_request_failure, Snackbar.LENGTH_LONG).show();
        }
    }

}
