package tint;

import android.graphics.PorterDuff;

final class RequestParam {
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    private RequestParam() {
    }
}
