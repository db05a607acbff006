/*
 * Checks under Robolectric how ScreenConfig derives its size bucket, tablet flag, half screen
 * width and layout width from the device configuration. It also checks that ThemeContextWrapper
 * applies a given theme or a light fallback and hands out a layout inflater of its own. Qualifier
 * strings set the simulated screen for each call or for each test.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenConfigTest {

    private static int bucket(String qualifiers) {
        // setQualifiers changes the configuration of the shared application, so each call sees the
        // new width.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return ScreenConfig.create(RuntimeEnvironment.getApplication()).getScreenSizeQualifier();
    }

    @Test
    public void sizeBucketFollowsScreenWidth() {
        // A width of 320dp gives bucket 2, 411 gives 3, 540 gives 4 and 800 gives 5, so each cut
        // point lies between two of these widths.
        assertEquals(2, bucket("w320dp-h640dp"));
        assertEquals(3, bucket("w411dp-h800dp"));
        assertEquals(4, bucket("w540dp-h960dp"));
        assertEquals(5, bucket("w800dp-h1280dp"));
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp-mdpi")
    public void phoneCapsLayoutWidthAndHalvesScreen() {
        // The light AppCompat theme, which a wrapper without a theme id applies, gives the action bar style.
        ScreenConfig config = ScreenConfig.create(new ThemeContextWrapper(RuntimeEnvironment.getApplication(), 0));
        assertFalse(config.isTablet());
        // Half of the 411dp width, rounded down: 411 / 2 = 205, and at mdpi one dp equals one
        // pixel.
        assertEquals(205, config.getHalfScreenWidth());
        // The action bar's 56dp height is capped by the stacked maximum of 48dp.
        assertEquals(48, config.getLayoutWidth());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void wideLandscapeKeepsActionBarHeight() {
        ScreenConfig config = ScreenConfig.create(new ThemeContextWrapper(RuntimeEnvironment.getApplication(), 0));
        assertTrue(config.isTablet());
        // On this 1280dp-wide landscape screen the expected layout width is the full 64dp.
        assertEquals(64, config.getLayoutWidth());
    }

    @Test
    public void themeWrapperAppliesItsThemeAndOwnsItsInflater() {
        Context app = RuntimeEnvironment.getApplication();
        ThemeContextWrapper dark = new ThemeContextWrapper(app, androidx.appcompat.R.style.Theme_AppCompat);
        ThemeContextWrapper fallback = new ThemeContextWrapper(app, 0);
        assertFalse(isLight(dark));
        // Without a theme id the light AppCompat theme is used.
        assertTrue(isLight(fallback));
        LayoutInflater inflater = LayoutInflater.from(dark);
        // LayoutInflater.from asks the context for its inflater service, so these checks show the
        // wrapper answers with an inflater bound to itself, the same one on each lookup and not
        // the application's.
        assertSame(dark, inflater.getContext());
        assertSame(inflater, LayoutInflater.from(dark));
        assertNotSame(LayoutInflater.from(app), inflater);
    }

    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a boolean whose data is nonzero when it is true.
        return value.data != 0;
    }
}
