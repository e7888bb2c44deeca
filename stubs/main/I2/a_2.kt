// Stand-in for the secure-storage plugin's reply wrapper: hands each answer to the wrapped reply
// on the main thread.
package I2

import android.os.Handler
import android.os.Looper
import i5.p_2

class a_2(private val reply: p_2) : p_2 {
    private val handler = Handler(Looper.getMainLooper())

    override fun c(result: Any?) { handler.post { reply.c(result) } }

    override fun b(code: String, message: String?, details: Any?) {
        handler.post { reply.b(code, message, details) }
    }

    override fun a() { handler.post { reply.a() } }
}
