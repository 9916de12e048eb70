/*
 * Fetches issue files, covers, setup assets and videos through one shared OkHttp client. Each call
 * runs synchronously and returns the raw response. Requests that carry a String tag report
 * download progress: a network interceptor wraps each response body and posts percentage events on
 * the default EventBus. The last percentage for each tag is kept in progressMap. On platforms up
 * to Android N, the client checks certificates with a CombinedTrustManager built from the app
 * keystore.
 */
package heise.remoting;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import heise.content.URIUtils;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.Setup;
import heise.model.json.VideoInfo;
import heise.utils.CombinedTrustManager;
import heise.utils.Event;
import heise.utils.HeiseKeystore;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DownloadHttpClient {
	/**
	 * This is a per-read limit, so a large download does not time out as long as data keeps
	 * arriving.
	 */
	private static final int READ_TIMEOUT_SECONDS = 10;
	/**
	 * These Basic credentials go into the Authorization header of every request here except
	 * getVideo and getAbsoluteFile.
	 */
	private static final String AUTH_CREDENTIALS = Credentials.basic("android", "PASSWORD_PLACEHOLDER");

	private static DownloadHttpClient instance;
	private Map<String, Integer> progressMap;
	private EventBus eventBus;
	private Context context;
	private OkHttpClient client;

	/**
	 * Builds the single instance on first use from the application context, so no Activity is
	 * held. The context is checked only on that first call and is ignored afterwards.
	 */
	public static DownloadHttpClient getInstance(Context context) {
		if (instance == null) {
			Preconditions.checkNotNull(context);
			instance = new DownloadHttpClient(context.getApplicationContext());
		}

		return instance;
	}

	private DownloadHttpClient(Context context) {
		CombinedTrustManager trustManager = null;
		SSLContext sslContext = null;
		// Any failure while loading the keystore or setting up TLS is printed and not rethrown, so
		// the client is still built.
		try {
			trustManager = new CombinedTrustManager(HeiseKeystore.getInstance(context).getKeyStore());
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{trustManager}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Failed connections are not retried. The progress interceptor runs at network level,
		// where it wraps the body as it comes from the server.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.retryOnConnectionFailure(false)
				.addNetworkInterceptor(new ProgressInterceptor());

		// Only older platforms get the custom trust manager
		if (sslContext != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
		}

		eventBus = EventBus.getDefault();
		this.context = context;
		this.client = builder.build();

		progressMap = new ConcurrentHashMap<>();
	}

	/**
	 * Like the other getters, this builds an authenticated GET from a URIUtils URL and runs it on
	 * the calling thread. The caller owns the returned response and must close it.
	 */
	public okhttp3.Response getSetupAsset(Setup.Asset asset) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getAssetsUrl(context, asset))
				.header("Authorization", AUTH_CREDENTIALS)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	public okhttp3.Response getIssueCover(Issue issue) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getCoverUrl(context, issue))
				.header("Authorization", AUTH_CREDENTIALS)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	public okhttp3.Response getKioskCover(Kiosk.StageEntry entry) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getStageCoverUrl(context, entry))
				.header("Authorization", AUTH_CREDENTIALS)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	/**
	 * The tag links this request to its progress events. A null or empty tag gets no progress
	 * reports.
	 */
	public okhttp3.Response getPaneview(IssueMeta issue, String tag) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getPaneviewUrl(context, issue))
				.header("Authorization", AUTH_CREDENTIALS)
				.tag(tag)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	public okhttp3.Response getThumbnails(IssueMeta issue, String tag) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getThumbnailsUrl(context, issue))
				.header("Authorization", AUTH_CREDENTIALS)
				.tag(tag)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	public okhttp3.Response getHtml(Issue issue, Container container, String tag) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getHtmlUrl(context, issue, container))
				.header("Authorization", AUTH_CREDENTIALS)
				.tag(tag)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	public okhttp3.Response getPdf(Issue issue, String tag) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getPdfUrl(context, issue))
				.header("Authorization", AUTH_CREDENTIALS)
				.tag(tag)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	/**
	 * Sent without the Authorization header and without a tag, so no progress events are posted.
	 */
	public okhttp3.Response getVideo(VideoInfo videoInfo) throws IOException {
		Request request = new Request.Builder()
				.url(URIUtils.getVideoUrl(context, videoInfo))
				.get()
				.build();

		return client.newCall(request).execute();
	}

	/**
	 * Uses the full URL exactly as given instead of building one from URIUtils. It sends no
	 * credentials and no progress tag.
	 */
	public okhttp3.Response getAbsoluteFile(String url) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.get()
				.build();

		return client.newCall(request).execute();
	}

	/**
	 * Swaps each response body for a ProgressResponseBody whose callback turns byte counts into
	 * percentages.
	 */
	private class ProgressInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			Response response = chain.proceed(request);

			Response.Builder responseBuilder = response.newBuilder();

			ProgressResponseBody body = new ProgressResponseBody(response.body(), (bytesRead, contentLength, done) -> {
				try {
					// A tag that is not a String makes this cast throw. The catch below swallows
					// the exception, so such a download reports nothing.
					String tag = (String) request.tag();

					// An unknown (-1) or zero length gives no percentage.
					if (TextUtils.isEmpty(tag) || contentLength <= 0) {
						return;
					}

					// Example: 512 of 2048 bytes read gives 512 * 100 / 2048 = 25. Integer
					// division rounds down, so 100 appears only once all bytes are read.
					int progress = (int) (bytesRead * 100 / contentLength);

					// Post only when the percentage changed for this tag
					if (progressMap.containsKey(tag)) {
						if (progressMap.get(tag) != progress) {
							eventBus.post(new Event.OnDownloadProgress(tag, progress));
						}
					} else {
						eventBus.post(new Event.OnDownloadProgress(tag, progress));
					}

					progressMap.put(tag, progress);

					// Removing the entry at the end lets a later download with the same tag post
					// its first percentage again.
					if (done) {
						progressMap.remove(tag);
					}

				} catch (ClassCastException ignored) {
				}
			});

			responseBuilder.body(body);
			return responseBuilder.build();
		}
	}
}
