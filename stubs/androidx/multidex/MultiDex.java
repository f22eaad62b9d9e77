/*
 * Stand-in for androidx.multidex (an AAR): the JVM host loads every class from the class path, so
 * there are no secondary dex files to install.
 */
package androidx.multidex;

import android.content.Context;
import android.util.Log;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        Log.i("MultiDex", "install: no secondary dex files on this host");
    }
}
