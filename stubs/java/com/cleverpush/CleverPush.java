// Stand-in for the CleverPush SDK's CleverPush (not served by any registry): a plain topics dialog, choices kept in SharedPreferences.
package com.cleverpush;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

/** No push service behind it: only the chosen topics are stored on the device. */
public class CleverPush {
    private static final String PREFERENCES = "cleverpush_topics";
    private static final String KEY_TOPICS = "subscribed_topics";
    /**
     * The dialog always lists these three fixed topics, unlike CleverPush, whose topics dialog
     * lists the topics configured for the channel.
     */
    private static final String[] TOPICS = {"Neue Ausgaben", "Sonderhefte", "News"};

    private final SharedPreferences preferences;

    private CleverPush(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** All state is in the preferences, so a fresh instance serves as well as a shared one. */
    public static CleverPush getInstance(Context context) {
        return new CleverPush(context);
    }

    /** Lists the topics with checkboxes; OK stores the ticked ones. */
    public void showTopicsDialog(Context context, DialogInterface.OnDismissListener dismissListener, int themeResId) {
        final Set<String> chosen = new HashSet<>(preferences.getStringSet(KEY_TOPICS, new HashSet<>()));
        boolean[] checked = new boolean[TOPICS.length];
        for (int i = 0; i < TOPICS.length; i++) {
            checked[i] = chosen.contains(TOPICS[i]);
        }
        new AlertDialog.Builder(context, themeResId)
                .setTitle("Themen")
                .setMultiChoiceItems(TOPICS, checked, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        chosen.add(TOPICS[which]);
                    } else {
                        chosen.remove(TOPICS[which]);
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> preferences.edit().putStringSet(KEY_TOPICS, chosen).apply())
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dismissListener)
                .show();
    }
}
