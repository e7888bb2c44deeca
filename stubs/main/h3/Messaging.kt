// Stand-in for the messaging client's pieces. The device's messaging service is a plain
// stand-in: it takes each request and completes its task.
package h3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A received message: a_3 its Intent. */
class a_2(val a_3: Intent)

/** A one-way request to the device's messaging service. */
class k_2(val id: Int, val what: Int, val data: Bundle, val flags: Int)

/** The client of the device's messaging service, one per process: a the next request id. */
class l_2 private constructor() {
    var a = 0

    /** Sends the request; the service's task completes at once. */
    fun e(request: k_2): Task<Void?> = Tasks.forResult(null)

    companion object {
        private var instance: l_2? = null

        @JvmStatic
        @Synchronized
        fun d(context: Context): l_2 = instance ?: l_2().also { instance = it }
    }
}
