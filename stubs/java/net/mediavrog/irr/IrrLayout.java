// Stand-in for IRR's IrrLayout (not served by any registry): an inline request to rate the app.
package net.mediavrog.irr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks "Gefällt Ihnen die App?". Yes opens the app's store page, no hides the request. Either
 * answer is remembered, and a layout answered once stays hidden.
 */
public class IrrLayout extends FrameLayout {
    private static final String PREFERENCES = "irr";
    private static final String KEY_ANSWERED = "answered";

    public IrrLayout(Context context) {
        this(context, null);
    }

    public IrrLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IrrLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView question = new TextView(context);
        question.setText("Gefällt Ihnen die App?");
        question.setGravity(Gravity.CENTER);
        content.addView(question);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        Button no = new Button(context);
        no.setText("Nein");
        no.setOnClickListener(v -> dismiss());
        buttons.addView(no);
        Button yes = new Button(context);
        yes.setText("Ja");
        yes.setOnClickListener(v -> accept());
        buttons.addView(yes);
        content.addView(buttons);

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Unless an answer is stored, the request shows as soon as the layout is built. IRR's
        // layout appears only once its rules, such as app starts and days of use, are met.
        if (preferences().getBoolean(KEY_ANSWERED, false)) {
            setVisibility(GONE);
        }
    }

    private void accept() {
        dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app on this device; the request is answered all the same
        }
    }

    private void dismiss() {
        preferences().edit().putBoolean(KEY_ANSWERED, true).apply();
        setVisibility(GONE);
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
