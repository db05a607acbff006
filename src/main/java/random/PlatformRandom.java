package random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

/**
 * Random backed by the java.util.Random held in implStorage.
 */
public final class PlatformRandom extends RandomBase {
    private final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getImpl() {
        Object impl = implStorage.get();
        // Fails fast with a named message if the storage yields null, before the cast.
        Intrinsics.checkNotNullExpressionValue(impl, "implStorage.get()");
        return (Random) impl;
    }
}
