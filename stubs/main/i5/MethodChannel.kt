// Stand-in for the Flutter engine's method-channel pieces. The engine itself is not rebuilt: a
// start or a test plays its part, sending calls to the handlers kept here under their names.
package i5

/** A method call: a the method name, b the arguments. */
class n_2(val a: String, val b: Any?) {
    /** One argument of a map of arguments, or null. */
    fun a(key: String): Any? = (b as? Map<*, *>)?.get(key)
}

/** Answers the calls of one channel. */
interface o_2 {
    fun onMethodCall(call: n_2, result: p_2)
}

/** The reply to one call: c success, b error, a not implemented. */
interface p_2 {
    fun c(result: Any?)
    fun b(code: String, message: String?, details: Any?)
    fun a()
}

/** A named channel; b sets its handler, or removes it with null. */
class q_2(val name: String) {
    fun b(handler: o_2?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    companion object {
        val handlers = HashMap<String, o_2>()
    }
}
