/*
 * Binds the three views of HtmlContentFragment by id into its package-private fields and clears
 * them again on unbind. A second unbind throws, since target is set to null the first time.
 */
package heise.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HeiseLoadingView;

public class HtmlContentFragment_ViewBinding implements Unbinder {
    private HtmlContentFragment target;

    public HtmlContentFragment_ViewBinding(HtmlContentFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing from the layout or the view has
        // another type; the text names the field in that message.
        target.webView = Utils.findRequiredViewAsType(source, R.id.html_content_webview, "field 'webView'", WebView.class);
        target.captionView = Utils.findRequiredViewAsType(source, R.id.html_content_caption, "field 'captionView'", TextView.class);
        target.loadingView = Utils.findRequiredViewAsType(source, R.id.html_content_loading, "field 'loadingView'", HeiseLoadingView.class);
    }

    @Override
    public void unbind() {
        HtmlContentFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webView = null;
        target.captionView = null;
        target.loadingView = null;
    }
}
