/*
 * Supplies a ViewPager with one HtmlContentFragment per container of the current issue, created
 * from the issue id and page position. Until setIssueContent supplies the metadata, the count is
 * 0. setIssueContent does not notify the pager itself, so the caller must trigger a refresh after
 * calling it.
 */
package heise.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import heise.fragment.HtmlContentFragment;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;

public class HtmlContentAdapter extends FragmentStatePagerAdapter {

    private String issueId;
    private IssueMeta issueMeta;

    public HtmlContentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setIssueContent(Issue issue, IssueMeta issueMeta) {
        this.issueId = issue.getId();
        this.issueMeta = issueMeta;
    }

    @Override
    public Fragment getItem(int position) {
        return HtmlContentFragment.newInstance(issueId, position);
    }

    @Override
    public int getCount() {
        if (issueMeta == null) {
            return 0;
        }
        return issueMeta.getContainers().size();
    }

}
