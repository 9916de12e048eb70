/*
 * A two-text-view layout for one article: setArticle fills both views from the article's HTML
 * fields and can switch them to the side-by-side arrangement.
 */
package heise.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import de.heise.ct.magazin.R;

import heise.model.json.Article;

/**
 * One article of the pane view info box: its title above its subtitle and preamble, or, in the
 * dual-column layout, the text beside the title.
 */
public class ArticleInfoView extends LinearLayout {

    private final TextView title;
    private final TextView text;

    public ArticleInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        title = new TextView(context);
        title.setTextAppearance(context, R.style.app_TextAppearance_Body_Medium);
        text = new TextView(context);
        text.setTextAppearance(context, R.style.app_TextAppearance_Body);

        // Vertical by default with the title on top; setDualColumnLayout replaces these layout
        // params.
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setArticle(Article article, boolean dualColumn) {
        // The title is parsed as HTML too, so markup in it renders; a null title shows as empty.
        title.setText(Html.fromHtml(Strings.nullToEmpty(article.getTitle())));

        // Empty parts are left out, so an article without both shows its title only.
        String content = Joiner.on("<br/>").skipNulls().join(
                Strings.emptyToNull(article.getSubTitle()), Strings.emptyToNull(article.getPreamble()));
        // Example: subtitle "A" and preamble "B" give "A<br/>B". With only "B" there is no leading
        // break.
        text.setText(Html.fromHtml(content));
        text.setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);

        // The dual layout is only switched on here; passing false keeps the current orientation.
        if (dualColumn) {
            setDualColumnLayout();
        }
    }

    /**
     * Title and text side by side, the text twice as wide.
     */
    public void setDualColumnLayout() {
        setOrientation(HORIZONTAL);
        // Width 0 with weights 1 and 2 splits the row into one third and two thirds.
        title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        text.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
    }
}
