/*
 * Presents a feedback form with name, email and comment fields. Their text is restored from
 * Preferences in onCreate and written back on every pause. A click on the send button validates
 * the email and comment, locks the form and starts an endless progress animation, then after 750
 * ms passes the trimmed values to ContentManager.sendFeedback. The outcome arrives as an
 * Event.OnFeedbackSent on the main thread: success shows a toast and finishes, failure unlocks the
 * form. While the comment is non-empty it shows a clear icon; tapping the icon empties the field
 * and offers an undo snackbar.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.convenient.SimpleTextWatcher;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.utils.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is the touch listener for the comment field and the click listener for the send
 * button.
 */
public class FeedbackActivity extends BasicActivity implements View.OnTouchListener, View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.feedback_input_name)
    EditText name;
    @BindView(R.id.feedback_input_mail)
    EditText mail;
    @BindView(R.id.feedback_input_comment)
    EditText comment;
    @BindView(R.id.feedback_send_button)
    ActionProcessButton sendFeedback;
    @BindView(R.id.feedback_input_layout_name)
    TextInputLayout nameInputLayout;
    @BindView(R.id.feedback_input_layout_mail)
    TextInputLayout mailInputLayout;
    @BindView(R.id.feedback_input_layout_comment)
    TextInputLayout commentInputLayout;

    /**
     * The four colors cycle in the send button's endless progress animation, set up in onCreate.
     */
    @BindColor (R.color.progress_1) int progressColor1;
    @BindColor (R.color.progress_2) int progressColor2;
    @BindColor (R.color.progress_3) int progressColor3;
    @BindColor (R.color.progress_4) int progressColor4;

    /**
     * Holds the draft text between visits; read in onCreate, written in onPause.
     */
    private Preferences preferences;

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);

        preferences = Preferences.getInstance(this);

        initActionBar(toolbar);
        setActionBarTitle(R.string.feedback_title);

        // Hint animation is switched off while saved text is filled in, so the floating labels do
        // not animate on every start; it is switched back on afterwards.
        nameInputLayout.setHintAnimationEnabled(false);
        mailInputLayout.setHintAnimationEnabled(false);
        commentInputLayout.setHintAnimationEnabled(false);
        name.setText(preferences.getFeedbackName());
        // Each watcher is attached before its setText, so restoring a saved comment already runs
        // afterTextChanged and shows the clear icon; in the other order the icon would stay hidden
        // until the next edit.
        mail.addTextChangedListener(new FeedbackTextWatcher(mail));
        mail.setText(preferences.getFeedbackEmail());
        comment.addTextChangedListener(new FeedbackTextWatcher(comment));
        comment.setOnTouchListener(this);
        comment.setText(preferences.getFeedbackComment());
        nameInputLayout.setHintAnimationEnabled(true);
        mailInputLayout.setHintAnimationEnabled(true);
        commentInputLayout.setHintAnimationEnabled(true);

        // In ENDLESS mode a progress of 1 (set in onClick) starts the looping animation and 0 (set
        // on failure) stops it.
        sendFeedback.setMode(ActionProcessButton.Mode.ENDLESS);
        sendFeedback.setColorScheme(progressColor1, progressColor2, progressColor3, progressColor4);
        sendFeedback.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The raw, untrimmed text is stored, so reopening the screen shows exactly what was typed.
        preferences.setFeedbackData(name.getText().toString(), mail.getText().toString(), comment.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance to the front and removes the
        // activities above it. Home is consumed even when no parent is declared, in which case
        // nothing happens.
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (!validateInput()) {
            return;
        }

        // Disabling the button and fields blocks a second send and keeps the text unchanged until
        // the delayed runnable reads it.
        sendFeedback.setEnabled(false);
        sendFeedback.setProgress(1);
        name.setEnabled(false);
        mail.setEnabled(false);
        comment.setEnabled(false);

        // The Handler is created on the main thread, so the runnable runs there after 750 ms and
        // reads the field contents at that moment.
        new Handler().postDelayed(() -> {
             String trimmedName = name.getText().toString().trim();
             String trimmedMail = mail.getText().toString().trim();
             String trimmedComment = comment.getText().toString().trim();
             ContentManager.getInstance(this).sendFeedback(trimmedName, trimmedMail, trimmedComment);
        }, 750L);
    }

    private boolean validateInput() {
        boolean valid = true;
        if (!isValidEmail(mail.getText().toString().trim())) {
            mailInputLayout.setError(getString(R.string.feedback_error_mail));
            valid = false;
        }
        else {
            // Turning the error off also removes the space the layout reserves for the error text.
            mailInputLayout.setErrorEnabled(false);
        }
        if (comment.getText().toString().trim().isEmpty()) {
            commentInputLayout.setError(getString(R.string.feedback_error_comment));
            valid = false;
        }
        else {
            commentInputLayout.setErrorEnabled(false);
        }
        return valid;
    }

    private static boolean isValidEmail (CharSequence target) {
        // Null or empty input is rejected first; otherwise the whole string must match the
        // platform's email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up of a touch on the comment field is handled. Returning false lets the
        // EditText process the touch as usual, such as placing the cursor.
        if(event.getAction() == MotionEvent.ACTION_UP && v.getId() == R.id.feedback_input_comment) {
            onInputCommentTouch((EditText) v, event);
        }
        return false;
    }

    private void onInputCommentTouch(final EditText editText, MotionEvent event) {
        // Index 2 is the right-hand compound drawable, which the watcher sets only while the
        // comment is non-empty, so taps on an empty field are ignored.
        if (editText.getCompoundDrawables()[2] == null) {
            return;
        }

        if (!isClearIconClick(editText, event)) {
            return;
        }

        // The text is captured before it is cleared so the snackbar's undo can restore it;
        // clearing it triggers the watcher, which removes the icon.
        String deletedText = editText.getText().toString();
        showUndoSnackbar(editText, deletedText);

        editText.setText("");
        // Posted so the focus loss and keyboard hiding run after the EditText has handled this
        // finger-up event, which it still receives because onTouch returns false.
        editText.post(() -> {
            editText.clearFocus();
            Utils.hideKeyboard(FeedbackActivity.this);
        });
    }

    /**
     * The hit area is a square-ish region at the right edge: as wide as the right compound padding
     * and as tall, centred vertically. For example, with padding 96, width 600 and height 200, a
     * tap hits when x >= 504 and 52 <= y <= 148.
     */
    private boolean isClearIconClick(EditText editText, MotionEvent event) {
        int clearIconWidth = editText.getCompoundPaddingRight();
        int padding = clearIconWidth / 2;

        int viewWidth = editText.getWidth();
        int viewHeight = editText.getHeight();

        int eventX = (int)event.getX();
        int eventY = (int)event.getY();

        if (eventX >= viewWidth - clearIconWidth) {
            int center = viewHeight / 2;
            return (eventY >= (center - padding)) && (eventY <= (center + padding));
        }
        else {
            return false;
        }
    }

    /**
     * The snackbar is anchored to the comment field. Undo writes the text back, and through the
     * watcher this also restores the clear icon.
     */
    private void showUndoSnackbar(final EditText editText, final String text) {
        Snackbar snackbar = Snackbar.make(comment, R.string.feedback_text_deleted, Snackbar.LENGTH_LONG);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }
        });
        snackbar.setAction(R.string.feedback_snackbar_undo, view -> editText.setText(text))
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnFeedbackSent event) {
        // On success the comment is emptied before finish, so the following onPause saves an empty
        // comment while name and mail are kept for next time.
        if (event.isSuccess()) {
            Toast.makeText(this, R.string.feedback_submit_success, Toast.LENGTH_LONG).show();
            comment.setText("");
            this.finish();
        }
        else {
            // On failure every control locked in onClick is re-enabled and the progress is reset
            // to 0, so the user can edit and send again.
            sendFeedback.setEnabled(true);
            sendFeedback.setProgress(0);
            name.setEnabled(true);
            mail.setEnabled(true);
            comment.setEnabled(true);
            Snackbar.make(sendFeedback, R.string.feedback_submit_failure, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * One instance is attached per field and dispatches on the field's view id; only the mail and
     * comment fields receive one. Any edit removes that field's validation error.
     */
    private class FeedbackTextWatcher extends SimpleTextWatcher {

        private View view;
        private Drawable clearIcon;

        private FeedbackTextWatcher(View view) {
            super();
            this.view = view;
            // Each instance loads its own copy of the clear icon, though only the comment watcher
            // uses it.
            this.clearIcon = ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.ic_clear);
        }

        @Override
        public void afterTextChanged(Editable s) {
            final int id = view.getId();
            if (id == R.id.feedback_input_mail) {
                mailInputLayout.setError(null);
                mailInputLayout.setErrorEnabled(false);
            }
            else if (id == R.id.feedback_input_comment) {
                commentInputLayout.setError(null);
                commentInputLayout.setErrorEnabled(false);

                // The icon follows the text: shown for any non-empty content, removed when the
                // field becomes empty.
                if (s.toString().length() > 0) {
                    comment.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
                }
                else {
                    comment.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        }
    }
}
