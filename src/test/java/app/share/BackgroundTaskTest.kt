/*
 * Drives BackgroundTask through several of its constructor shapes and checks what each one hands
 * on: storage calls answered through a Reply, lifecycle events replayed onto a callback, a latch
 * counted down for a received message, and a Callable's result posted to a consumer. The storage
 * tests share one storage object. The call() helper runs each task and then idles the main looper,
 * so every answer is read only after posted work has run.
 */
package app.share

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.internal.g_2
import com.mitara.app.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every call() goes to this one storage unless a test passes another handler, so values
     * written earlier in a test are seen by later calls in that test.
     */
    private val storage = Q4.b_2(context)

    /** A secure-storage call as the plugin's channel hands it on, answered on the main thread. */
    private fun call(method: String, vararg args: Pair<String, Any?>, options: Map<String, String> = emptyMap(),
                     handler: Q4.b_2 = storage): Reply {
        val reply = Reply()
        // The arguments map holds the given pairs plus an options entry. run() happens on the test
        // thread, but the Reply is filled on the main thread, so the looper is idled before the
        // reply is returned.
        BackgroundTask(handler, i5.n_2(method, mapOf(*args, "options" to options)), I2.a_2(reply)).run()
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /**
     * This is the preferences file the storage writes into. It is read directly to check what is
     * kept on disk.
     */
    private fun prefs() = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    @Test
    fun secureStorageKeepsValuesEncrypted() {
        call("write", "key" to "pin", "value" to "1234")
        call("write", "key" to "name", "value" to "Ann")
        // The stored value must not appear in plain form among the preferences, yet read still
        // returns 1234.
        assertFalse(prefs().all.values.contains("1234"))
        assertEquals("1234", call("read", "key" to "pin").answer)
        assertEquals(true, call("containsKey", "key" to "pin").answer)
        assertEquals(mapOf("pin" to "1234", "name" to "Ann"), call("readAll").answer)

        call("delete", "key" to "pin")
        assertNull(call("read", "key" to "pin").answer)
        assertEquals(false, call("containsKey", "key" to "pin").answer)

        call("deleteAll")
        assertEquals(emptyMap<String, String>(), call("readAll").answer)
        // After deleteAll, the only two entries left in the preferences are the ones named for the
        // algorithm.
        assertEquals(setOf("FlutterSecureSAlgorithmKey", "FlutterSecureSAlgorithmStorage"), prefs().all.keys)
    }

    @Test
    fun secureStorageAnswersBadCalls() {
        // A write without a value answers the error text "null". An unknown method answers not
        // implemented. A read without a key fails with the generic message.
        assertEquals("null", call("write", "key" to "pin").error)
        assertTrue(call("rename", "key" to "pin").notImplemented)
        assertEquals("Exception encountered", call("read").error)
        // Here getSharedPreferences throws, so the storage can't open its file. It still answers
        // through error instead of throwing out of run().
        val unopened = Q4.b_2(object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences = throw FileNotFoundException(name)
        })
        assertEquals("Exception encountered", call("read", "key" to "pin", handler = unopened).error)
    }

    @Test
    fun resetOnErrorWipesWhatCantBeRead() {
        call("write", "key" to "pin", "value" to "1234")
        val gcm = mapOf("storageCipherAlgorithm" to "AES_GCM_NoPadding")
        // A value written with the default options can't be read with AES_GCM_NoPadding, so the
        // read fails. Adding resetOnError turns the same failure into the answer "Data has been
        // reset", and the readAll after it shows the storage left empty.
        assertEquals("Exception encountered", call("read", "key" to "pin", options = gcm).error)
        assertEquals("Data has been reset", call("read", "key" to "pin", options = gcm + ("resetOnError" to "true")).answer)
        assertEquals(emptyMap<String, String>(), call("readAll", options = gcm).answer)
    }

    @Test
    fun lifecycleEventsReachedAreReplayed() {
        val events = ArrayList<String>()
        val callback = object : g_2() {
            override fun onCreate(savedInstanceState: Bundle?) { events.add("create ${savedInstanceState?.getString("n")}") }
            override fun onStart() { events.add("start") }
            override fun onResume() { events.add("resume") }
            override fun onStop() { events.add("stop") }
            override fun onDestroy() { events.add("destroy") }
        }
        // With a set to 3 and a saved bundle stored under the callback's tag cb, the replay runs
        // create with that bundle, then start and resume. Stop and destroy are never reached.
        val state = J3.n_2().apply {
            a = 3
            c = Bundle().apply { putBundle("cb", Bundle().apply { putString("n", "saved") }) }
        }
        BackgroundTask(state, callback, "cb").run()
        assertEquals(listOf("create saved", "start", "resume"), events)
    }

    @Test
    fun receivedMessageIsAcknowledgedThenCountedDown() {
        val client = h3.l_2.d(context)
        val before = client.a
        val withId = CountDownLatch(1)
        // In mode 4 with an intent carrying message_id, the latch reaches zero and client.a rises
        // by one.
        BackgroundTask(context, h3.a_2(Intent().putExtra("message_id", "m-1")), withId, 4).run()
        assertEquals(0, withId.count)
        assertEquals(before + 1, client.a)

        val withoutId = CountDownLatch(1)
        // Without message_id the latch still reaches zero, but client.a stays where it was.
        BackgroundTask(context, h3.a_2(Intent()), withoutId, 4).run()
        assertEquals(0, withoutId.count)
        assertEquals(before + 1, client.a)
    }

    @Test
    fun callableResultOrNullReachesTheConsumer() {
        val received = ArrayList<Any?>()
        // The fields are set by hand: target is the Callable, secondary records what it receives,
        // and extra is the main-thread handler the result is posted through.
        fun post(callable: Callable<*>) = BackgroundTask().apply {
            target = callable
            secondary = Q.h_2 { received.add(it) }
            extra = Handler(Looper.getMainLooper())
        }.run()
        post(Callable { "done" })
        // A Callable that throws delivers null rather than failing the run.
        post(Callable<String> { throw IllegalStateException("failed") })
        // Both results arrive only once the main looper runs, and they arrive in the order they
        // were posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("done", null), received)
    }
}
