package heise.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.heise.ct.magazin.R;

import heise.model.json.Image;
import heise.model.json.StreamEntry;

public class StreamEntryBottomSheet extends BottomSheetDialogFragment
{
  /**
   * Interface to pass clicks back to caller
   */
  public interface OnStreamEntryShareListener
  {
    void onStreamEntryShare(StreamEntry entry);
  }

  /**
   * Maximum display density used for requesting the image size
   */
  public static final float MAX_DENSITY = 2.f;

  // arguments
  private static final String BUNDLE_ENTRY = "entry";

  // current entry
  private StreamEntry               entry;
  private OnStreamEntryShareListener listener;
  @BindView(R.id.image)
  ImageView image;

  @BindView(R.id.title)
  TextView title;

  @BindView(R.id.share_button)
  TextView shareButton;
  @BindDimen(R.dimen.bottom_sheet_image_width)
  int imageWidth;
  @BindDimen(R.dimen.kiosk_content_padding)
  int contentPadding;
  @BindDimen(R.dimen.kiosk_content_padding_relevance_threshold)
  int contentPaddingThreshold;

  /**
   * Creates a new instance for the given entry
   * @param entry entry
   * @return new instance
   */
  public static StreamEntryBottomSheet newInstance(StreamEntry entry)
  {
    Bundle data = new Bundle();
    data.putParcelable(BUNDLE_ENTRY, entry);

    StreamEntryBottomSheet instance = new StreamEntryBottomSheet();
    instance.setArguments(data);

    return instance;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    View contentView = View.inflate(getContext(), R.layout.bottom_sheet_stream_entry, null);
    dialog.setContentView(contentView);

    // Must run after setContentView and before any bound field is read, including imageWidth
    // below.
    ButterKnife.bind(this, contentView);

    // Requires the entry placed in the arguments by newInstance.
    entry = getEntryFromArguments();

    title.setText(entry.getTitle());

    if(entry.getImage() == null)
    {
      image.setVisibility(View.GONE);
    }
    else
    {
      image.setVisibility(View.VISIBLE);
      loadImage(image, entry.getImage(), imageWidth);
    }

    // The listener is a plain field and not part of the arguments, so it must be set again on a
    // recreated sheet. Until then a tap does nothing.
    shareButton.setOnClickListener(view -> {
      if(listener != null)
      {
        listener.onStreamEntryShare(entry);
      }
    });

    // get the view from the dialog
    View parentView = (View) contentView.getParent();
    // get its layout from coordinator layout
    CoordinatorLayout.LayoutParams layoutParams =
        (CoordinatorLayout.LayoutParams) (parentView.getLayoutParams());
    // The content view only has a parent after setContentView above, and that parent must be a
    // CoordinatorLayout child for the cast.
    adjustMarginToContentPadding(layoutParams);

    return dialog;
  }

  private void adjustMarginToContentPadding(CoordinatorLayout.LayoutParams layoutParams)
  {
    // At or below the threshold the sheet keeps its default margins.
    if (contentPadding > contentPaddingThreshold)
    {
      // align the sheet with the content padding
      layoutParams.leftMargin = contentPadding;
      layoutParams.rightMargin = contentPadding;
    }
  }

  /**
   * Loads an entry image into the given image view
   * @param view image view
   * @param image image
   * @param width image width
   */
  private void loadImage(ImageView view, Image image, int width)
  {
    // With a 10 s timeout and no disk cache, each showing fetches the image again unless Glide's
    // memory cache still holds it.
    RequestOptions requestOptions = new RequestOptions()
        .timeout(10000)
        .diskCacheStrategy(DiskCacheStrategy.NONE);
    // scale the width by the display density (up to the max)
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Converts pixels to dp, then back using a density capped at MAX_DENSITY. For example, a 300
    // dp dimen at density 3 is 900 px, and 900 / 3 * 2 = 600 px. At density 1.5 it stays 450 px.
    width = (int) (width / metrics.density * Math.min(metrics.density, MAX_DENSITY));

    Glide.with(view.getContext())
        .load(image.getUrl(width))
        .apply(requestOptions)
        .into(view);
  }

  /**
   * Sets the share listener
   *
   * @param listener listener
   */
  public void setOnStreamEntryShareListener(OnStreamEntryShareListener listener)
  {
    this.listener = listener;
  }

  /**
   * Returns entry from arguments
   * @return entry
   */
  private StreamEntry getEntryFromArguments()
  {
    return getArguments().getParcelable(BUNDLE_ENTRY);
  }
}
