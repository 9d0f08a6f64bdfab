// Stand-in for Flutter's method channels: the messenger routes the Dart side's calls to the handler
// registered under a channel's name, and keeps what the platform side sends to Dart, in order.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** What invokeMethod sent to Dart: the channel's name and the call. */
    val toDart = ArrayList<Pair<String, MethodCall>>()

    /** Calls a channel's method as Dart would. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, where Flutter's own throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) {
        // Only records the call, while Flutter's sends it to Dart.
        messenger.toDart.add(name to MethodCall(method, arguments))
    }
}
