/*
 * Copies the activity's three state-annotated fields into a Bundle and back, each under its field
 * name as key, through one helper that shares the bundler map.
 */
package heise.activity;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class BuyIssueActivity$$StateSaver<T extends BuyIssueActivity> extends Injector.Object<T> {
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final com.evernote.android.state.InjectionHelper HELPER = new com.evernote.android.state.InjectionHelper("heise.activity.BuyIssueActivity$$StateSaver", BUNDLERS);
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "isInfoExpanded", target.isInfoExpanded);
    HELPER.putString(state, "productId", target.productId);
    HELPER.putInt(state, "state", target.state);
  }

  /**
   * Reads the keys written by save; renaming a key in only one of the two methods makes that field
   * fail to restore.
   */
  public void restore(T target, Bundle state) {
    target.isInfoExpanded = HELPER.getBoolean(state, "isInfoExpanded");
    target.productId = HELPER.getString(state, "productId");
    target.state = HELPER.getInt(state, "state");
  }
}
