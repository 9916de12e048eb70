/*
 * Shows news as swipeable tabs, one page per stream, and each page is a NewsTabFragment loaded
 * from that stream's absolute URL. onCreate wires the toolbar, the pager and its adapter. It then
 * fills the stream list at once if the application is already initialized, or later when the
 * OnAppInitialized event reports success. The inner adapter reads the shared streams list for its
 * page count, titles and fragments, so the list is replaced before notifyDataSetChanged is called.
 * Tabs are linked to the pager only after the tab layout has been laid out.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.fragment.NewsTabFragment;
import heise.model.json.BaseStructure;
import heise.utils.Event;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("WeakerAccess")
public class NewsActivity extends AbstractLoadingActivity {

  @BindView(R.id.news_toolbar) Toolbar toolbar;
  @BindView(R.id.news_pager) ViewPager pager;
  @BindView(R.id.news_tabs) TabLayout tabs;
  private NewsPagerAdapter newsPagerAdapter;

  /**
   * Starts empty, so the pager shows no pages until onAppInitialized replaces the list.
   */
  private ArrayList<BaseStructure.Stream> streams = Lists.newArrayList();


  public static Intent createIntent(Context context) {
    return new Intent(context, NewsActivity.class);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_news);
    ButterKnife.bind(this);
    initActionBar(toolbar);
    setActionBarTitle(R.string.news_title);
    newsPagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
    pager.setAdapter(newsPagerAdapter);
    // If the TabLayout has had no layout pass yet, linking waits for its first layout change; the
    // listener then removes itself so the link is made only once.
    if (ViewCompat.isLaidOut(tabs)) {
      tabs.setupWithViewPager(pager);
    } else {
      tabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          NewsActivity.this.tabs.setupWithViewPager(pager);
          NewsActivity.this.tabs.removeOnLayoutChangeListener(this);
        }
      });
    }
    // Covers initialization that finished before this activity subscribed; otherwise the event
    // handler below fills the list.
    if (application.isInitialized()) {
      onAppInitialized();
    }
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnAppInitialized event) {
    super.onEvent(event);
    // A failed initialization leaves the stream list empty.
    if (event.isSuccess()) {
      onAppInitialized();
    }
  }

  private void onAppInitialized() {
    BaseStructure baseStructure = application.getBaseStructure();
    // The extra first tab stands for the base structure itself: it reuses that structure's id and
    // link but takes a localized title. For example, a structure with two streams yields three
    // tabs, with this one at position 0.
    BaseStructure.Stream primeStream = new BaseStructure.Stream();
    primeStream.setId(baseStructure.getId());
    primeStream.setLink(baseStructure.getLink());
    primeStream.setTitle(getString(R.string.news_prime_stream_title));
    streams = Lists.newArrayList(primeStream);
    streams.addAll(baseStructure.getStreams());
    newsPagerAdapter.notifyDataSetChanged();
  }


  public class NewsPagerAdapter extends FragmentPagerAdapter {
    public NewsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Position indexes streams directly, so once the list is filled, position 0 is the prime
      // stream.
      return NewsTabFragment.newInstance(streams.get(position).getLink().getAbsoluteUrl());
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return streams.get(position).getTitle().toUpperCase();
    }

    @Override
    public int getCount() {
      return streams.size();
    }
  }
}
