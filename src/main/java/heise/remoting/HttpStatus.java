/*
 * Decides whether a status code counts as success for callers that keep stored copies.
 */
package heise.remoting;

import java.net.HttpURLConnection;

public class HttpStatus {

    /**
     * 2xx, and 304 ("not modified": the stored copy is current).
     */
    public static boolean isSuccess(int code) {
        // For example, 204 and 304 pass, while 302 and 404 do not.
        return code >= 200 && code < 300 || code == HttpURLConnection.HTTP_NOT_MODIFIED;
    }
}
