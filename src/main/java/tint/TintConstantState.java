/*
 * Holds the state shared by TintDrawable instances: the wrapped drawable's constant state, the
 * tint list, the tint mode and the configuration flags. newDrawable builds each new TintDrawable
 * from this object, passing optional Resources.
 */
package tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;

final class TintConstantState extends ConstantState {

    int baseChangingConfigurations;
    ConstantState drawableState;
    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = TintDefaults.DEFAULT_TINT_MODE;

    /**
     * A null source keeps the defaults: no wrapped state, no tint list, and
     * TintDefaults.DEFAULT_TINT_MODE. Otherwise the fields are copied by reference.
     */
    TintConstantState(TintConstantState state) {
        if (state != null) {
            baseChangingConfigurations = state.baseChangingConfigurations;
            drawableState = state.drawableState;
            tintList = state.tintList;
            tintMode = state.tintMode;
        }
    }

    boolean hasDrawableState() {
        return drawableState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines its own flags with the wrapped state's flags by OR; with no wrapped state only
        // baseChangingConfigurations is returned.
        return baseChangingConfigurations | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        // Delegates with null Resources.
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        return new TintDrawable(this, res);
    }

}
