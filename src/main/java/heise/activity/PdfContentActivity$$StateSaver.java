/*
 * Saves and restores the activity's two page fields to and from a Bundle under fixed keys, through
 * an InjectionHelper tied to this class name and its bundler map. save and restore must use the
 * same keys, and restore overwrites both fields from the bundle.
 */
package heise.activity;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class PdfContentActivity$$StateSaver<T extends  PdfContentActivity > extends Injector.Object<T>
{
    /**
     * Stays empty because both saved fields are plain ints, so no custom Bundler is registered.
     */
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper(PdfContentActivity$$StateSaver.class.getName(), BUNDLERS);

    @Override
    public void save(T target, Bundle state)
    {
        HELPER.putInt(state, "currentPage", target.currentPage);
        HELPER.putInt(state, "currentPageNumber", target.currentPageNumber);
    }

    @Override
    public void restore(T target, Bundle state)
    {
        target.currentPage = HELPER.getInt(state, "currentPage");
        target.currentPageNumber = HELPER.getInt(state, "currentPageNumber");
    }

}
