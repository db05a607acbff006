package unity;

import android.content.Context;

import common.ResourceUtils;

import logging.SdkLogger;

/**
 * Implements the source by delegating to a static cache, so every instance shares one resolved
 * version per process.
 */
public class UnityVersionProvider implements UnityVersionSource {
  private static String unityVersion;
  /**
   * Set only after a lookup succeeds, so a missing resource is retried on every call rather than
   * cached as null.
   */
  private static boolean resolved = false;
  private final Context context;

  public UnityVersionProvider(Context context) {
    this.context = context;
  }

  @Override
  public String getUnityVersion() {
    return resolveUnityVersion(context);
  }

  /**
   * Looks up the Unity Editor version in the app's string resources and caches it once found.
   *
   * @param context provides access to application resources.
   * @return the Unity Editor version, or null if the resource is missing.
   */
  public static synchronized String resolveUnityVersion(Context context) {
    if (resolved) {
      return unityVersion;
    }

    final int unityVersionStringsId =
        ResourceUtils.getIdentifier(
            context,
            "com.google.firebase.crashlytics.unity_version",
            "string");
    // An identifier of 0 means the resource was not found; unityVersion stays null and resolved
    // stays false.
    if (unityVersionStringsId != 0) {
      unityVersion = context.getResources().getString(unityVersionStringsId);
      resolved = true;
      SdkLogger.getLogger().i("Unity Editor version is: " + unityVersion);
    }
    return unityVersion;
  }
}
