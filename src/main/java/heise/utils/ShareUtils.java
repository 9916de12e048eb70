/*
 * Builds plain-text ACTION_SEND intents for sharing a stream entry or a set of articles from an
 * issue. Each public getShareIntent fills the subject and the body through a matching pair of
 * private overloads. The texts come from string resources that take format arguments. For
 * articles, the body's wording depends on how many articles there are, and the body ends with the
 * first article's share URL.
 */
package heise.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import de.heise.ct.magazin.R;

import heise.model.json.Article;
import heise.model.json.Issue;
import heise.model.json.StreamEntry;

import java.util.List;

public class ShareUtils {

	/**
	 * Subject and text both format the entry title together with the app name, and the text also
	 * adds the link's absolute URL, so the entry must have a link.
	 */
	public static Intent getShareIntent(Context context, StreamEntry streamEntry) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject(context, streamEntry));
		intent.putExtra(Intent.EXTRA_TEXT, getShareText(context, streamEntry));
		return intent;
	}

	private static String getShareSubject(Context context, StreamEntry streamEntry) {
		String appName = context.getString(R.string.app_name);
		return context.getString(
				R.string.share_stream_entry_title,
				streamEntry.getTitle(),
				appName
		);
	}

	private static String getShareText(Context context, StreamEntry streamEntry) {
		String appName = context.getString(R.string.app_name);
		return context.getString(
				R.string.share_stream_entry_description,
				streamEntry.getTitle(),
				appName,
				streamEntry.getLink().getAbsoluteUrl()
		);
	}

	/**
	 * The issue supplies only the subject and the articles supply only the body.
	 */
	public static Intent getShareIntent(Context context, Issue issue, List<Article> articles) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject(context, issue));
		intent.putExtra(Intent.EXTRA_TEXT, getShareText(context, articles));
		return intent;
	}

	private static String getShareSubject(Context context, Issue issue) {
		return context.getString(R.string.share_subject, issue.getLongTitle());
	}

	private static String getShareText(Context context, List<Article> articles) {
		// An empty list yields just the fallback title with no URL, and returning here also keeps
		// articles.get(0) below from failing.
		if (articles.size() == 0) {
			return context.getString(R.string.container_fallback_title);
		}

		StringBuilder shareText = new StringBuilder();
		if (articles.size() == 1) {
			Article firstArticle = articles.get(0);

			List<String> smallTitles = firstArticle.getSmallTitles();
			// An article with small titles is shared as keyword plus joined titles, e.g. keyword
			// "K" with titles "A" and "B" gives "K: A / B".
			if (smallTitles.size() > 0) {
				shareText.append(firstArticle.getKeyword())
						.append(": ")
						.append(Joiner.on(" / ").join(smallTitles));
			} else {
				shareText.append(firstArticle.getTitle());
				// The subtitle and its colon are appended only when the subtitle is non-empty.
				if (!TextUtils.isEmpty(firstArticle.getSubTitle())) {
					shareText.append(": ")
							.append(firstArticle.getSubTitle());
				}
			}
		} else {
			// Several articles are summarised by the combined keywords and titles that Article
			// builds from the whole list.
			shareText.append(Article.getCombinedKeywords(articles))
					.append(": ")
					.append(Article.getCombinedArticleTitles(articles));
		}
		// Whatever the count, the URL is taken from the first article and placed on its own line.
		shareText.append('\n').append(articles.get(0).getShareUrl());

		return shareText.toString();
	}
}
