/*
 * Inflates a titled card layout into itself and regroups its children. init binds the title and
 * two LinearLayout containers, then registers a layout listener that moves every other direct
 * child, such as views nested in this card's XML, into the item container. The optional
 * preferenceTitle attribute sets the title text. addPreferenceView appends to the separate card
 * container instead.
 */
package heise.view.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

public class PreferenceCategoryCard extends CardView {

    @BindView(R.id.card_title)
    TextView title;

    @BindView(R.id.card_container)
    LinearLayout preferenceContainer;

    @BindView(R.id.card_item_container)
    LinearLayout preferenceItemContainer;

    public PreferenceCategoryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PreferenceCategoryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_preference_category_card, this);
        ButterKnife.bind(this, view);
        // The listener stays registered and runs on every global layout; once the foreign children
        // have been moved, later passes find nothing left to move.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Walking backward keeps the unvisited indices stable while views are removed, and
                // inserting each one at index 0 keeps their order: children [C, X, Y] move Y and
                // then X, giving [X, Y].
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View view = getChildAt(i);
                    if (view.getId() != R.id.card_container && view.getId() != R.id.card_item_container &&
                            view.getId() != R.id.card_title) {
                        removeView(view);
                        preferenceItemContainer.addView(view, 0);
                    }
                }
                invalidate();
            }
        });
        // Without attributes the title keeps the text from the inflated layout.
        if (attrs == null) return; // Use default values!
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCategoryCard, 0, 0);
        try {
            String titleString = a.getString(R.styleable.PreferenceCategoryCard_preferenceTitle);
            if(titleString != null) {
                title.setText(titleString);
            }
        } finally {
            a.recycle();
        }
    }

    public void addPreferenceView(View v) {
        preferenceContainer.addView(v);
    }
}
