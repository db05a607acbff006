/*
 * Supplies the Unity Editor version string to callers through one getter.
 */
package unity;

public interface UnityVersionSource {
  String getUnityVersion();
}
