package common;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The id of the app's resource of that name and type, or 0 when there is none.
     */
    public static int getIdentifier(Context context, String name, String type) {
        // Looks only in this app's own package; a name from any other gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
