/*
 * Checks that random bits come from a java.util.Random kept per thread. Seeding the current
 * thread's instance with 42 makes both Random2.Companion.nextBits and PlatformRandom.nextBits
 * follow the sequence of a new Random(42). getImpl returns the same instance on one thread and a
 * different one on another thread.
 */
package random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RandomTest {

    @Test
    public void companionDrawsFromTheThreadsPlatformRandom() {
        PlatformRandom platform = (PlatformRandom) Random2.getDefaultImpl();
        platform.getImpl().setSeed(42);
        Random expected = new Random(42);
        // The companion takes the first value of the sequence and the platform call takes the
        // second, which shows that both draw from the one seeded instance.
        assertEquals(expected.nextInt(), Random2.Companion.nextBits());
        assertEquals(expected.nextInt(), platform.nextBits());
    }

    @Test
    public void eachThreadHasItsOwnRandom() throws InterruptedException {
        PlatformRandom platform = new PlatformRandom();
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(platform.getImpl()));
        thread.start();
        thread.join();
        assertSame(platform.getImpl(), platform.getImpl());
        assertNotSame(platform.getImpl(), other.get());
    }
}
