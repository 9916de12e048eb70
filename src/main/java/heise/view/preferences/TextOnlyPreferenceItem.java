/*
 * A vertical preference row that shows a title and a description from an inflated layout. init
 * binds both TextViews, applies a fixed minimum height, padding and a selector background, then
 * reads the optional preferenceTitle and preferenceDescription attributes as HTML. The setters
 * later replace the text with plain strings or string resources, and the title setters make a
 * hidden title visible again.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

public class TextOnlyPreferenceItem extends LinearLayout {

    @BindView(R.id.preference_item_title)
    TextView title;

    @BindView(R.id.preference_item_description)
    TextView description;

    public TextOnlyPreferenceItem(Context context) {
        super(context, null);
        // With null attributes init stops after styling, so the title stays visible with its
        // layout text.
        init(context, null);
    }

    public TextOnlyPreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_preference_text_only, this);
        ButterKnife.bind(this, view);

        Resources resources = getResources();
        setMinimumHeight(resources.getDimensionPixelOffset(R.dimen.preference_item_min_height));
        int horizontalMargin = resources.getDimensionPixelOffset(R.dimen.default_wide_horizontal_margin);
        int verticalMargin = resources.getDimensionPixelOffset(R.dimen.default_half_vertical_margin);
        // The same wide margin pads left and right, and the half vertical margin pads top and
        // bottom.
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setBackground(ContextCompat.getDrawable(context, R.drawable.selector_preference_item_background));
        setOrientation(LinearLayout.VERTICAL);

        if (attrs == null) return; // Use default values!
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextOnlyPreferenceItem, 0, 0);
        try {
            // The title and the description are both parsed as HTML.
            String titleString = a.getString(R.styleable.TextOnlyPreferenceItem_preferenceTitle);
            if(titleString != null) {
                title.setText(Html.fromHtml(titleString));
            } else {
                // A missing title attribute hides the title and leaves only the description;
                // setTitle shows it again.
                title.setVisibility(GONE);
            }

            String descriptionString = a.getString(R.styleable.TextOnlyPreferenceItem_preferenceDescription);
            // A missing description keeps the text from the inflated layout.
            if(descriptionString != null) {
                description.setText(Html.fromHtml(descriptionString));
            }
        } finally {
            a.recycle();
        }
    }

    public void setTitle(String t) {
        title.setVisibility(VISIBLE);
        title.setText(t);
    }

    public void setTitle(int res) {
        title.setVisibility(VISIBLE);
        title.setText(res);
    }

    /**
     * Unlike the attribute, this description is set as plain text and is not parsed as HTML.
     */
    public void setDescription(String d) {
        description.setText(d);
    }

    public void setDescription(int res) {
        description.setText(res);
    }

}
