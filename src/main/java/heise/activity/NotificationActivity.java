/*
 * Lists the application's notifications in a spaced RecyclerView that has a separate empty text
 * view. The adapter is created in onCreate. It is filled at once if the application is already
 * initialized, or otherwise when a successful OnAppInitialized event arrives on the main thread.
 * Filling also stores the first notification's published value in Preferences.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import de.heise.ct.magazin.R;

import heise.adapter.NotificationsAdapter;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.view.EmptyRecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationActivity extends AbstractLoadingActivity {

  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.notification_list) EmptyRecyclerView list;
  @BindView(R.id.notification_empty) TextView emptyView;
  @BindDimen(R.dimen.notification_spacing) int messageSpacing;
  @BindDimen(R.dimen.notification_content_padding) int messageContentPadding;

  private NotificationsAdapter adapter;


  public static Intent createIntent(Context context) {
    return new Intent(context, NotificationActivity.class);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification);
    ButterKnife.bind(this);
    initActionBar(toolbar);
    setActionBarTitle(R.string.drawer_messages);

    adapter = new NotificationsAdapter();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    list.addItemDecoration(new SpacesItemDecoration());
    list.setEmptyView(emptyView);
    list.setAdapter(adapter);
    list.setLayoutManager(layoutManager);

    // Handles initialization that completed before this activity subscribed to events.
    if (application.isInitialized()) {
      onAppInitialized();
    }
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnAppInitialized event) {
    super.onEvent(event);
    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  private void onAppInitialized() {
    adapter.setNotifications(application.getNotifications());
    Preferences preferences = Preferences.getInstance();
    // Guards get(0): with no notifications, the stored timestamp is left as it was.
    if (application.getNotifications().size() > 0) {
      preferences.setNotificationTimestamp(application.getNotifications().get(0).getPublished());
    }
  }


  /**
   * Offsets every item by messageSpacing above and below and by messageContentPadding at the
   * sides. The offsets of neighbouring items add up, so with a spacing of 8 px two items sit 16 px
   * apart.
   */
  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      outRect.top = messageSpacing;
      outRect.bottom = messageSpacing;
      outRect.left = messageContentPadding;
      outRect.right = messageContentPadding;
    }
  }
}
