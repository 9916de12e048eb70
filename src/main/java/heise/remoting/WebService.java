/*
 * Sends every request for the app's server through two Retrofit interfaces built on one shared
 * OkHttpClient: Api converts JSON with Jackson, and FeedApi converts the XML feeds. A single
 * instance, created lazily from the application context, owns both. The public methods map plain
 * arguments onto Retrofit calls and run them synchronously. The returned Response is not checked
 * here, so callers inspect the status, read body() on success and pass errorBody() to
 * convertErrorBody otherwise. Only the calls that load startup data accept a slow-connection
 * timeout.
 */
package heise.remoting;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.model.json.BaseStructure;
import heise.model.json.Bookmark;
import heise.model.json.ContentPage;
import heise.model.json.IssueMeta;
import heise.model.json.ResponseStatus;
import heise.model.json.StreamPage;
import heise.model.json.UselessResult;
import heise.model.json.VideoInfo;
import heise.model.json.wrapper.BookmarkTokenWrapper;
import heise.model.json.wrapper.BookmarkWrapper;
import heise.model.json.wrapper.IssueWrapper;
import heise.model.json.wrapper.KioskWrapper;
import heise.model.json.wrapper.SearchWrapper;
import heise.model.json.wrapper.SetupWrapper;
import heise.model.xml.wrapper.NotificationsWrapper;
import heise.model.xml.wrapper.PromotionWrapper;
import heise.utils.Preferences;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import timber.log.Timber;

/**
 * Synchronous client of the app's server (Constants.BASE_URL). Every call runs on the caller's
 * thread and may throw IOException.
 *
 * Requests, relative to BASE_URL. Every request to BASE_URL carries the Basic app credentials
 * (as DownloadHttpClient) and the query parameters udid, geraetetyp (phone|tablet), os (android),
 * device_name, client (ch) and store (google). "etag" goes out as If-None-Match when known.
 * lesertyp is "abonnent" for subscribers, else "einzelheft". benutzer/passwort are "" without
 * an account.
 * <pre>
 * GET  setup?lesertyp=                                  -> {"setup": Setup}
 * POST kiosk?lesertyp=        form benutzer, passwort   -> {"kiosk": Kiosk}
 * POST issues                 form benutzer, passwort   -> {"is_subscriber": 0|1, "issues": [Issue]}
 * GET  feed/notifications?lesertyp=                     -> XML &lt;feed&gt;&lt;entry&gt;Notification...&lt;/feed&gt;
 * GET  feed/promotion?lesertyp=                         -> XML &lt;feed&gt;&lt;entry&gt;Promotion...&lt;/feed&gt;
 * GET  metadata?heft_id=&amp;token=                         -> IssueMeta
 * POST feedback               form name, email, empfaenger, nachricht -> {}
 * POST dvd                    form email, token         -> {}
 * POST bookmarks/token        form benutzer, passwort   -> {"bookmark_token": String}
 * GET  bookmarks?benutzer=&amp;bookmark_token=              -> {"bookmarks": [Bookmark]}
 * POST bookmarks/sync?benutzer=&amp;bookmark_token=         JSON body [Bookmark] -> {"bookmarks": [Bookmark]}
 * GET  search?suchbegriff=&amp;offset=&amp;anzahl=[&amp;heft_id=..]   -> {"results": {"trefferliste": [SearchResult]}}
 * POST purchase/verify        form purchase, signatur, benutzer, passwort -> as issues
 * GET  video?container=&amp;sequenz=&amp;hd=&amp;signature=         -> VideoInfo
 * GET  {absolute url}  base structure (Kiosk.online_content_url), content and stream pages
 * </pre>
 * Errors answer with a JSON body {"error": "...", "message": "..."} (see convertErrorBody).
 */
public class WebService {
    /**
     * A Basic auth header value computed once; the interceptor adds it to every request whose URL
     * starts with BASE_URL.
     */
    private static final String AUTH_CREDENTIALS = Credentials.basic("android", "PASSWORD_PLACEHOLDER");

