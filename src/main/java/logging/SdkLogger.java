/*
 * One shared logger whose i method writes info-level messages to the Android log under a fixed
 * tag.
 */
package logging;

import android.util.Log;

public final class SdkLogger {
    private static final SdkLogger LOGGER = new SdkLogger();

    private SdkLogger() {
    }

    public static SdkLogger getLogger() {
        return LOGGER;
    }

    public void i(String message) {
        Log.i("SdkLogger", message);
    }
}
