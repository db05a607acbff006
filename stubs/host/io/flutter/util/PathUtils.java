// Stand-in for the Flutter engine's PathUtils: the app's private "flutter" folder, where the
// Flutter side keeps its files.
package io.flutter.util;

import android.content.Context;

public final class PathUtils {
    private PathUtils() {
    }

    public static String getDataDirectory(Context context) {
        return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
    }
}
