package util

object CollectionUtils {
    /** The first n items of list, or all of them when it holds fewer. */
    fun <T> takeFirst(n: Int, list: List<T>): List<T> = list.take(n)
}
