/*
 * Checks two tint helpers under Robolectric: ViewTintUtils.setTint on a TextView, and how
 * TintConstantState builds a tinted drawable from a stored base state.
 */
package tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintTest {

    @Test
    public void setTintColoursTheText() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        ViewTintUtils.setTint(view, Color.RED);
        assertEquals(Color.RED, view.getCurrentTextColor());
    }

    @Test
    public void newDrawableWrapsACopyAndSharesTheState() {
        ColorDrawable base = new ColorDrawable(Color.BLUE);
        // A state built from null starts with the default tint mode; its base state and tint list
        // are then filled in by hand.
        TintConstantState state = new TintConstantState(null);
        assertEquals(TintDefaults.DEFAULT_TINT_MODE, state.tintMode);
        state.drawableState = base.getConstantState();
        state.tintList = ColorStateList.valueOf(Color.RED);
        // newDrawable must return a DrawableWrapper whose constant state is this same object. It
        // wraps a fresh ColorDrawable built from the base state rather than the original instance,
        // and that drawable is still blue.
        Drawable drawable = state.newDrawable(RuntimeEnvironment.getApplication().getResources());
        assertSame(state, drawable.getConstantState());
        Drawable wrapped = ((DrawableWrapper) drawable).getDrawable();
        assertTrue(wrapped instanceof ColorDrawable);
        assertNotSame(base, wrapped);
        assertEquals(Color.BLUE, ((ColorDrawable) wrapped).getColor());
    }
}
