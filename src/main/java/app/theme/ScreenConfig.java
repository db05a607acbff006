/*
 * Reads display metrics and resources from a Context to answer layout questions: a screen-size
 * bucket, half the screen width in pixels, the width of stacked tabs, the action bar height, and
 * whether tabs are embedded. Every call reads the context's current resources rather than a cached
 * copy, so answers follow configuration changes.
 */
package app.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.appcompat.R;

public class ScreenConfig {
    private Context context;

    private ScreenConfig(Context context) {
        this.context = context;
    }
  
    public static ScreenConfig create(Context context) {
        return new ScreenConfig(context);
    }

  public boolean isTargetSdkBelow14() {
        ApplicationInfo appInfo = context.getApplicationInfo();
        return appInfo.targetSdkVersion < 14;
    }

    public int getHalfScreenWidth() {
        // Integer division rounds down, so a 1081-pixel-wide display gives 540.
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Buckets the screen by dp size, from 5 down to 2. Smallest width or width above 600 gives 5.
     * A width of at least 500 gives 4. A width of at least 360 gives 3, and anything narrower
     * gives 2. For example, a 411dp-wide phone gives 3, and a 320dp-wide one gives 2.
     */
    public int getScreenSizeQualifier() {
        Configuration configuration = context.getResources().getConfiguration();
        int smallestScreenWidthDp;
        int screenWidthDp;
        int screenHeightDp;
        smallestScreenWidthDp = configuration.smallestScreenWidthDp;
        screenWidthDp = configuration.screenWidthDp;
        screenHeightDp = configuration.screenHeightDp;

        if (smallestScreenWidthDp > 600 || screenWidthDp > 600 ||
                (screenWidthDp > 960 && screenHeightDp > 720) ||
                (screenWidthDp > 720 && screenHeightDp > 960))
            return 5;
        else if (screenWidthDp >= 500 || (screenWidthDp > 640 && screenHeightDp > 480) ||
                (screenWidthDp > 480 && screenHeightDp > 640))
            return 4;
        else if (screenWidthDp >= 360)
            return 3;
        else
            return 2;
    }

    public int getPanelDimension() {
        Resources res = context.getResources();
        return res.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    /**
     * Reads the height attribute of the action bar style. When tabs are not embedded, the value is
     * capped at the stacked tab maximum height. The TypedArray must be recycled once the value has
     * been read.
     */
    public int getLayoutWidth() {
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        int nominalWidth = a.getLayoutDimension(R.styleable.ActionBar_height, 0);
        Resources res = context.getResources();
        if (!isTablet()) {
            nominalWidth = Math.min(nominalWidth, res.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
        }
        a.recycle();
        return nominalWidth;
    }

    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.abc_action_bar_embed_tabs);
    }

    public boolean supportsCustomTheme() {
        // Returns true for every context.
        return true;
    }
}
