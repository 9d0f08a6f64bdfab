// Stand-in for the Flutter engine: no Dart runs; its executor only carries the messenger that the
// method channels and the Dart side (the start, the tests) share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's engine, and runs no Dart.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
