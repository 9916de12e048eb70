/*
 * Offers methods that page scripts can call; each carries @JavascriptInterface, which Android
 * requires before a WebView exposes a method to JavaScript. All bodies are empty, so calls have no
 * effect unless a subclass overrides them.
 */
package heise.utils;

import android.webkit.JavascriptInterface;

public class SimpleJavaScriptBridge {
	public static final String NAME = "AndroidBridge";

	/**
	 * The suppression silences unused-parameter warnings, since the empty bodies ignore their
	 * arguments.
	 */
	@SuppressWarnings("UnusedParameters")
	@JavascriptInterface
	public void heightChanged(int newHeight) {
	}

	@SuppressWarnings("UnusedParameters")
	@JavascriptInterface
	public void goToPage(String url) {

	}

	@SuppressWarnings("UnusedParameters")
	@JavascriptInterface
	public void hasPageControls(boolean hasPagedControls) {

	}

	@JavascriptInterface
	public void finishedLoad() {

	}

	@JavascriptInterface
	public void startedScrolling() {

	}

	@SuppressWarnings("UnusedParameters")
	@JavascriptInterface
	public void pageId(String article) {

	}

	@SuppressWarnings("UnusedParameters")
	@JavascriptInterface
	public void shareCode(String encodedUrlData) {

	}

	@JavascriptInterface
	public void eventNotUsed() {

	}
}
