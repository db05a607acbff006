/*
 * Checks that the manifest's application object provides a repository and tracks whether the
 * process is in the background. The test installs the process lifecycle owner through the androidx
 * startup provider, then moves one activity from resumed to stopped and back. After each move it
 * reads the backgrounded flag once the main looper has run.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    @Test
    public void manifestApplicationOwnsRepositoryAndFollowsProcessLifecycle() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // The manifest's application class must be AppApplication, or this cast fails.
        assertNotNull(app.getRepository());

        // Robolectric creates no content providers; the startup provider attaches the process owner.
        Robolectric.setupContentProvider(InitializationProvider.class, "se.zalvanix.communicativ.androidx-startup");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A resumed activity means the process is in the foreground.
        assertFalse(AppApplication.isBackgrounded());

        activity.pause().stop();
        // The process owner reports pause and stop after its own short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the delay has passed, the stopped activity leaves the process counted as
        // backgrounded.
        assertTrue(AppApplication.isBackgrounded());

        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After resuming again, the companion's accessor reports the process as in the foreground.
        assertFalse(AppApplication.companion.isAppBackgrounded());
    }
}
