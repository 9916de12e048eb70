/*
 * Builds an action menu for one issue from a custom layout whose buttons depend on the download
 * state at creation time. setIssue must run first: it keeps the issue and writes its id to the
 * arguments. After recreation, onCreate resolves the id through the application and drops the
 * dialog if that fails. Delete closes this dialog first, then opens a separate confirmation that
 * runs the deletion.
 */
package heise.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.PaneViewActivity;
import heise.activity.RequestDvdActivity;
import heise.content.ContentManager;
import heise.content.DownloadManager;
import heise.model.json.Issue;
import heise.utils.NetworkStatus;

/**
 * Menu of an owned issue: its title and download state, with read, download or cancel, delete
 * and, for issues with an ISO image, the DVD link request. Every action closes the dialog.
 * Only the issue id is kept in the arguments, so a recreated dialog looks the issue up again.
 */
public class IssueInfoDialog extends DialogFragment
{
  // bundle field names
  private static final String BUNDLE_ISSUE_ID = "issueId";

  /**
   * Null until setIssue or the lookup in onCreate; every method after onCreate relies on it being
   * set.
   */
  private Issue issue;


  /**
   * Must be called before the dialog is shown.
   * @param issue issue
   */
  public void setIssue(Issue issue)
  {
    // Kept directly so onCreate needs no lookup on first creation; a null issue throws at getId.
    this.issue = issue;

    Bundle data = new Bundle();
    data.putString(BUNDLE_ISSUE_ID, issue.getId());
    setArguments(data);
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Only a recreated instance reaches the lookup, since setIssue already filled issue otherwise.
    if (issue == null && getArguments() != null)
    {
      HeiseApplication application = (HeiseApplication) requireContext().getApplicationContext();
      issue = application.tryGetIssue(getArguments().getString(BUNDLE_ISSUE_ID));
    }
    // Recreated before the issues were loaded again: nothing to show.
    if (issue == null)
    {
      // With showsDialog off the fragment builds no dialog, so onCreateDialog never runs with a
      // null issue; dismissAllowingStateLoss also works after the state was saved.
      setShowsDialog(false);
      dismissAllowingStateLoss();
    }
  }


  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Context context = requireContext();
    DownloadManager downloadManager = DownloadManager.getInstance(context);
    View content = LayoutInflater.from(context).inflate(R.layout.dialog_issue_info, null);

    // download state, filled in when the issue's states are known
    TextView state = content.findViewById(R.id.issue_info_state);
    if (downloadManager.isIssueDownloadActive(issue))
    {
      // Progress is a fraction: 0.437 becomes 44 percent.
      state.setText(getString(R.string.issue_info_state_loading,
          Math.round(downloadManager.getIssueProgress(issue) * 100)));
    }
    else
    {
      // The text is set from this callback, whenever updateStates delivers the state.
      issue.updateStates(context, (issue, loadingState) -> {
        if (loadingState.equals(Issue.LoadingState.NOTHING))
        {
          state.setText(R.string.issue_info_state_nothing);
        }
        else if (loadingState.equals(Issue.LoadingState.PARTIALLY))
        {
          state.setText(R.string.issue_info_state_partially);
        }
        else
        {
          state.setText(R.string.issue_info_state_complete);
        }
      });
    }

    // read
    content.findViewById(R.id.issue_info_read).setOnClickListener(v -> {
      startActivity(PaneViewActivity.createIntent(context, issue.getId()));
      dismiss();
    });

    // download or cancel; hidden once the issue is complete
    Button download = content.findViewById(R.id.issue_info_download);
    // Checked again with the same call; the state is read once per dialog and is not updated while
    // it is open.
    if (downloadManager.isIssueDownloadActive(issue))
    {
      download.setText(R.string.issue_action_cancel);
      download.setOnClickListener(v -> {
        downloadManager.abortDownload(issue, true);
        dismiss();
      });
    }
    else if (issue.isIssueDownloadComplete())
    {
      download.setVisibility(View.GONE);
    }
    else
    {
      download.setText(R.string.issue_action_load);
      download.setOnClickListener(v -> {
        if (NetworkStatus.hasDataConnection(context))
        {
          downloadManager.startDownload(issue, true);
        }
        else
        {
          Toast.makeText(context, R.string.issue_action_error_no_connection, Toast.LENGTH_SHORT).show();
        }
        // The dialog closes whether or not a download started.
        dismiss();
      });
    }

    // delete, not while the issue is downloading
    Button delete = content.findViewById(R.id.issue_info_delete);
    // Disabled while a download runs, but still shown.
    delete.setEnabled(!downloadManager.isIssueDownloadActive(issue));
    delete.setOnClickListener(v -> {
      // Dismissed first; the confirmation is its own dialog built with the captured context, so it
      // does not depend on this fragment.
      dismiss();
      showDeleteConfirmation(context);
    });

    // DVD link, only for issues with an ISO image
    View dvd = content.findViewById(R.id.issue_info_dvd);
    dvd.setVisibility(issue.hasIsoImage() ? View.VISIBLE : View.GONE);
    dvd.setOnClickListener(v -> {
      startActivity(RequestDvdActivity.createIntent(context, issue.getId()));
      dismiss();
    });

    // The title is getFailsafeLongTitle, the same text the delete confirmation quotes.
    return new AlertDialog.Builder(context, R.style.app_Dialog)
        .setTitle(issue.getFailsafeLongTitle())
        .setView(content)
        .setNegativeButton(R.string.issue_info_close, null)
        .create();
  }


  /**
   * Shown with the activity's context, after this dialog was dismissed.
   */
  private void showDeleteConfirmation(Context context)
  {
    // Copied to a local so the button lambda holds the issue itself rather than this fragment.
    Issue issue = this.issue;
    new AlertDialog.Builder(context, R.style.app_Dialog)
        .setTitle(R.string.issue_info_delete_title)
        .setMessage(context.getString(R.string.issue_info_delete_text, issue.getFailsafeLongTitle()))
        .setPositiveButton(R.string.issue_info_delete, (dialogInterface, i) ->
            ContentManager.getInstance(context).deleteIssue(issue, false))
        .setNegativeButton(R.string.cancel, null)
        .show();
  }
}
