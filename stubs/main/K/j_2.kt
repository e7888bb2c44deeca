// Stand-in for the library's merged runnable; mode 9 hands the value to the consumer.
package K

class j_2(private val mode: Int, private val consumer: Q.h_2, private val value: Any?) : Runnable {
    override fun run() {
        if (mode == 9) consumer.accept(value)
    }
}
