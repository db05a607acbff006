/*
 * Checks that UnityVersionProvider gives null when the app has no version string resource, and
 * that once a context does supply one, later providers keep returning that value.
 */
package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityVersionProviderTest {

    @Test
    public void nullWhileMissingThenCachedOnceFound() {
        Context app = RuntimeEnvironment.getApplication();
        assertNull(new UnityVersionProvider(app).getUnityVersion());

        Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        Resources withVersion = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return name.equals("com.google.firebase.crashlytics.unity_version") && defType.equals("string") ? 0x7f990001 : 0;
            }

            @Override
            public String getString(int id) {
                return id == 0x7f990001 ? "2022.3.1f1" : super.getString(id);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withVersion;
            }
        };
        // Because the found version outlives this provider, the null check above has to run first.
        assertEquals("2022.3.1f1", new UnityVersionProvider(context).getUnityVersion());
        // Found once, the version stays without another lookup.
        assertEquals("2022.3.1f1", new UnityVersionProvider(app).getUnityVersion());
    }
}
