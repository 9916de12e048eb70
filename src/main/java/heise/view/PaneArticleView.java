/*
 * Shows one article page as a card with an image and a category label. Clicks anywhere on the view
 * are reported, with the position given by setPosition, to the OnArticleClickListener; listeners
 * passed to setOnClickListener are ignored. setDarkAlpha dims the image, the card and label
 * background and the label text by the same DARKEN blend. setArticle loads the image file through
 * Glide, scaled to the target width and cropped to at most 2048 px in height.
 */
package heise.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import de.heise.ct.magazin.R;

import java.io.File;
import java.security.MessageDigest;

public class PaneArticleView extends FrameLayout {
	private int position;

	@BindView(R.id.article)
	ImageView article;

	@BindView(R.id.category_name)
	TextView categoryName;

	@BindView(R.id.container)
	CardView container;

	private OnArticleClickListener listener;
	private int categoryColor;
	private int headLineTextColor;


	public PaneArticleView(@NonNull Context context) {
		super(context);
		init();
	}

	public PaneArticleView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PaneArticleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View layout = inflater.inflate(R.layout.view_pane_article, this, true);
		ButterKnife.bind(this, layout);
		categoryColor = ContextCompat.getColor(getContext(), R.color.grey_800);
		container.setCardBackgroundColor(categoryColor);
		headLineTextColor = ContextCompat.getColor(getContext(), android.R.color.white);

		// Uses super because this class's setOnClickListener ignores its argument.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onArticleClick(position);
				}
			}
		});
	}

	public void setDarkAlpha(float valueAlpha) {
		int alpha;

		// E.g. 0.75 gives (0.25 * 2 * 255) = 127, a half-black mask; 0.5 gives full 255; 1 gives
		// no darkening.
		if (valueAlpha == 1) {
			alpha =  0;
		} else {
			alpha = (int) ((1 - valueAlpha) * 2 * 255);
		}

		int color = Color.argb(alpha, 0, 0, 0);
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.DARKEN);

		article.setColorFilter(colorFilter);

		// Flat colours are blended in software with the same DARKEN mask that the colour filter
		// applies to the image, so card, label and image darken alike.
		int finalColor = applyDarkColorByMode(categoryColor, color, PorterDuff.Mode.DARKEN);
		categoryName.setBackgroundColor(finalColor);
		container.setCardBackgroundColor(finalColor);

		finalColor = applyDarkColorByMode(headLineTextColor, color, PorterDuff.Mode.DARKEN);
		categoryName.setTextColor(finalColor);
	}

	/**
	 * Draws the base colour into a 1 by 1 bitmap, blends the mask over it with the given mode and
	 * reads back the resulting pixel.
	 */
	private int applyDarkColorByMode(int baseColor, int maskColor, PorterDuff.Mode mode) {
		Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(baseColor);
		canvas.drawColor(maskColor, mode);
		return image.getPixel(0, 0);
	}

	public void setArticle(File image) {
		Glide.with(getContext())
				.load(image)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.transform(new MaxSizeBitmapTransformation())
				.into(article);
	}

	public void setCategoryName(String name) {
		categoryName.setText(name);
	}

	/**
	 * Only stores the colour; it shows on the next setDarkAlpha call.
	 */
	public void setCategoryColor(int color) {
		this.categoryColor = color;
	}

	/**
	 * Ignored so that clicks are reported only through OnArticleClickListener.
	 */
	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
		// do nothing
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setOnArticleClickListener(OnArticleClickListener listener) {
		this.listener = listener;
	}

	public interface OnArticleClickListener {
		void onArticleClick(int position);
	}

	/**
	 * Scales the bitmap to the requested width and crops its height to at most MAX_TEXTURE_SIZE.
	 */
	private static class MaxSizeBitmapTransformation extends BitmapTransformation {
		private static final int MAX_TEXTURE_SIZE = 2048;

		private static final String ID = "heise.view.MaxSizeBitmapTransformation";
		private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			// A bitmap already at the target size is returned unchanged.
			if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
				return toTransform;
			}

			// E.g. 1000 by 3000 with outWidth 800: ratio 0.8, height 2400, so the top 800 by 2048
			// is kept.
			float ratio = (float) outWidth / toTransform.getWidth();
			int height = Math.round(toTransform.getHeight() * ratio);

			Bitmap returned = Bitmap.createScaledBitmap(toTransform, outWidth, height, true);
			if (height > MAX_TEXTURE_SIZE) {
				return Bitmap.createBitmap(returned, 0, 0, outWidth, MAX_TEXTURE_SIZE);
			} else {
				return returned;
			}
		}

		/**
		 * All instances are equal and share one hash and cache key, since the transformation has
		 * no settings.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof MaxSizeBitmapTransformation;
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(ID_BYTES);
		}

		@Override
		public int hashCode() {
			return ID.hashCode();
		}
	}
}
