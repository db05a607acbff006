package random;

import java.util.Random;

/**
 * One java.util.Random for each thread.
 */
final class ImplStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        // ThreadLocal calls this once per thread, on that thread's first get.
        return new Random();
    }
}
