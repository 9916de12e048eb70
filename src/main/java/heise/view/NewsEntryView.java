/*
 * Shows one news entry as a card. Each constructor inflates the layout into this FrameLayout and
 * binds the kicker, title, lead, image and card views. setStreamEntry fills these from a
 * StreamEntry, hiding any text or image that is empty, and loads the image through Glide at a
 * width limited to a density of at most 2. Click and long click listeners set on this view go to
 * the card instead.
 */
package heise.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.heise.ct.magazin.R;

import heise.model.json.Image;
import heise.model.json.StreamEntry;

public class NewsEntryView extends FrameLayout {
	public static final float MAX_DENSITY = 2F;

	@BindView(R.id.news_title)
	TextView title;

	@BindView(R.id.news_kicker)
	TextView kicker;

	@BindView(R.id.news_lead)
	TextView lead;

	@BindView(R.id.news_image)
	FixedAspectImageView image;

	@BindView(R.id.news_card)
	CardView card;


	public NewsEntryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public NewsEntryView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NewsEntryView(@NonNull Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.view_news_entry, this, true);
		ButterKnife.bind(this, layout);
	}

	public void setStreamEntry(StreamEntry streamEntry) {
		setText(kicker, streamEntry.getKicker());

		// Entries flagged by isHeisePlus show an icon drawable in front of the title.
		if (streamEntry.isHeisePlus()) {
			setTextWithDrawable(title, streamEntry.getTitle(), R.drawable.ic_heise_plus);
		} else {
			setText(title, streamEntry.getTitle());
		}

		setText(lead, streamEntry.getText());

		if (streamEntry.getImage() == null) {
			image.setVisibility(GONE);
		} else {
			image.setVisibility(VISIBLE);
			image.setRatio(streamEntry.getImage().getAspectRatio());
			// The target width comes from a dimension resource, so the image can be loaded before
			// this view has been measured.
			setImage(image, streamEntry.getImage(), getResources().getDimensionPixelSize(R.dimen.news_image_width));
		}
	}

	private void setTextWithDrawable(TextView textView, String text, @DrawableRes int drawableRes) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(GONE);
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			// The span draws the drawable in place of the first space, with its bottom on the text
			// baseline; the second space separates it from the title.
			ImageSpan imageSpan = new ImageSpan(textView.getContext(), drawableRes, DynamicDrawableSpan.ALIGN_BASELINE);
			builder.append(" ", imageSpan, 0);
			builder.append(" ");
			builder.append(text);

			textView.setText(builder);
			textView.setVisibility(VISIBLE);
		}
	}

	private void setText(TextView textView, String text) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(VISIBLE);
		}
	}

	private void setImage(ImageView imageView, Image image, int desiredPixelWidth) {
		if (image == null) {
			return;
		}

		// With no width known yet, loading waits for a global layout pass that gives the view a
		// measured width or a max height, then removes the listener so it fires only once.
		if (imageView.getWidth() == 0 && desiredPixelWidth == 0) {
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (imageView.getMeasuredWidth() > 0 || imageView.getMaxHeight() > 0) {
						imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						loadImage(imageView, image, desiredPixelWidth);
					}
				}
			});
		} else {
			loadImage(imageView, image, desiredPixelWidth);
		}
	}

	private void loadImage(ImageView imageView, Image image, int desiredPixelWidth) {
		// Times out after 10000 ms and skips Glide's disk cache.
		RequestOptions requestOptions = new RequestOptions()
				.timeout(10000)
				.diskCacheStrategy(DiskCacheStrategy.NONE);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// E.g. 900 px at density 3 is 300 dp; density is capped at 2, so the URL asks for 600 px.
		float dpWidth = desiredPixelWidth / displayMetrics.density;
		float density = Math.min(displayMetrics.density, MAX_DENSITY);
		int width = (int) (density * dpWidth);

		String url = image.getUrl(width);

		Glide.with(imageView.getContext())
				.load(url)
				.apply(requestOptions)
				.into(imageView);
	}

	@Override
	public void setOnClickListener(@Nullable OnClickListener onClickListener) {
		card.setOnClickListener(onClickListener);
	}

	@Override
	public void setOnLongClickListener(@Nullable OnLongClickListener onLongClickListener) {
		card.setOnLongClickListener(onLongClickListener);
	}
}
