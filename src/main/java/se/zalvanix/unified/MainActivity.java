package se.zalvanix.unified;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The app's launcher activity; the Flutter side draws its screens, and every push notification
 * opens it.
 */
public final class MainActivity extends FlutterActivity {
}