    /**
     * Set by the first getInstance call and returned for every later one.
     */
    private static WebService instance;

    /**
     * Shared by the JSON converter and convertErrorBody, so success bodies and error bodies are
     * read with the same mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final Api api;
    private final FeedApi feedApi;

    interface Api {
        @GET("setup")
        Call<SetupWrapper> getSetup(@Query("lesertyp") String readerType,
                                    @Header("If-None-Match") String etag);

        @FormUrlEncoded
        @POST("kiosk")
        Call<KioskWrapper> getKiosk(@Query("lesertyp") String readerType,
                                    @Field("benutzer") String username,
                                    @Field("passwort") String password,
                                    @Header("If-None-Match") String etag);

        @FormUrlEncoded
        @POST("issues")
        Call<IssueWrapper> getIssues(@Field("benutzer") String username,
                                     @Field("passwort") String password,
                                     @Header("If-None-Match") String etag);

        @GET
        Call<BaseStructure> getBaseStructure(@Url String url);

        @GET("metadata")
        Call<IssueMeta> getIssueMeta(@Query("heft_id") String issueId, @Query("token") String token);

        @FormUrlEncoded
        @POST("feedback")
        Call<UselessResult> sendFeedback(@Field("name") String name,
                                         @Field("email") String email,
                                         @Field("empfaenger") String recipient,
                                         @Field("nachricht") String message);

        @FormUrlEncoded
        @POST("dvd")
        Call<UselessResult> requestDvdLink(@Field("email") String email, @Field("token") String pdfToken);

        @FormUrlEncoded
        @POST("bookmarks/token")
        Call<BookmarkTokenWrapper> getBookmarkToken(@Field("benutzer") String username,
                                                    @Field("passwort") String password);

        /**
         * Jackson serializes the list into the JSON request body, so benutzer and the token go in
         * the query here, unlike in the form posts.
         */
        @POST("bookmarks/sync")
        Call<BookmarkWrapper> syncBookmarks(@Query("benutzer") String username,
                                            @Query("bookmark_token") String bookmarkToken,
                                            @Body List<Bookmark> bookmarks,
                                            @Header("If-None-Match") String etag);

        @GET("bookmarks")
        Call<BookmarkWrapper> getBookmarks(@Query("benutzer") String username,
                                           @Query("bookmark_token") String bookmarkToken,
                                           @Header("If-None-Match") String etag);

        /**
         * A List for heft_id produces one parameter per element, and a null list produces none.
         */
        @GET("search")
        Call<SearchWrapper> search(@Query("heft_id") List<String> issueIds,
                                   @Query("suchbegriff") String query,
                                   @Query("offset") int offset,
                                   @Query("anzahl") int count);

        @FormUrlEncoded
        @POST("purchase/verify")
        Call<IssueWrapper> verifyGooglePurchase(@Field("purchase") String purchaseOriginalJson,
                                                @Field("signatur") String signature,
                                                @Field("benutzer") String username,
                                                @Field("passwort") String password);

        @GET("video")
        Call<VideoInfo> getVideoInfo(@Query("container") String container,
                                     @Query("sequenz") String sequence,
                                     @Query("hd") int hd,
                                     @Query("signature") String signature);

        @GET
        Call<ContentPage> getContentPage(@Url String url);

