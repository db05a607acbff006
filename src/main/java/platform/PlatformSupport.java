/*
 * Hands out one shared instance whose defaultRandom builds a new PlatformRandom on every call.
 */
package platform;

import random.PlatformRandom;
import random.Random2;

public final class PlatformSupport {
    public static final PlatformSupport IMPLEMENTATION = new PlatformSupport();

    private PlatformSupport() {
    }

    public Random2 defaultRandom() {
        return new PlatformRandom();
    }
}
