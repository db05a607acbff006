// Stand-in for the Flutter engine's Application (the host that this native side runs in):
// a plain Application, so that the app's own Application can start without the engine.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
