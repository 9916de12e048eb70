/*
 * Loading indicator on a black background that shows either a progress bar or an error panel with
 * a message and retry button. createUI inflates the layout into the view and caches the child
 * views that showErrorMessage and setLoadingError later use, so it must run before either of them.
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

public class SimpleDarkLoadingView extends LoadingView {
    private ProgressBar progress;
    private View errorContainer;
    private Button retryButton;
    private TextView errorText;

    public SimpleDarkLoadingView(Context context) {
        super(context);
    }

    public SimpleDarkLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDarkLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void createUI() {
        View root = View.inflate(getContext(), R.layout.view_simple_loading, this);
        progress = root.findViewById(R.id.loading_progress);
        errorContainer = root.findViewById(R.id.loading_error);
        retryButton = root.findViewById(R.id.loading_retry_button);
        errorText = root.findViewById(R.id.loading_error_text);

        root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
    }

    @Override
    protected void showErrorMessage(boolean showError) {
        // Exactly one of the progress bar and the error panel is visible.
        progress.setVisibility(showError ? View.GONE : View.VISIBLE);
        errorContainer.setVisibility(showError ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoadingError(String message, View.OnClickListener retryListener) {
        // Lets the parent class handle the error first, then wires the retry action and shows the
        // message.
        super.setLoadingError(message, retryListener);
        retryButton.setOnClickListener(retryListener);
        errorText.setText(message);
    }
}
