/*
 * Binds the views of PreferenceActivity using ButterKnife's Unbinder contract. The constructor
 * looks up each annotated view by its id in a source view and assigns it to the activity's
 * package-private field. unbind clears all of those fields again and may run only once per
 * binding.
 */
package heise.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.preferences.CheckboxPreferenceItem;
import heise.view.preferences.MultipleSelectionPreferenceItem;
import heise.view.preferences.PreferenceCategoryCard;
import heise.view.preferences.TextOnlyPreferenceItem;

public class PreferenceActivity_ViewBinding implements Unbinder {
  private PreferenceActivity target;

  public PreferenceActivity_ViewBinding(PreferenceActivity target) {
    // Without an explicit source, the window's decor view is used as the root in which every id is
    // searched.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceActivity_ViewBinding(PreferenceActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type; the
    // quoted field name appears in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.downloadHtml = Utils.findRequiredViewAsType(source, R.id.preference_dl_html, "field 'downloadHtml'", CheckboxPreferenceItem.class);
    target.downloadPdf = Utils.findRequiredViewAsType(source, R.id.preference_dl_pdf, "field 'downloadPdf'", CheckboxPreferenceItem.class);
    target.downloadVideo = Utils.findRequiredViewAsType(source, R.id.preference_dl_video, "field 'downloadVideo'", CheckboxPreferenceItem.class);
    target.automaticDownload = Utils.findRequiredViewAsType(source, R.id.preference_automatic_download, "field 'automaticDownload'", CheckboxPreferenceItem.class);
    target.videoQuality = Utils.findRequiredViewAsType(source, R.id.preference_video_quality, "field 'videoQuality'", MultipleSelectionPreferenceItem.class);
    target.externalStorage = Utils.findRequiredViewAsType(source, R.id.preference_external_storage, "field 'externalStorage'", MultipleSelectionPreferenceItem.class);
    target.deleteIssues = Utils.findRequiredViewAsType(source, R.id.preference_delete_issues, "field 'deleteIssues'", TextOnlyPreferenceItem.class);
    target.purchasesCard = Utils.findRequiredViewAsType(source, R.id.preference_card_purchases, "field 'purchasesCard'", PreferenceCategoryCard.class);
    target.purchasesSync = Utils.findRequiredViewAsType(source, R.id.preference_purchases_sync, "field 'purchasesSync'", TextOnlyPreferenceItem.class);
    target.pushSettings = Utils.findRequiredViewAsType(source, R.id.preference_push_settings, "field 'pushSettings'", TextOnlyPreferenceItem.class);
    target.pushTopics = Utils.findRequiredViewAsType(source, R.id.preference_push_topics, "field 'pushTopics'", TextOnlyPreferenceItem.class);
  }

  @Override
  public void unbind() {
    PreferenceActivity target = this.target;
    // A second unbind fails here because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field releases the views, so the activity no longer holds them after unbinding.
    target.toolbar = null;
    target.downloadHtml = null;
    target.downloadPdf = null;
    target.downloadVideo = null;
    target.automaticDownload = null;
    target.videoQuality = null;
    target.externalStorage = null;
    target.deleteIssues = null;
    target.purchasesCard = null;
    target.purchasesSync = null;
    target.pushSettings = null;
    target.pushTopics = null;
  }
}
