// Stand-in for the crash-reporting plugin: plain, nothing is reported from here.
package io.sentry.flutter

class SentryFlutterPlugin {
    companion object {
        @JvmStatic
        fun a(): Any = SentryFlutterPlugin()

        @JvmStatic
        fun b(): Any = SentryFlutterPlugin()
    }
}
