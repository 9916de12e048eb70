package heise.utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a cheat sheet for Views.
 * <p>
 * <p>Call {@link #setup(View)} to set up a {@link View.OnLongClickListener}
 * that shows the content description of a View below that View.
 */
public class CheatSheet {
	/**
	 * Assumed toast height, converted to pixels with the screen density. At density 2.0, 48 dp
	 * becomes 96 px.
	 */
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Set up cheat sheet for a single View. The cheat sheet pops up when the user long-clicks the View. It goes
	 * away after a few seconds.
	 *
	 * @param view The view to show the cheat sheet for. The {@link View#setOnLongClickListener(View.OnLongClickListener)}
	 *             method will be called. The {@link android.view.View#getContentDescription() view's content description} will
	 *             be shown as the cheat sheet text. If the view does not have a content description, nothing will happen.
	 */
	public static void setup(final View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The content description is read at long-click time, so later changes to it are
				// shown.
				return showCheatSheet(v, v.getContentDescription());
			}
		});

	}

	/**
	 * Set up cheat sheet for a single View. The cheat sheet pops up when the user long-clicks the View. It goes
	 * away after a few seconds.
	 *
	 * @param view      The view to show the cheat sheet for. The {@link View#setOnLongClickListener(View.OnLongClickListener)}
	 *                  method will be called.
	 * @param textResid The resource id of the cheat sheet text. If the text is {@code null} or the empty string,
	 *                  nothing will happen.
	 */
	public static void setup(final View view, final int textResid) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The string resource is resolved on every long click.
				return showCheatSheet(v, v.getContext().getString(textResid));
			}
		});
	}

	/**
	 * Set up cheat sheet for a single View. The cheat sheet pops up when the user long-clicks the View. It goes
	 * away after a few seconds.
	 *
	 * @param view The view to show the cheat sheet for. The {@link View#setOnLongClickListener(View.OnLongClickListener)}
	 *             method will be called.
	 * @param text The cheat sheet text. If the text is {@code null} or the empty string, nothing
	 *             will happen.
	 */
	public static void setup(final View view, final CharSequence text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, text);
			}
		});
	}

	/**
	 * Removes any cheat sheet behavior from the given {@code view}.
	 *
	 * @param view The view from which the cheat sheet will be removed. If the given view has no
	 *             cheat sheet behavior, nothing will happen.
	 */
	public static void remove(final View view) {
		view.setOnLongClickListener(null);
	}

	/**
	 * Returns false for null or empty text so the long click is not consumed, and true once the
	 * toast is shown.
	 */
	private static boolean showCheatSheet(View view, CharSequence contentDescription) {
		if (TextUtils.isEmpty(contentDescription)) {
			return false;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		// Horizontal centre of the view in screen coordinates.
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources()
				.getDisplayMetrics().density);

		Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);

		// The toast goes below the view only when the view's top is closer to the screen top than
		// one toast height. With a view at y = 60 px and a 96 px toast, it goes below.
		boolean showBelow = screenPos[1] < estimatedToastHeight;
		// With CENTER_HORIZONTAL the x offset is measured from the screen centre. On a 1080 px
		// screen, a view centred at 900 gives an offset of 360. The y offset is measured from the
		// top of the visible display frame.
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top - estimatedToastHeight);
		}
		cheatSheet.show();
		return true;
	}
}
