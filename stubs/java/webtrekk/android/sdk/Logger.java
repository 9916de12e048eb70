// Stand-in for the Webtrekk SDK's Logger (not served by any registry): only its level names.
package webtrekk.android.sdk;

public class Logger {
    public enum Level {
        BASIC
    }
}
