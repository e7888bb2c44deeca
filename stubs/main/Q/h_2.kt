// Stand-in for the library's consumer.
package Q

fun interface h_2 {
    fun accept(value: Any?)
}