        @GET
        Call<StreamPage> getStreamPage(@Url String url);
    }

    // The feeds are XML, so they go through a second Retrofit with the Simple XML converter.
    interface FeedApi {
        @GET("feed/notifications")
        Call<NotificationsWrapper> getNotifications(@Query("lesertyp") String readerType);

        @GET("feed/promotion")
        Call<PromotionWrapper> getPromotion(@Query("lesertyp") String readerType);
    }

    /**
     * Only the first context matters: later calls ignore the argument, so null is accepted once
     * the instance exists. The application context is kept instead of the caller's, so no activity
     * is held.
     */
    public static WebService getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            instance = new WebService(context.getApplicationContext());
        }
        return instance;
    }

    private WebService(final Context context) {
        // Read once at construction, so the device type sent with requests never changes
        // afterwards.
        final String deviceType = context.getResources().getBoolean(R.bool.is_phone)
                ? Constants.DEVICE_TYPE_PHONE : Constants.DEVICE_TYPE_TABLET;

        // Added after the rewriting interceptor, so it receives requests with the device
        // parameters and credentials already in place.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Only the app's own server gets the app credentials and the device data.
                    if (!request.url().toString().startsWith(Constants.BASE_URL)) {
                        return chain.proceed(request);
                    }
                    // addQueryParameter appends after the parameters Retrofit already set, so a
                    // setup request keeps lesertyp first and then gains udid, geraetetyp and the
                    // rest. The udid is looked up again for every request.
                    HttpUrl url = request.url().newBuilder()
                            .addQueryParameter("udid", Preferences.getInstance(context).getUniqueDeviceId(context))
                            .addQueryParameter("geraetetyp", deviceType)
                            .addQueryParameter("os", Constants.OS_ANDROID)
                            .addQueryParameter("device_name", Constants.DEVICE_NAME)
                            .addQueryParameter("client", Constants.CLIENT_MAGAZINE_MAKE)
                            .addQueryParameter("store", Constants.CLIENT_STORE_GOOGLE)
                            .build();
                    // header replaces any Authorization header the request already had rather than
                    // adding a second one.
                    return chain.proceed(request.newBuilder()
                            .url(url)
                            .header("Authorization", AUTH_CREDENTIALS)
                            .build());
                })
                .addInterceptor(loggingInterceptor)
                .build();

        // Both Retrofit instances share this client, so the feed requests receive the same
        // parameters and credentials as the JSON calls.
        api = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(Api.class);

        // The non-strict converter skips XML elements that the model classes do not declare.
        feedApi = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict())
                .build()
                .create(FeedApi.class);
    }

    /**
     * For example, true gives READER_TYPE_SUBSCRIBER, which is sent as lesertyp.
     */
    private static String readerType(boolean isSubscriber) {
        return isSubscriber ? Constants.READER_TYPE_SUBSCRIBER : Constants.READER_TYPE_SINGLE;
    }

    /**
     * A timeout above 0 (ms) limits the whole call, so a slow connection gives up early and the
     * caller falls back to its stored data.
     */
    private static <T> Response<T> execute(Call<T> call, long slowConnectionTimeout) throws IOException {
        // A value of 0 or below leaves only the client's default timeouts in force. For example,
        // 3000 aborts the call after 3 s in total, even while bytes are still arriving, and
        // execute then throws an IOException.
        if (slowConnectionTimeout > 0) {
            call.timeout().timeout(slowConnectionTimeout, TimeUnit.MILLISECONDS);
        }
        // Runs on the calling thread. A non-2xx answer does not throw; it comes back as a Response
        // carrying errorBody. A 304 lands there as well, which is why HttpStatus.isSuccess lists
        // it separately.
        return call.execute();
    }

    public Response<SetupWrapper> getSetup(boolean isSubscriber, String etag, long slowConnectionTimeout) throws IOException {
        // An etag from an earlier answer lets the server reply 304 when the setup is unchanged.
        return execute(api.getSetup(readerType(isSubscriber), etag), slowConnectionTimeout);
    }

    public Response<KioskWrapper> getKiosk(boolean isSubscriber, String username, String password, String etag,
                                           long slowConnectionTimeout) throws IOException {
        return execute(api.getKiosk(readerType(isSubscriber), username, password, etag), slowConnectionTimeout);
    }

    public Response<IssueWrapper> getIssues(String username, String password, String etag,
                                            long slowConnectionTimeout) throws IOException {
        return execute(api.getIssues(username, password, etag), slowConnectionTimeout);
    }

    public Response<NotificationsWrapper> getNotifications(boolean isSubscriber, long slowConnectionTimeout) throws IOException {
        return execute(feedApi.getNotifications(readerType(isSubscriber)), slowConnectionTimeout);
    }

    public Response<BaseStructure> getBaseStructure(String url) throws IOException {
        // Has no slow-connection timeout, so it waits as long as the client's defaults allow; the
        // same holds for every call below.
        return api.getBaseStructure(url).execute();
    }

    public Response<PromotionWrapper> getPromotion(boolean isSubscriber, long slowConnectionTimeout) throws IOException {
        return execute(feedApi.getPromotion(readerType(isSubscriber)), slowConnectionTimeout);
    }

    public Response<IssueMeta> getIssueMeta(String issueId, String token) throws IOException {
        return api.getIssueMeta(issueId, token).execute();
    }

    public Response<UselessResult> sendFeedback(String name, String email, String recipient, String message) throws IOException {
        return api.sendFeedback(name, email, recipient, message).execute();
    }

    public Response<UselessResult> requestDvdLink(String email, String pdfToken) throws IOException {
        return api.requestDvdLink(email, pdfToken).execute();
    }

    public Response<BookmarkTokenWrapper> getBookmarkToken(String username, String password) throws IOException {
        return api.getBookmarkToken(username, password).execute();
    }

    public Response<BookmarkWrapper> syncBookmarks(String username, String bookmarkToken, List<Bookmark> bookmarks,
                                                   String etag) throws IOException {
        // Sends the local bookmarks and receives the server's list; with a known etag the server
        // can answer 304 instead.
        return api.syncBookmarks(username, bookmarkToken, bookmarks, etag).execute();
    }

    public Response<BookmarkWrapper> getBookmarks(String username, String bookmarkToken, String etag) throws IOException {
        return api.getBookmarks(username, bookmarkToken, etag).execute();
    }

    public Response<SearchWrapper> search(String query, int offset, int count) throws IOException {
        // Passing null ids leaves out heft_id, so the search is not limited to particular issues.
        return api.search(null, query, offset, count).execute();
    }

    /**
     * Limits the search to the given issues (one heft_id parameter each).
     */
    public Response<SearchWrapper> search(List<String> issueIds, String query, int offset, int count) throws IOException {
        return api.search(issueIds, query, offset, count).execute();
    }

    public Response<IssueWrapper> verifyGooglePurchase(String purchaseOriginalJson, String signature,
                                                       String username, String password) throws IOException {
        // The purchase JSON and its signature are posted unchanged as form fields together with
        // the account data.
        return api.verifyGooglePurchase(purchaseOriginalJson, signature, username, password).execute();
    }

    public Response<VideoInfo> getVideoInfo(String container, String sequence, int hd, String signature) throws IOException {
        return api.getVideoInfo(container, sequence, hd, signature).execute();
    }

    public Response<ContentPage> getContentPage(String url) throws IOException {
        return api.getContentPage(url).execute();
    }

    public Response<StreamPage> getStreamPage(String url) throws IOException {
        return api.getStreamPage(url).execute();
    }

    /**
     * Reads the server's error object. Never null: a missing, empty (e.g. of a 304) or unreadable
     * body gives an empty status, whose code the caller sets.
     */
    public ResponseStatus convertErrorBody(ResponseBody errorBody) {
        // A response without an error body yields an empty status.
        if (errorBody == null) {
            return new ResponseStatus();
        }
        try {
            // string() reads the whole body and closes it, so the same body cannot be read a
            // second time.
            String body = errorBody.string();
            // Blank bodies skip Jackson entirely and fall through to the empty status.
            if (!TextUtils.isEmpty(body.trim())) {
                // Jackson reports malformed JSON as an IOException, so such a body ends in the
                // catch below instead of escaping.
                return mapper.readValue(body, ResponseStatus.class);
            }
        } catch (IOException e) {
            Timber.w(e, "Unreadable error body");
        }
        // Reached for blank and unreadable bodies alike; the code stays 0 until the caller sets
        // it.
        return new ResponseStatus();
    }
}
