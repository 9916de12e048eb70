/*
 * Tests the message screen opened from the drawer. fromDrawer selects the item, takes the started
 * NotificationActivity and drains the main looper. The first test checks the loaded message's
 * card, the timestamp stored once the message is seen, and the link button. It also checks,
 * through drawsText, that setting empty text stops the content view from drawing any text. The
 * second test registers an EventBus subscriber that cuts the connection when the issues have
 * loaded, so the messages fail to load and the empty state shows.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppHost;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.view.MixedTextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Job 17: the drawer's messages list the server's message with its date, text and link
     * button, and mark it as seen.
     */
    @Test
    public void listsTheMessageAndMarksItSeen() {
        final NotificationActivity messages = fromDrawer(AppHost.startMain());
        final RecyclerView list = messages.findViewById(R.id.notification_list);
        assertEquals(1, list.getAdapter().getItemCount());
        final View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Willkommen in der neuen App", text(card, R.id.notification_title));
        // The expected date is formatted with the default locale's long date format, so the test
        // holds under any locale the JVM runs with.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new GregorianCalendar(2024, Calendar.MAY, 17).getTime()),
                text(card, R.id.notification_date));
        assertEquals(View.VISIBLE, card.findViewById(R.id.notification_image_frame).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.notification_empty).getVisibility());
        // The message's timestamp is stored under notificationTimestamp when the list shows it;
        // this is how the message is marked seen.
        assertEquals("2024-05-17T10:00:00+0200", Preferences.getInstance(messages).getString("notificationTimestamp"));

        assertEquals("Mehr erfahren", text(card, R.id.feed_button));
        // The button starts an ACTION_VIEW for the message's link.
        card.findViewById(R.id.feed_button).performClick();
        final Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/app/offline-lesen", opened.getDataString());

        // the card gets a message without text, as a recycled card does: the old text goes
        final MixedTextView content = card.findViewById(R.id.notification_content);
        // The content must draw text before the change, or the later assertFalse would prove
        // nothing.
        assertTrue(drawsText(content));
        content.setText("");
        assertFalse(drawsText(content));
    }

    private static boolean drawsText(View view) {
        final AtomicBoolean drawn = new AtomicBoolean();
        // The view is drawn onto a canvas backed by a bitmap of the view's size.
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Only these two text calls are observed; text drawn any other way would leave the
            // flag false.
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.set(true);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                                    float x, float y, boolean isRtl, Paint paint) {
                drawn.set(true);
            }
        });
        return drawn.get();
    }

    /**
     * Job 17: when the messages could not be loaded at the start, the screen says there are none
     * and marks nothing as seen.
     */
    @Test
    public void withoutMessagesSaysSo() {
        // Priority 1 runs this handler before subscribers with the default priority 0 for the same
        // event.
        EventBus.getDefault().register(new ConnectionLossAfterIssues());
        final NotificationActivity messages = fromDrawer(AppHost.startMain());
        final RecyclerView list = messages.findViewById(R.id.notification_list);
        // Nothing was loaded, so the list is empty and the empty text is shown in its place.
        assertEquals(0, list.getAdapter().getItemCount());
        final TextView empty = messages.findViewById(R.id.notification_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(messages.getString(R.string.notification_empty), empty.getText().toString());
        // The stored timestamp is unchanged, since no message was shown.
        assertEquals("", Preferences.getInstance(messages).getString("notificationTimestamp"));
    }

    /** The connection drops once the issues have come, before the messages are asked for. */
    public static class ConnectionLossAfterIssues {
        /**
         * EventBus finds only public subscriber methods. The class is static so it can be created
         * without a test instance.
         */
        @Subscribe(priority = 1)
        public void onEvent(Event.OnIssuesLoaded event) {
            final ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Clearing the active network makes every later request see no connection.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    private static NotificationActivity fromDrawer(MainActivity main) {
        final NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(R.id.drawer_notifications, 0);
        final NotificationActivity messages = AppHost.startNext(NotificationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
