/*
 * Tracks estimated size progress and error budgets for issue downloads that may run at the same
 * time, keeping one IssueState per Issue in a concurrent map. Adding a download estimates its
 * total from the sizes the issue reports, split per item type. Each finished item then subtracts
 * its type's estimate, and per-issue and overall progress are computed from remaining versus
 * total. An issue must be added before progress, completion or errors are registered for it,
 * because those methods use the map entry directly.
 */
package heise.content;

import android.util.SparseIntArray;

import androidx.annotation.IntDef;

import heise.model.DownloadInfo;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadState {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ QUANTIFIER_PANEVIEW, QUANTIFIER_HTML, QUANTIFIER_PDF, QUANTIFIER_VIDEO })
    public @interface Quantifier {
    }

    public static final int QUANTIFIER_PANEVIEW = 1;
    public static final int QUANTIFIER_HTML = 2;
    public static final int QUANTIFIER_PDF = 3;
    public static final int QUANTIFIER_VIDEO = 4;

    /**
     * Up to a fifth of an issue's items, rounded down, may fail before increaseErrorCount returns
     * false.
     */
    private static final float MAX_ERROR_RATIO = 0.2f;
    /**
     * Fixed per-item estimate for paneview and thumbnail items, in the same units as the sizes
     * Issue reports.
     */
    private static final int ESTIMATED_PANEVIEW_SIZE = 1024 * 5;

    private ConcurrentHashMap<Issue, IssueState> states = new ConcurrentHashMap<>();

    private static class IssueState {

        private final Issue issue;
        private final IssueMeta issueMeta;

        /**
         * Keyed by the QUANTIFIER_* constants; a type with no entry reads as 0 from
         * SparseIntArray.get.
         */
        private SparseIntArray quantifier;
        private int totalSize;
        private int remainingSize;
        private int totalCount;
        private int errorCount;

        public IssueState(Issue issue, IssueMeta issueMeta, DownloadInfo downloadInfo) {
            this.issue = issue;
            this.issueMeta = issueMeta;
            totalCount = 0;
            calculateQuantifier();
            // Example: an HTML size of 1000 over 4 containers gives 250 per page, so HTML adds
            // 250*4 + 5120 = 6120 to the total and 5 to the count, the extra item being the
            // paneview.
            if (downloadInfo.getHtml()) {
                int htmlPageCount = issueMeta.getContainers().size();
                totalSize += quantifier.get(QUANTIFIER_HTML) * htmlPageCount
                        + quantifier.get(QUANTIFIER_PANEVIEW);
                totalCount += htmlPageCount + 1;
            }
            // A PDF counts as two items: the full PDF size plus one paneview estimate.
            if (downloadInfo.getPdf()) {
                totalSize += quantifier.get(QUANTIFIER_PDF)
                        + quantifier.get(QUANTIFIER_PANEVIEW);
                totalCount += 2;
            }
            if (downloadInfo.getVideo()) {
                int videoCount = issueMeta.getVideos().size();
                totalSize += quantifier.get(QUANTIFIER_VIDEO) * videoCount;
                totalCount += videoCount;
            }
            // Progress counts down from the estimated total toward zero.
            remainingSize = totalSize;
        }

        // estimated size per downloaded item of each type
        private void calculateQuantifier() {
            quantifier = new SparseIntArray(4);
            quantifier.put(QUANTIFIER_PANEVIEW, ESTIMATED_PANEVIEW_SIZE);
            int htmlCount = issueMeta.getContainers().size();
            if (htmlCount > 0) {
                // Integer division drops any remainder, so the per-page estimates can sum to
                // slightly less than the HTML size.
                quantifier.put(QUANTIFIER_HTML, issue.getHtmlSize() / htmlCount);
            }
            quantifier.put(QUANTIFIER_PDF, issue.getPdfSize());
            int videoCount = issueMeta.getVideos().size();
            if (videoCount > 0) {
                quantifier.put(QUANTIFIER_VIDEO, issue.getVideoSize() / videoCount);
            }
        }

        /**
         * Returns true once the estimate is used up. Extra items push remainingSize below zero
         * rather than being clamped.
         */
        public boolean registerProgress(@Quantifier int quantifierType) {
            remainingSize -= quantifier.get(quantifierType);
            return remainingSize <= 0;
        }

        public boolean increaseErrorCount() {
            errorCount++;
            // Example: 7 items give floor(1.4) = 1, so the first error returns true and the second
            // returns false. With fewer than 5 items, any error returns false.
            int maxErrorCount = (int) Math.floor(totalCount * MAX_ERROR_RATIO);
            return errorCount <= maxErrorCount;
        }

    }

    public void addIssueDownload(Issue issue, IssueMeta meta, DownloadInfo downloadInfo) {
        // Replaces any state already held for the same issue, which restarts its progress.
        states.put(issue, new IssueState(issue, meta, downloadInfo));
    }

    public void removeIssueDownload(Issue issue) {
        states.remove(issue);
    }

    public boolean hasIssueDownload(Issue issue) {
        return states.containsKey(issue);
    }

    public boolean registerDownloadProgress(Issue issue, @Quantifier int quantifierType) {
        return states.get(issue).registerProgress(quantifierType);
    }

    /**
     * Thumbnail requests are charged at the paneview estimate. Any other unknown type throws
     * IllegalArgumentException before the state is touched.
     */
    public boolean registerDownloadProgress(Issue issue, DownloadManager.DownloadRequest downloadRequest) {
        int quantifierType;
        if (downloadRequest instanceof DownloadManager.PaneviewRequest
                || downloadRequest instanceof DownloadManager.ThumbnailsRequest) {
            quantifierType = DownloadState.QUANTIFIER_PANEVIEW;
        } else if (downloadRequest instanceof DownloadManager.HtmlRequest) {
            quantifierType = DownloadState.QUANTIFIER_HTML;
        } else if (downloadRequest instanceof DownloadManager.PdfRequest) {
            quantifierType = DownloadState.QUANTIFIER_PDF;
        } else if (downloadRequest instanceof DownloadManager.VideoRequest) {
            quantifierType = DownloadState.QUANTIFIER_VIDEO;
        } else {
            throw new IllegalArgumentException("Illegal DownloadRequest");
        }
        return states.get(issue).registerProgress(quantifierType);
    }

    public boolean isDownloadComplete(Issue issue) {
        return states.get(issue).remainingSize <= 0;
    }

    public boolean increaseErrorCount(Issue issue) {
        return states.get(issue).increaseErrorCount();
    }

    public float getDownloadProgress(Issue issue) {
        if (states.containsKey(issue)) {
            IssueState state = states.get(issue);
            // A zero total yields 0 instead of dividing by zero. Example: a total of 6120 with
            // 1530 remaining gives 0.75.
            return state.totalSize == 0 ? 0f : 1 - ((float) state.remainingSize / state.totalSize);
        } else {
            return 0f;
        }
    }

    /**
     * Overall progress weights each issue by its estimated size rather than averaging per-issue
     * fractions.
     */
    public float getDownloadProgress() {
        int totalSize = getTotalSize();
        return totalSize == 0 ? 0f : 1 - ((float) getRemainingSize() / totalSize);
    }

    private int getTotalSize() {
        int totalSize = 0;
        for (IssueState state : states.values()) {
            totalSize += state.totalSize;
        }
        return totalSize;
    }

    private int getRemainingSize() {
        int remainingSize = 0;
        for (IssueState state : states.values()) {
            remainingSize += state.remainingSize;
        }
        return remainingSize;
    }

}
