package tint;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws a new copy of the state's wrapped drawable, tinted with the state's tint list and mode.
 */
final class TintDrawable extends DrawableWrapper {
    private final TintConstantState state;

    TintDrawable(TintConstantState state, Resources res) {
        // With no drawable state the wrapper starts with nothing to draw; otherwise each instance
        // wraps a drawable of its own.
        super(state.hasDrawableState() ? state.drawableState.newDrawable(res) : null);
        this.state = state;
        setTintList(state.tintList);
        setTintMode(state.tintMode);
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        return state;
    }
}
