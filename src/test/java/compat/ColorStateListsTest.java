/*
 * Loads resources through ColorStateLists under Robolectric. A selector colour must come back
 * stateful, a plain colour must come back as a one-colour list with its ARGB value, and a drawable
 * resource must come back non-null with an intrinsic width of 24 at the default density.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zalvanix.communicativ.R;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListsTest {

    @Test
    public void loadsSelectorsPlainColoursAndDrawables() {
        Context context = RuntimeEnvironment.getApplication();
        // The AppCompat primary text colour is a selector with per-state entries, which is why the
        // list reports itself stateful.
        ColorStateList selector = ColorStateLists.loadColorStateList(context, androidx.appcompat.R.color.abc_primary_text_material_light);
        assertTrue(selector.isStateful());
        // A plain colour resource gives a list that holds one colour for all states.
        ColorStateList plain = ColorStateLists.loadColorStateList(context, R.color.call_active);
        assertFalse(plain.isStateful());
        assertEquals(0xFF2E7D32, plain.getDefaultColor());
        Drawable drawable = ColorStateLists.loadDrawable(context, R.drawable.ic_pause_white_24dp);
        assertNotNull(drawable);
        assertEquals(24, drawable.getIntrinsicWidth());
    }
}
