/*
 * Supplier whose kind picks what each invoke returns. Kind 0 builds a new OkHttpClient with 15 s
 * connect, 60 s read and 10 min write timeouts. Kind 1 returns a fixed int, and kind 2 a random
 * int from 65536 to 2147483647. Kinds 3 and 4 come from SentryFlutterPlugin, and the rest from r_2
 * or u5.b_2, where 9 and 10 make the same call.
 */
package app.share

import io.sentry.flutter.SentryFlutterPlugin
import java.util.concurrent.TimeUnit
import n5.r_2
import okhttp3.OkHttpClient
import kotlin.random.Random

class ShareFactory(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val builder = OkHttpClient.Builder()
                builder.connectTimeout(15L, TimeUnit.SECONDS)
                builder.readTimeout(60L, TimeUnit.SECONDS)
                builder.writeTimeout(10L, TimeUnit.MINUTES)
                builder.build()
            }

            1 -> 33554432
            2 -> Random.nextInt(2147418112) + 65536
            3 -> SentryFlutterPlugin.a()
            4 -> SentryFlutterPlugin.b()
            5 -> r_2(0)
            6 -> r_2(1)
            7 -> u5.b_2(1)
            8 -> r_2(2)
            9 -> r_2(3)
            10 -> r_2(3)
            else -> r_2(4)
        }
    }
}
