/*
 * Copies TocLayout's highlight color and pixel dimensions from resources into its fields.
 * ButterKnife.bind in TocLayout.init finds this class by the target's class name.
 * getDimensionPixelSize rounds each value to whole pixels. No views are bound here, so unbind has
 * nothing to clear.
 */
package heise.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import de.heise.ct.magazin.R;

public class TocLayout_ViewBinding implements Unbinder
{
	public TocLayout_ViewBinding(final TocLayout _target)
	{
		this(_target, _target.getContext());
	}

	/**
	 * Does the same as the Context constructor, taking the context from the given view.
	 */
	@Deprecated
	public TocLayout_ViewBinding(final TocLayout _target, final View _source)
	{
		this(_target, _source.getContext());
	}

	public TocLayout_ViewBinding(final TocLayout _target, final Context _context)
	{
		Resources res = _context.getResources();
		_target.selectedRowColor = ContextCompat.getColor(_context, R.color.text_disabled);

		_target.imageSize = res.getDimensionPixelSize(R.dimen.toc_image_size);
		_target.imageRightMargin = res.getDimensionPixelSize(R.dimen.toc_image_right_margin);

		_target.categoryHorizontalMargin = res.getDimensionPixelSize(R.dimen.toc_category_horizontal_margin);
		_target.categoryTopMargin = res.getDimensionPixelSize(R.dimen.toc_category_top_margin);
		_target.categoryBottomMargin = res.getDimensionPixelSize(R.dimen.toc_category_bottom_margin);

		_target.articleHorizontalMargin = res.getDimensionPixelSize(R.dimen.toc_article_horizontal_margin);
		_target.articleVerticalMargin = res.getDimensionPixelSize(R.dimen.toc_article_vertical_margin);

	}

	/**
	 * Nothing to release, since only primitive fields were set.
	 */
	@Override
	public void unbind()
	{
	}
}
