// Stand-in for the library's callable.
package t0

fun interface d_2<T> {
    fun call(): T
}
