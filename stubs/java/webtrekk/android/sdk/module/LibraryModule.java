// Stand-in for the Webtrekk SDK's LibraryModule (not served by any registry): holds the "initializer" flag the app resets by reflection.
package webtrekk.android.sdk.module;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LibraryModule {
    public static final LibraryModule INSTANCE = new LibraryModule();

    /** Whether the SDK was set up; set(false) lets a later init start afresh. */
    private final AtomicBoolean initializer = new AtomicBoolean();

    private LibraryModule() {
    }
}
