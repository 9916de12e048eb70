/*
 * Every callback body is empty, so a subclass overrides only the notifications it needs and the
 * rest do nothing.
 */
package heise.utils;

import heise.view.IssueActionButtons;

/**
 * Helper class wrapping empty implementations of {@link IssueActionButtons.OnIssueActionNotify}.
 */
public class SimpleActionNotify implements IssueActionButtons.OnIssueActionNotify {
	@Override
	public void onCancelDownloadNotify() {
	}

	@Override
	public void onLoadIssueNotify() {
	}

	@Override
	public void onReadIssueNotify() {
	}

	@Override
	public void onBuyIssueNotify() {
	}
}
