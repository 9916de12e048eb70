/*
 * Renders an issue's table of contents as a table: each category becomes a full-width colored
 * heading, followed by one clickable row per article and a final blank spacer as tall as the
 * action bar. Each article row has a title cell, which may also hold an image and teaser, and a
 * right-aligned page number. Article rows carry their TocArticle as tag, and onClick and both
 * selectArticle overloads read that tag back while skipping untagged views. Margins and the
 * highlight color come from fields bound in init, so binding must come before row building.
 * selectArticle(int) also needs setIssueMeta to have run.
 */
package heise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.model.json.Article;
import heise.model.json.IssueMeta;
import heise.model.json.TocArticle;
import heise.model.json.TocCategory;
import heise.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TocLayout extends TableLayout implements View.OnClickListener
{
	private OnTocClickListener listener;
	/**
	 * Set by setIssueMeta and read only by selectArticle(int); it is null until then, so that
	 * overload throws NullPointerException if called earlier.
	 */
	private IssueMeta          issueMeta;

	/**
	 * These pixel sizes and the color below are filled by ButterKnife.bind in init through
	 * TocLayout_ViewBinding, and they stay 0 until then.
	 */
	@BindDimen(R.dimen.toc_image_size)
	int imageSize;

	@BindDimen(R.dimen.toc_image_right_margin)
	int imageRightMargin;

	@BindDimen(R.dimen.toc_category_horizontal_margin)
	int categoryHorizontalMargin;

	@BindDimen(R.dimen.toc_category_top_margin)
	int categoryTopMargin;

	@BindDimen(R.dimen.toc_category_bottom_margin)
	int categoryBottomMargin;

	@BindDimen(R.dimen.toc_article_horizontal_margin)
	int articleHorizontalMargin;

	@BindDimen(R.dimen.toc_article_vertical_margin)
	int articleVerticalMargin;

	/**
	 * Solid background that selectArticle puts on the matched row in place of its pressable
	 * background.
	 */
	@BindColor(R.color.text_disabled)
	int selectedRowColor;

	public TocLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TocLayout(final Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// Must run before any row is built, because row creation reads the bound margin fields.
		ButterKnife.bind(this);
		// Column 0 holds title and teaser. Letting it both shrink and stretch makes it take the
		// width the page column leaves and wrap long text.
		this.setColumnShrinkable(0, true);
		this.setColumnStretchable(0, true);
	}

	public void setTocClickListener(OnTocClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Rebuilds every child from scratch, so a second call replaces the content instead of
	 * appending to it. _displayMode matters only for PDF-only articles.
	 */
	public void setIssueMeta(final IssueMeta _issueMeta, int _displayMode)
	{
		this.issueMeta = _issueMeta;
		// Clearing also drops any highlight, since highlights live on the old row views.
		this.removeAllViews();
		for (TocCategory category : _issueMeta.getTocCategories())
		{
			createCategory(category);
			for (TocArticle article : category.getArticles())
			{
				createArticle(article, _displayMode);
			}
		}
		// Trailing blank view, sized to the theme's action bar height or 0 if that does not
		// resolve. It has no tag, so selection skips it.
		View emptyView = new View(getContext());
		emptyView.setMinimumHeight(getActionBarHeight());
		addView(emptyView);
	}

	/**
	 * Headings go straight into the table, not into a TableRow, so they span all columns and carry
	 * no tag.
	 */
	private void createCategory(final TocCategory _category)
	{
		TextView tv = new TextView(getContext());
		tv.setText(_category.getName());
		tv.setTextAppearance(getContext(), R.style.app_TextAppearance_Title);
		// Color.parseColor throws IllegalArgumentException if the category color is not in a form
		// such as "#RRGGBB".
		tv.setTextColor(Color.parseColor(_category.getColor()));

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(categoryHorizontalMargin, categoryTopMargin, categoryHorizontalMargin, categoryBottomMargin);
		addView(tv, params);
	}

	private void createArticle(final TocArticle _article, int _displayMode)
	{
		// PDF-only articles are skipped in display mode 0
		if (_article.isPdfOnly() && _displayMode == 0)
		{
			return;
		}
		TableRow row = new TableRow(getContext());
		// The plain title cell is used only when both teaser and image are null or empty. An
		// article with a teaser but no image still gets the full layout, just without an image.
		if (TextUtils.isEmpty(_article.getTeaser()) && TextUtils.isEmpty(_article.getImage()))
		{
			createSimpleArticleColumn(row, _article);
		}
		else
		{
			createFullArticleColumn(row, _article);
		}
		TextView tv = new TextView(getContext());
		// A fixed locale keeps the digits independent of the device locale, e.g. page 42 becomes
		// "42".
		tv.setText(String.format(Locale.GERMAN, "%d", _article.getPage()));
		tv.setGravity(Gravity.TOP | Gravity.END);
		tv.setTextAppearance(getContext(), R.style.app_TextAppearance_Body);

		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// No left margin, because the title cell before it already ends with
		// articleHorizontalMargin.
		params.setMargins(0, articleVerticalMargin, articleHorizontalMargin, articleVerticalMargin);
		row.addView(tv, params);

		row.setBackgroundResource(getSelectableItemBackground());
		// The only link from a row back to its article, used by onClick and both selectArticle
		// overloads.
		row.setTag(_article);
		row.setOnClickListener(this);

		addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Resolves the theme attribute to a drawable resource id, which is 0 if the theme lacks it.
	 * recycle returns the TypedArray for reuse.
	 */
	private int getSelectableItemBackground()
	{
		int[] attrs             = {R.attr.selectableItemBackground};
		TypedArray obtainedAttr = getContext().obtainStyledAttributes(attrs);
		int res                 = obtainedAttr.getResourceId(0, 0);
		obtainedAttr.recycle();
		return res;
	}

	private void createSimpleArticleColumn(TableRow row, final TocArticle _article)
	{
		TextView title = new TextView(getContext());
		title.setText(Html.fromHtml(_article.getTitle()));
		title.setTextAppearance(getContext(), R.style.app_TextAppearance_Body);

		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(articleHorizontalMargin, articleVerticalMargin, articleHorizontalMargin, articleVerticalMargin);
		row.addView(title, params);
	}

	/**
	 * Places an optional image at the left, the title to its right, and the teaser below the title
	 * and also right of the image. The title gets an id so the teaser's BELOW rule can reference
	 * it. Reusing the same ids in every row works because RelativeLayout resolves rules among its
	 * own children.
	 */
	private void createFullArticleColumn(TableRow _row, final TocArticle _article)
	{
		RelativeLayout layout = new RelativeLayout(getContext());

		Integer imageId = addArticleImage(_article, layout);

		TextView title = new TextView(getContext());
		title.setText(Html.fromHtml(_article.getTitle()));
		title.setTextAppearance(getContext(), R.style.app_TextAppearance_Body_Medium);
		title.setId(R.id.toc_title);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (imageId != null)
		{
			titleParams.addRule(RelativeLayout.RIGHT_OF, imageId);
		}
		layout.addView(title, titleParams);

		TextView teaser = new TextView(getContext());
		teaser.setText(Html.fromHtml(_article.getTeaser()));
		teaser.setTextAppearance(getContext(), R.style.app_TextAppearance_Body);

		RelativeLayout.LayoutParams teaserParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (imageId != null)
		{
			teaserParams.addRule(RelativeLayout.RIGHT_OF, imageId);
		}
		teaserParams.addRule(RelativeLayout.BELOW, title.getId());
		layout.addView(teaser, teaserParams);

		TableRow.LayoutParams tableParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tableParams.setMargins(articleHorizontalMargin, articleVerticalMargin, articleHorizontalMargin, articleVerticalMargin);
		_row.addView(layout, tableParams);
	}

	/**
	 * Returns the image view's id, or null if the article has no image; in that case the caller
	 * adds no RIGHT_OF rules.
	 */
	private Integer addArticleImage(final TocArticle _article, RelativeLayout _layout)
	{
		Integer id = null;
		if (!TextUtils.isEmpty(_article.getImage()))
		{
			// The request sends an Authorization header built by Utils.getBaseEncodedCredentials,
			// and because the disk cache is off, the image is not kept on disk between loads.
			ImageView image = new ImageView(getContext());

			//@formatter:off
			GlideUrl url = new GlideUrl(
					URIUtils.getTocImageUrl(getContext(), _article).toString(),
					new LazyHeaders.Builder().addHeader(
							"Authorization",
							Utils.getBaseEncodedCredentials(
									"android",
									"PASSWORD_PLACEHOLDER"))
							.build());
			//@formatter:on

			//@formatter:off
			Glide.with(this)
					.load(url)
					.diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
			//@formatter:on

			image.setId(R.id.toc_image);

			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
			imageParams.rightMargin = imageRightMargin;
			_layout.addView(image, imageParams);
			id = image.getId();
		}
		return id;
	}

	/**
	 * Converts the theme's actionBarSize into pixels for this display, or returns 0 if the
	 * attribute does not resolve.
	 */
	private int getActionBarHeight()
	{
		TypedValue tv = new TypedValue();
		if (getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
		{
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return 0;
	}

	@Override
	public void onClick(final View _v)
	{
		// Only article rows get this listener, so within this class the tag here is a TocArticle.
		final TocArticle article = (TocArticle) _v.getTag();
		if (listener != null)
		{
			listener.onTocArticleClick(article);
		}
	}

	/**
	 * Highlights and returns the first row whose article has this container id, or returns null if
	 * none matches. A null _containerId throws NullPointerException.
	 */
	public View selectArticle(final String _containerId)
	{
		View view;
		for (int i = 0; i < getChildCount(); i++)
		{
			view = getChildAt(i);
			TocArticle article = (TocArticle) view.getTag();
			if (article != null && _containerId.equals(article.getContainerId()))
			{
				view.setBackgroundColor(selectedRowColor);
				return view;
			}
		}
		return null;
	}

	/**
	 * Requires setIssueMeta to have run. Only the first article found for the page is used. Example:
	 * its pages are [12, 13] and the rows list pages 10, 13. The page-13 row is highlighted and
	 * returned.
	 */
	public View selectArticle(int _pageNumber)
	{
		List<Article> articles = this.issueMeta.getArticles(_pageNumber);
		if (articles.size() == 0)
		{
			return null;
		}

		List<Integer> pages = articles.get(0).getPages();

		View view;
		for (int i = 0; i < getChildCount(); i++)
		{
			view = getChildAt(i);
			TocArticle article = (TocArticle) view.getTag();
			// Category headings and the spacer have no tag and fail the null check.
			if (article != null && pages.contains(article.getPage()))
			{
				view.setBackgroundColor(selectedRowColor);
				return view;
			}
		}
		return null;
	}

	public interface OnTocClickListener
	{
		void onTocArticleClick(final TocArticle _tocArticle);
	}
}
