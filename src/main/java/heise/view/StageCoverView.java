/*
 * Card showing a stage entry's cover image and a fixed app title; tapping either opens the entry's
 * app link and falls back to a web link if that fails. init inflates the layout and binds views
 * and dimensions before applying radius and elevation to the card. setStageEntry loads the cover
 * with Glide and sets the title, and the click handlers act only when the entry has both links.
 */
package heise.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.model.json.Kiosk;
import heise.utils.Utils;

public class StageCoverView extends CardView {

    /**
     * Query parameter of the no-app link that holds the address to open.
     */
    private static final String QUERY_URL = "url";

    @BindView(R.id.issue_cover)
    FixedAspectImageView cover;
    @BindView(R.id.issue_title)
    TextView title;
    @BindDimen(R.dimen.default_card_view_corner_radius)
    float cornerRadius;
    @BindDimen(R.dimen.default_card_view_elevation)
    float elevation;

    private Kiosk.StageEntryExtra entry;

    public StageCoverView(Context context) {
        this(context, null);
    }

    public StageCoverView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_issue_cover, this, true);
        // Binding must follow inflation because it looks up the inflated children, and it also
        // fills the dimension fields used just below.
        ButterKnife.bind(this);

        setRadius(cornerRadius);
        setCardElevation(elevation);
        setMaxCardElevation(elevation);
    }

    public Kiosk.StageEntryExtra getStageEntry() {
        return entry;
    }

    public void setStageEntry(Kiosk.StageEntryExtra entry) {
        this.entry = entry;

        // Nothing is written to Glide's disk cache, so the cover is loaded again each time; the
        // placeholder shows meanwhile.
        Glide.with(getContext())
                .load(URIUtils.getStageCoverUri(getContext(), entry))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.cover_background)
                .into(cover);

        title.setText(R.string.stage_cover_app);
        title.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(getContext(), R.drawable.ic_cover_app), null);
    }

    @OnClick(R.id.issue_title)
    public void onIssueTitleClick() {
        onClick();
    }


    /**
     * Does nothing unless both links are non-empty, so the fallback always has a link to use.
     */
    @OnClick(R.id.issue_cover)
    public void onClick() {
        if (this.entry != null && !TextUtils.isEmpty(this.entry.getNoAppLink()) && !TextUtils.isEmpty(this.entry.getWithAppLink())) {
            launchExternalClient();
        }
    }


    /**
     * Opens the app link in a new, cleared task; any failure, such as no activity handling the
     * link, falls back to the web link.
     */
    public void launchExternalClient() {
        try {
            Uri externalUri = Uri.parse(entry.getWithAppLink());
            Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            showAlternativeCustomTab();
        }
    }


    /**
     * Opens the address carried in the no-app link's "url" parameter; errors are swallowed, so a
     * bad link leaves the tap without effect.
     */
    public void showAlternativeCustomTab() {
        try {
            Uri alternativeUrl = Uri.parse(entry.getNoAppLink());
            Utils.openExternalLink(getContext(), alternativeUrl.getQueryParameter(QUERY_URL));
        } catch (Exception e) {
        }
    }


}
