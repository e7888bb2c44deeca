/*
 * Checks two products of ShareFactory. Mode 0 gives an OkHttpClient with 15 s connect, 60 s read
 * and 600 s write timeouts, and mode 2 gives an Int.
 */
package app.share

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric, as the app's client runs on Android, not on a plain JVM. */
@RunWith(RobolectricTestRunner::class)
class ShareFactoryTest {
    @Test
    fun httpClientHasTheUploadTimeouts() {
        val client = ShareFactory(0)() as OkHttpClient
        assertEquals(15_000, client.connectTimeoutMillis)
        assertEquals(60_000, client.readTimeoutMillis)
        assertEquals(600_000, client.writeTimeoutMillis)
    }

    @Test
    fun randomIdStaysInRange() {
        // Draws 1,000 values and requires each one to be at least 65536.
        repeat(1_000) {
            val id = ShareFactory(2)() as Int
            assertTrue("$id", id >= 65536)
        }
    }
}
