/*
 * Assigns the activity's app bar, toolbar and PDF view fields from views found by id, and clears
 * them again on unbind. The one-argument constructor searches the window's decor view, the
 * two-argument one any given root. Each lookup fails when the view is missing or of another type.
 */
package heise.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import de.heise.ct.magazin.R;

import heise.view.PdfLayoutView;

public class PdfContentActivity_ViewBinding implements Unbinder
{
    private PdfContentActivity target;

    @UiThread
    public PdfContentActivity_ViewBinding(PdfContentActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PdfContentActivity_ViewBinding(PdfContentActivity target, View source) {
        this.target = target;

        // The description string names the field in the error raised when the view is absent or of
        // the wrong type.
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.pdfView = Utils.findRequiredViewAsType(source, R.id.pdf_view, "field 'pdfView'", PdfLayoutView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PdfContentActivity target = this.target;
        // unbind works once; a second call throws because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.appBarLayout = null;
        target.toolbar = null;
        target.pdfView = null;
    }
}
