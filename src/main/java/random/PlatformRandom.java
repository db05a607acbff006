/*
 * Returns the Random held by its own ImplStorage as RandomBase's implementation.
 */
package random;

import java.util.Random;

public final class PlatformRandom extends RandomBase {
    private final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getImpl() {
        return implStorage.get();
    }
}
