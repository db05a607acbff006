package tint;

import android.widget.TextView;

public final class ViewTintUtils {
    private ViewTintUtils() {
    }

    /**
     * Shows the text in the given colour.
     */
    public static void setTint(TextView view, int color) {
        // Only the text colour changes; compound drawables and the background keep theirs.
        view.setTextColor(color);
    }
}
