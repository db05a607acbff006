/*
 * Holds SRC_IN as the package's default PorterDuff tint mode; the class cannot be instantiated.
 */
package tint;

import android.graphics.PorterDuff;

final class TintDefaults {
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    private TintDefaults() {
    }
}
