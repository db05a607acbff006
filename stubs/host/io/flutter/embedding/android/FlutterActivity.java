// Stand-in for the Flutter engine's activity (the host that draws the app's Flutter screens):
// a plain Activity, so that MainActivity starts without the engine.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
