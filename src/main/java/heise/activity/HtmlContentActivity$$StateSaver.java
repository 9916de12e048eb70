/*
 * Saves HtmlContentActivity's currentContainer index and currentContainerId into a Bundle, and
 * restores them, under the keys "currentContainer" and "currentContainerId" through the shared
 * InjectionHelper. Both fields are package-private in the activity, so this class reads and writes
 * them directly.
 */
package heise.activity;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class HtmlContentActivity$$StateSaver<T extends HtmlContentActivity> extends Injector.Object<T> {

  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER= new InjectionHelper("heise.activity.HtmlContentActivity$$StateSaver", BUNDLERS);

  @Override
  @SuppressWarnings("all")
  public void save(T target, Bundle state) {
    HELPER.putInt(state, "currentContainer", target.currentContainer);
    HELPER.putString(state, "currentContainerId", target.currentContainerId);
  }

  @Override
  @SuppressWarnings("all")
  public void restore(T target, Bundle state) {
    target.currentContainer = HELPER.getInt(state, "currentContainer");
    target.currentContainerId = HELPER.getString(state, "currentContainerId");
  }
}
