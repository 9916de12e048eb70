/*
 * A loading view built from a layout: createUI inflates the children, and the overrides map the
 * base class's loading, progress and error calls onto them. showErrorMessage switches between the
 * progress group and the error group. The setters pass each value to the super class first and
 * then to the widgets.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.heise.ct.magazin.R;

/**
 * The app's loading view: a progress bar with a message, or an error text with a retry button.
 * In splash mode it shows the app name on the primary colour.
 */
public class HeiseLoadingView extends LoadingView {
    // Set in createUI, which runs inside the super constructor: no field initializers here.
    private ProgressBar progress;
    private TextView message;
    private View errorContainer;
    private Button retryButton;
    private TextView errorText;
    private TextView splashLogo;

    public HeiseLoadingView(Context context) {
        super(context);
    }

    public HeiseLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createUI() {
        // With this view as parent, the layout is attached and this view is returned, so the
        // lookups search this view and the background colour is set on it.
        View root = View.inflate(getContext(), R.layout.view_heise_loading, this);
        progress = root.findViewById(R.id.loading_progress);
        message = root.findViewById(R.id.loading_message);
        errorContainer = root.findViewById(R.id.loading_error);
        retryButton = root.findViewById(R.id.loading_retry_button);
        errorText = root.findViewById(R.id.loading_error_text);
        splashLogo = root.findViewById(R.id.loading_splash_logo);

        root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.loading_background));
    }

    @Override
    protected void showErrorMessage(boolean showError) {
        // The progress bar and message are shown together, and the error group is shown exactly
        // when they are hidden.
        progress.setVisibility(showError ? View.GONE : View.VISIBLE);
        message.setVisibility(showError ? View.GONE : View.VISIBLE);
        errorContainer.setVisibility(showError ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoadingMessage(String msg) {
        message.setText(msg);
    }

    @Override
    public void setLoadingError(String msg, OnClickListener retryListener) {
        // The base class handles the call first; then the text and button here are filled in.
        super.setLoadingError(msg, retryListener);
        errorText.setText(msg);
        // Without a listener there is nothing to retry.
        retryButton.setOnClickListener(retryListener);
        retryButton.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        // The value goes to the base class and is mirrored on the bar.
        super.setIndeterminate(indeterminate);
        progress.setIndeterminate(indeterminate);
    }

    @Override
    public void setProgress(int value) {
        // As with the indeterminate flag, the base class gets the value and the bar mirrors it.
        super.setProgress(value);
        progress.setProgress(value);
    }

    /**
     * Shows the app name over the primary colour, for the start of the app.
     */
    public void enableSplashScreenMode() {
        // Replaces the background set in createUI; the texts turn white so they stay readable on
        // the primary colour.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        int white = ContextCompat.getColor(getContext(), R.color.white);
        splashLogo.setVisibility(View.VISIBLE);
        message.setTextColor(white);
        errorText.setTextColor(white);
    }
}
