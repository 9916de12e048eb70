/*
 * Logs each HTTP exchange through a pluggable Logger, by default Timber under the tag "HTTP", with
 * detail set by the current Level. The request line, plus headers and body on higher levels, is
 * logged before the call proceeds. The response line with its elapsed milliseconds comes next,
 * then headers and body. To log a response body, it reads the whole body into memory and passes on
 * a fresh body over those bytes.
 */
package heise.remoting;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import timber.log.Timber;

public final class HttpLoggingInterceptor implements Interceptor {

	/**
	 * Levels build on one another: BASIC logs the request and response lines, HEADERS adds all
	 * headers, and BODY adds the request and response bodies.
	 */
	public enum Level {
		NONE,
		BASIC,
		HEADERS,
		BODY
	}

	public interface Logger {
		void log(String message);

		Logger DEFAULT = message -> Timber.tag("HTTP").d(message);
	}

	private final Logger logger;

	/**
	 * Volatile so that a setLevel call from another thread is seen by later requests.
	 */
	private volatile Level level = Level.NONE;

	public HttpLoggingInterceptor() {
		this(Logger.DEFAULT);
	}

	public HttpLoggingInterceptor(Logger logger) {
		this.logger = logger;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		// Read once so that a level change during this call cannot mix two levels in one log.
		Level level = this.level;

		Request request = chain.request();
		if (level == Level.NONE) {
			return chain.proceed(request);
		}

		boolean logBody = level == Level.BODY;
		boolean logHeaders = logBody || level == Level.HEADERS;

		RequestBody requestBody = request.body();
		boolean hasRequestBody = requestBody != null;

		Connection connection = chain.connection();
		// Without a connection, as for an application interceptor, HTTP/1.1 is assumed.
		Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
		String requestStartMessage = "--> " + request.method() + ' ' + requestPath(request.url()) + ' ' + protocol(protocol);

		if (!logHeaders && hasRequestBody) {
			requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
		}
		logger.log(requestStartMessage);

		if (logHeaders) {
			Headers headers = request.headers();
			int headersSize = headers.size();
			for (int i = 0; i < headersSize; i++) {
				String name = headers.name(i);
				// Request Authorization values are replaced so that credentials are not logged.
				// Response headers further down are logged unfiltered.
				logger.log(name + ": " + ("Authorization".equalsIgnoreCase(name) ? "<redacted>" : headers.value(i)));
			}

			if (!logBody || !hasRequestBody) {
				String requestEndMessage = "--> END " + request.method();
				if (logBody && hasRequestBody) {
					requestEndMessage += " (" + requestBody.contentLength() + "-byte body)";
				}
				logger.log(requestEndMessage);
			} else {
				// The request body is written into a buffer and logged as UTF-8 text, whatever its
				// content type says.
				Buffer buffer = new Buffer();
				requestBody.writeTo(buffer);

				MediaType contentType = requestBody.contentType();
				if (contentType != null) {
					contentType.charset(Constants.UTF_8);
				}
				logger.log("");
				logger.log(buffer.readString(Constants.UTF_8));

				String requestEndMessage = "--> END " + request.method();
				if (logBody && hasRequestBody) {
					requestEndMessage += " (" + requestBody.contentLength() + "-byte body)";
				}
				logger.log(requestEndMessage);
			}
		}

		long startNs = System.nanoTime();
		Response response = chain.proceed(request);
		long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

		ResponseBody responseBody = response.body();
		logger.log("<-- " + protocol(response.protocol()) + ' ' + response.code() + ' ' + response.message()
				+ " (" + tookMs + "ms" + (!logHeaders ? ", " + responseBody.contentLength() + "-byte body" : "") + ')');

		if (logHeaders) {
			Headers headers = response.headers();
			int headersSize = headers.size();
			for (int i = 0; i < headersSize; i++) {
				logger.log(headers.name(i) + ": " + headers.value(i));
			}

			if (!logBody) {
				logger.log("<-- END HTTP");
			} else {
				Buffer buffer = new Buffer();
				BufferedSource source = responseBody.source();
				source.readAll(buffer);

				MediaType contentType = responseBody.contentType();
				if (contentType != null) {
					contentType.charset(Constants.UTF_8);
				}

				// A body of unknown (-1) or zero length is still buffered and passed on, just not
				// printed. The clone keeps the buffer readable for the new body.
				if (responseBody.contentLength() > 0) {
					logger.log("");
					logger.log(buffer.clone().readString(Constants.UTF_8));
				}

				// The original body has been consumed, so hand on a copy of the buffered bytes
				ResponseBody nicerBody = ResponseBody.create(contentType, responseBody.contentLength(), buffer);
				response = response.newBuilder().body(nicerBody).build();

				logger.log("<-- END HTTP" + (logBody ? " (" + responseBody.contentLength() + "-byte body)" : ""));
			}
		}

		return response;
	}


	private static String protocol(Protocol protocol) {
		// Every protocol other than HTTP/1.0, HTTP/2 included, is printed as HTTP/1.1.
		return protocol == Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1";
	}

	/**
	 * Example: path /a/b with query x=1 gives /a/b?x=1. Without a query, only the path is
	 * returned.
	 */
	private static String requestPath(HttpUrl url) {
		String path = url.encodedPath();
		String query = url.encodedQuery();
		return query != null ? (path + '?' + query) : path;
	}
}
