package random;

import java.util.Random;

/**
 * A Random2 whose bits come from the java.util.Random that getImpl returns.
 */
public abstract class RandomBase extends Random2 {
    public abstract Random getImpl();

    @Override
    public int nextBits() {
        // Each call asks getImpl again and takes one full 32-bit nextInt.
        return getImpl().nextInt();
    }
}
