/*
 * Static helpers for opening links and system screens, hiding the soft keyboard, starting the
 * purchase screen and building a Basic authorization header; none of them keep state.
 */
package heise.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import heise.activity.BuyIssueActivity;
import heise.model.json.Issue;

import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class Utils {

    /**
     * Opens the url in the browser (or whichever app handles it).
     */
    public static void openExternalLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as the application context, needs
        // a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A link that no app can open is logged and otherwise ignored.
            Timber.w(e, "No app to open %s", url);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token the input
            // method needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The system screen with this app's notification settings.
     */
    public static Intent getNotificationSettingsIntent(Context context) {
        Intent intent;
        // The per-app notification settings screen exists from Android O on. Earlier versions get
        // the app's details screen, reached through a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        return intent;
    }

    public static void startBuyIssueActivity(Context context, Issue issue) {
        // Only the issue id is passed on; issue must be non-null.
        context.startActivity(BuyIssueActivity.createIntent(context, issue.getId()));
    }

    /**
     * Value for an Authorization header: "Basic " + base64("user:password").
     */
    public static String getBaseEncodedCredentials(String user, String password) {
        String credentials = user + ":" + password;
        // NO_WRAP keeps the encoding on one line, as a header value needs. For example, user "a"
        // and password "b" give "Basic YTpi".
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
