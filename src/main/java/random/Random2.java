package random;

import java.io.Serializable;

import platform.PlatformSupport;

/**
 * Base class for random number generators.
 */
public abstract class Random2 {
    public abstract int nextBits();

    /**
     * Shared instance that delegates to the default implementation.
     */
    public static final Companion Companion = new Companion();
    /**
     * Serializable singleton that forwards every call to the platform default, so callers can use
     * Random2.Companion as a generator.
     */
    public static final class Companion extends Random2 implements Serializable {
        private Companion() {
        }

        @Override
        public int nextBits(){
            return Random2.getDefaultImpl().nextBits();
        }

    }
    /**
     * The default implementation supplied by the platform.
     */
    private static final Random2 defaultImpl = PlatformSupport.IMPLEMENTATION.defaultRandom();

    public static Random2 getDefaultImpl() {
        return Random2.defaultImpl;
    }
}
